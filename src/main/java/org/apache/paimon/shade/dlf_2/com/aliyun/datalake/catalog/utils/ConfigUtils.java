/*
 * Reads catalog and user settings from a Properties object through stateless static getters, each
 * looking up fixed "dlf." keys and turning the raw string into a typed value. The Optional getters
 * treat a missing or empty value as absent, and two of them fall back to a shorter second key.
 * Most numeric getters parse with a default and replace out-of-range or unparsable input by that
 * default, while a few parse without a guard and let the parse error reach the caller. The
 * mapped-RAM-user getters read both the camel-case key and its lower-case form, and the lower-case
 * value wins.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.catalog.utils;

import java.util.Optional;
import java.util.Properties;

import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.MappedRamUserPrincipal;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.constant.DataLakeConfig;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.constant.ProxyMode;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.metastore.util.StringUtils;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.util.PropertiesUtil;

public class ConfigUtils {
    /**
     * The enum lookup is case-sensitive, and an unknown name makes ProxyMode.valueOf throw
     * IllegalArgumentException.
     */
    public static ProxyMode getProxyMode(Properties conf) {
        String proxyModeString = conf.getProperty("dlf.catalog.proxyMode", ProxyMode.DLF_ONLY.name());
        return ProxyMode.valueOf(proxyModeString);
    }

    public static Optional<String> getAccessKeyId(Properties conf) {
        String keyId = conf.getProperty("dlf.catalog.accessKeyId");
        if (keyId != null && !keyId.isEmpty()) {
            return Optional.of(keyId);
        }
        return Optional.empty();
    }

    public static Optional<String> getAccessKeySecret(Properties conf) {
        String keySecret = conf.getProperty("dlf.catalog.accessKeySecret");
        if (keySecret != null && !keySecret.isEmpty()) {
            return Optional.of(keySecret);
        }
        return Optional.empty();
    }

    /**
     * The catalog-specific key wins when non-empty; otherwise dlf.region is returned as is, so an
     * empty dlf.region comes back as Optional.of("") rather than empty.
     */
    public static Optional<String> getRegionId(Properties conf) {
        String regionId = conf.getProperty("dlf.catalog.region");
        if (regionId != null && !regionId.isEmpty()) {
            return Optional.of(regionId);
        }
        return Optional.ofNullable(conf.getProperty("dlf.region"));
    }

    public static Optional<String> getSecurityToken(Properties conf) {
        String securityToken = conf.getProperty("dlf.catalog.securityToken");
        if (securityToken != null && !securityToken.isEmpty()) {
            return Optional.of(securityToken);
        }
        return Optional.empty();
    }

    /**
     * Uses the same fallback as the region: a non-empty dlf.catalog.endpoint wins, otherwise
     * dlf.endpoint is returned even if it is empty.
     */
    public static Optional<String> getEndPoint(Properties conf) {
        String endpoint = conf.getProperty("dlf.catalog.endpoint");
        if (endpoint != null && !endpoint.isEmpty()) {
            return Optional.of(endpoint);
        }
        return Optional.ofNullable(conf.getProperty("dlf.endpoint"));
    }

    /**
     * Unlike the Optional getters above, this one returns null for a missing or empty value.
     */
    public static String getEngineType(Properties conf) {
        String engineType = conf.getProperty("dlf.catalog.engine.type");
        if (engineType != null && !engineType.isEmpty()) {
            return engineType;
        }
        return null;
    }

    /**
     * Returns an empty string, not null, when the id is missing or empty.
     */
    public static String getCatalogId(Properties conf) {
        String catalog = conf.getProperty("dlf.catalog.id");
        if (catalog != null && !catalog.isEmpty()) {
            return catalog;
        }
        return "";
    }

    /**
     * Accepts 1 to Short.MAX_VALUE so the cast to short cannot wrap. For example "500" gives 500,
     * while "0", "40000" or "abc" give the default 2000.
     */
    public static short getPageSize(Properties conf) {
        int size;
        try {
            size = Integer.parseInt(conf.getProperty("dlf.catalog.pageSize",
                    String.valueOf(2000)));
            if (size > Short.MAX_VALUE || size < 1) {
                return 2000;
            }
        } catch (Exception e) {
            return 2000;
        }

        return (short) size;
    }

    /**
     * The range is 0 to Short.MAX_VALUE, so zero is allowed here, unlike the page size. For
     * example "-5" or "x" give 60, and the result stays an int.
     */
    public static int getAccurateListBatchSize(Properties conf) {
        int size;
        try {
            size = Integer.parseInt(conf.getProperty("dlf.catalog.accurate.batchSize",
                    String.valueOf(60)));
            if (size > Short.MAX_VALUE || size < 0) {
                return 60;
            }
        } catch (Exception e) {
            return 60;
        }

        return size;
    }

    /**
     * Besides 0 to Short.MAX_VALUE, -1 also passes through, so "-1" returns (short) -1. By
     * contrast "-2" or "70000" give 1000.
     */
    public static short getColStatsPageSize(Properties conf) {
        int size;
        try {
            size = Integer.parseInt(conf.getProperty("dlf.catalog.client.col.stats.pageSize",
                    String.valueOf(1000)));
            if (size > Short.MAX_VALUE || (size < 0 && size != -1)) {
                return 1000;
            }
        } catch (Exception e) {
            return 1000;
        }

        return (short) size;
    }

    /**
     * Same rule as the column-stats page size, with default 50: "-1" is kept, while "-3" falls
     * back to 50.
     */
    public static short getTableColStatsPageSize(Properties conf) {
        int size;
        try {
            size = Integer.parseInt(conf.getProperty("dlf.catalog.client.table.col.stats.pageSize",
                    String.valueOf(50)));
            if (size > Short.MAX_VALUE || (size < 0 && size != -1)) {
                return 50;
            }
        } catch (Exception e) {
            return 50;
        }

        return (short) size;
    }

    /**
     * Presence is checked with get, then the value is read with getProperty and matched by exact
     * enum name; an unknown name throws IllegalArgumentException.
     */
    public static DataLakeConfig.AKMode akMode(Properties conf) {
        if (conf.get("dlf.catalog.akMode") != null) {
            return DataLakeConfig.AKMode.valueOf(conf.getProperty("dlf.catalog.akMode"));
        }
        return DataLakeConfig.DEFAULT_AK_MODE;
    }

    public static String getAuthUserName(Properties conf) {
        if (conf.get("dlf.user.name") != null) {
            return conf.getProperty("dlf.user.name");
        }
        return null;
    }

    /**
     * Defaults to false. When both spellings are set, the lower-case key is read second and wins.
     * Any value other than "true" (ignoring case) gives false.
     */
    public static boolean mappedRamUserEnable(Properties conf) {
        String enableStr = "false";
        if (conf.containsKey("dlf.user.mappedRamUser.enable")) {
            enableStr = conf.getProperty("dlf.user.mappedRamUser.enable");
        }
        //同时兼容大小写的配置
        if (conf.containsKey("dlf.user.mappedRamUser.enable".toLowerCase())) {
            enableStr = conf.getProperty("dlf.user.mappedRamUser.enable".toLowerCase());
        }
        return Boolean.parseBoolean(enableStr);
    }

    /**
     * Resolves its key the same way as mappedRamUserEnable, here for the useUgi flag.
     */
    public static boolean useUgi(Properties conf) {
        String useUgiStr = "false";
        if (conf.containsKey("dlf.user.mappedRamUser.useUgi")) {
            useUgiStr = conf.getProperty("dlf.user.mappedRamUser.useUgi");
        }
        //同时兼容大小写的配置
        if (conf.containsKey("dlf.user.mappedRamUser.useUgi".toLowerCase())) {
            useUgiStr = conf.getProperty("dlf.user.mappedRamUser.useUgi".toLowerCase());
        }
        return Boolean.parseBoolean(useUgiStr);
    }

    /**
     * Resolves the name like the flags above and returns null when it is missing or blank.
     * Otherwise it builds the principal with the region from PropertiesUtil.getDlfRegion and
     * returns that principal's ARN.
     */
    public static String getMappedRamUserPrincipalArn(Properties conf) {
        String simpleName = null;
        if (conf.containsKey("dlf.user.mappedRamUser.name")) {
            simpleName = conf.getProperty("dlf.user.mappedRamUser.name");
        }
        //同时兼容大小写的配置
        if (conf.containsKey("dlf.user.mappedRamUser.name".toLowerCase())) {
            simpleName = conf.getProperty("dlf.user.mappedRamUser.name".toLowerCase());
        }

        if (StringUtils.isBlank(simpleName)) {
            return null;
        }

        MappedRamUserPrincipal principal = MappedRamUserPrincipal.builder()
                .region(PropertiesUtil.getDlfRegion(conf))
                .userName(simpleName)
                .build();
        return principal.getPrincipalArn();
    }

    /**
     * Defaults to true; any value other than "true" (ignoring case) turns it off.
     */
    public static boolean isNewSTSMode(Properties conf) {
        return Boolean.parseBoolean(conf.getProperty("dlf.catalog.sts.isNewMode", "true"));
    }

    public static String getUserId(Properties conf) {
        return conf.getProperty("dlf.catalog.uid");
    }

    /**
     * Accepts 0 to 60000 ms. For example "5000" gives 5000, while "90000", "-1" or "abc" give
     * 30000.
     */
    public static int getReadTimeout(Properties conf) {
        try {
            int timeout = Integer.parseInt(conf.getProperty("dlf.catalog.server.read.timeout.mills",
                    String.valueOf(30000)));
            if (timeout > 60000
                    || timeout < 0) {
                return 30000;
            }
            return timeout;
        } catch (Exception e) {
            return 30000;
        }
    }

    /**
     * Same bounds and default as the read timeout.
     */
    public static int getConnTimeout(Properties conf) {
        try {
            int timeout = Integer.parseInt(conf.getProperty("dlf.catalog.server.conn.timeout.mills",
                    String.valueOf(30000)));
            if (timeout > 60000
                    || timeout < 0) {
                return 30000;
            }
            return timeout;
        } catch (Exception e) {
            return 30000;
        }
    }

    /**
     * Unlike the timeouts, this parse has no guard: a non-numeric value throws
     * NumberFormatException, and any integer is returned as is.
     */
    public static int getMetaStoreNumThreads(Properties conf) {
        return Integer.parseInt(conf.getProperty("dlf.catalog.client.threads",
                String.valueOf(5)));
    }

    public static String getRole(Properties conf) {
        return conf.getProperty("dlf.catalog.role");
    }

    public static Boolean getEnableFileOperation(Properties conf) {
        return Boolean.parseBoolean(conf.getProperty("dlf.catalog.enable.file.operation",
                "false"));
    }

    /**
     * Parsed without a guard, so a non-numeric value throws NumberFormatException; the default is
     * 0.0.
     */
    public static double getEnableFileOperationGrayRate(Properties conf) {
        return Double.parseDouble(conf.getProperty("dlf.catalog.enable.file.operation.gray.rate",
                "0.0"));
    }

    public static boolean getDefaultDbCreateTableUseCurrentDbLocation(Properties conf) {
        return Boolean.parseBoolean(conf.getProperty("dlf.catalog.defaultdb.createtable.use.current.db.location",
                "false"));
    }

    public static boolean isDlfCatalogTreatHiveAsRealCatalog(Properties conf) {
        return Boolean.parseBoolean(conf.getProperty("dlf.catalog.treat.hive.as.realcatalog",
                String.valueOf(false)));
    }

    public static boolean isDlfCatalogLocationToDatabase(Properties conf) {
        return Boolean.parseBoolean(conf.getProperty("dlf.catalog.location.to.database",
                String.valueOf(false)));
    }
}
