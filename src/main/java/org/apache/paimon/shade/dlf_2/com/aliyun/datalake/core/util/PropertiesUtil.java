/*
 * Reads the DLF settings the client needs from a Properties object: endpoint, region, API version,
 * the class names of the token and auth implementations, and the STS endpoint. Most lookups go
 * through getPropertyIgnoreCase, so keys match in any case and an exact match wins. Endpoint and
 * region come from ConfigUtils, and the region falls back to the endpoint's host when blank, so
 * the STS default depends on both.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.util;

import java.util.Properties;

import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.catalog.utils.ConfigUtils;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.api.dlfnext.DlfNextAuthApi;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.api.dlfnext.DlfTokenApiV2;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.metastore.util.StringUtils;

public class PropertiesUtil {

    /**
     * "dlf.catalog.endpoint", else "dlf.endpoint", else empty.
     */
    public static String getDlfEndpoint(Properties properties) {
        return ConfigUtils.getEndPoint(properties).orElse("");
    }

    /**
     * "dlf.catalog.region", else "dlf.region", else the region named in the endpoint.
     */
    public static String getDlfRegion(Properties properties) {
        String region = ConfigUtils.getRegionId(properties).orElse("");
        // Blank counts as absent, so a region set to spaces still falls back to the endpoint.
        return StringUtils.isBlank(region) ? getRegionIdFromEndpoint(getDlfEndpoint(properties)) : region;
    }

    /**
     * The second label of the host, as in "dlf.cn-hangzhou.aliyuncs.com"; empty when the host has
     * fewer than three labels.
     */
    public static String getRegionIdFromEndpoint(String endpoint) {
        String[] labels = String.valueOf(endpoint).replaceFirst("^[A-Za-z]+://", "").split("\\.");
        return labels.length > 2 ? labels[1] : "";
    }

    /**
     * The first version of the service API, when "dlf.api.version" is "v1".
     */
    public static boolean isV1(Properties properties) {
        // equalsIgnoreCase on a null value returns false, so only a present "v1", in any case,
        // selects the first version.
        return "v1".equalsIgnoreCase(getPropertyIgnoreCase(properties, "dlf.api.version"));
    }

    /**
     * The DlfTokenApi class named by "dlf.token.api.impl" in any case, DlfTokenApiV2 by default.
     */
    public static String getTokenApiImpl(Properties properties) {
        // Only the class name is returned; nothing is loaded or checked here.
        return getProperty(properties, "dlf.token.api.impl", DlfTokenApiV2.class.getName());
    }

    /**
     * The DlfAuthApi class named by "dlf.auth.api.impl" in any case, DlfNextAuthApi by default.
     */
    public static String getAuthApiImpl(Properties properties) {
        return getProperty(properties, "dlf.auth.api.impl", DlfNextAuthApi.class.getName());
    }

    /**
     * The STS endpoint: prefix + "dlf.sts.endpoint", else the one of the DLF region.
     */
    public static String getStsEndpoint(Properties properties, String propertyPrefix) {
        // With region "cn-hangzhou" and no STS setting, this gives "sts.cn-hangzhou.aliyuncs.com".
        return getProperty(properties, propertyPrefix + "dlf.sts.endpoint",
                "sts." + getDlfRegion(properties) + ".aliyuncs.com");
    }

    public static String getProperty(Properties properties, String key, String defaultValue) {
        String value = getPropertyIgnoreCase(properties, key);
        // An empty value counts as set and is returned; only a key absent in every case yields the
        // default.
        return value == null ? defaultValue : value;
    }

    /**
     * The exact key first, else the first key that equals it ignoring case, else null.
     */
    public static String getPropertyIgnoreCase(Properties properties, String key) {
        // The loop keeps scanning after a match, but only the first case-insensitive hit fills
        // value. With keys "A.B" and "a.b" and a lookup of "a.B", the order of the
        // stringPropertyNames set decides which one wins.
        String value = properties.getProperty(key);
        for (String name : properties.stringPropertyNames()) {
            if (value == null && name.equalsIgnoreCase(key)) {
                value = properties.getProperty(name);
            }
        }
        return value;
    }
}
