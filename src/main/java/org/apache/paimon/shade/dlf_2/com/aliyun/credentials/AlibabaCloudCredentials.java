/*
 * Read-only accessors for an access key pair, security token, bearer token and type.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.credentials;

public interface AlibabaCloudCredentials {

    String getAccessKeyId();

    String getAccessKeySecret();

    String getSecurityToken();

    String getType();

    String getBearerToken();

}
