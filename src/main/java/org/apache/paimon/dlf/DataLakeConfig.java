/*
 * Holds the option keys for the user name, the metastore credential provider and that provider's
 * URL.
 */
package org.apache.paimon.dlf;

public class DataLakeConfig {
    public static final String DLF_AUTH_USER_NAME = "dlf.user.name";
    public static final String META_CREDENTIAL_PROVIDER = "dlf.tokenCache.meta.credential.provider"; // 阿里云DLF MetaServer鉴权Provider
    public static final String META_CREDENTIAL_PROVIDER_URL = "dlf.tokenCache.meta.credential.provider.url"; // 阿里云DLF MetaServer鉴权Url
}
