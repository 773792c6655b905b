/*
 * Serializable, read-only base for credentials: the fields are protected and have getters only, so
 * concrete token classes fill them. Both times are java.util.Date values.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.common;

import java.io.Serializable;
import java.util.Date;

/**
 * What meta and data tokens share: an access key pair, an optional security token, when they
 * expire and were fetched, and the identifier that names the token.
 */
public abstract class DlfToken implements Serializable {
    /**
     * Fixed, so serialized tokens stay readable as long as the fields keep matching.
     */
    private static final long serialVersionUID = 1L;
    protected String accessKeyId;
    protected String accessKeySecret;
    protected String securityToken;
    protected Date expiration;
    protected Date lastUpdated;
    protected String identifier;

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    public Date getExpiration() {
        return expiration;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public String getIdentifier() {
        return identifier;
    }
}
