/*
 * Typed accessors over Properties: the copy constructor seeds it from a catalog's properties, and
 * the setters then overlay per-call values through the private set helper. The security token and
 * region have setters only in this class.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core;

import java.util.Properties;

/**
 * The settings one API client is built from: the catalog's settings plus the user name, access
 * keys, endpoint and region it calls with, under the keys ConfigUtils reads. Equal configs are
 * equal as Properties, so they share one cached client. A null value removes the key.
 */
public class DlfInnerConfig extends Properties {
    private static final String USER_NAME = "dlf.user.name";
    private static final String ACCESS_KEY_ID = "dlf.catalog.accessKeyId";
    private static final String ACCESS_KEY_SECRET = "dlf.catalog.accessKeySecret";
    private static final String SECURITY_TOKEN = "dlf.catalog.securityToken";
    private static final String ENDPOINT = "dlf.catalog.endpoint";
    private static final String REGION_ID = "dlf.catalog.region";

    public DlfInnerConfig() {
    }

    /**
     * putAll copies every entry, including non-String keys or values, which getProperty then
     * ignores.
     */
    public DlfInnerConfig(Properties properties) {
        putAll(properties);
    }

    public String getUserName() {
        return getProperty(USER_NAME);
    }

    public void setUserName(String userName) {
        set(USER_NAME, userName);
    }

    public String getAccessKeyId() {
        return getProperty(ACCESS_KEY_ID);
    }

    public void setAccessKeyId(String accessKeyId) {
        set(ACCESS_KEY_ID, accessKeyId);
    }

    public String getAccessKeySecret() {
        return getProperty(ACCESS_KEY_SECRET);
    }

    public void setAccessKeySecret(String accessKeySecret) {
        set(ACCESS_KEY_SECRET, accessKeySecret);
    }

    public void setSecurityToken(String securityToken) {
        set(SECURITY_TOKEN, securityToken);
    }

    public String getEndpoint() {
        return getProperty(ENDPOINT);
    }

    public void setEndpoint(String endpoint) {
        set(ENDPOINT, endpoint);
    }

    public void setRegionId(String regionId) {
        set(REGION_ID, regionId);
    }

    /**
     * Needed because Hashtable.put throws NullPointerException on a null value; for example,
     * setEndpoint(null) after setEndpoint("x") removes the entry instead of failing.
     */
    private void set(String key, String value) {
        if (value == null) {
            remove(key);
        } else {
            put(key, value);
        }
    }
}
