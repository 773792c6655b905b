/*
 * Only a holder for the nested credentials class that both token answers use; the outer class has
 * no fields of its own. Each field is public and also has a getter, and both reach the same value.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.model;

public class GetDataTokenResponseBody {

    /**
     * Temporary credentials; the expiration is text that DateUtil.strToDate reads.
     */
    public static class GetDataTokenResponseBodyCredentials {
        public String accessKeyId;
        public String accessKeySecret;
        public String securityToken;
        public String expiration;

        public String getAccessKeyId() {
            return accessKeyId;
        }

        public String getAccessKeySecret() {
            return accessKeySecret;
        }

        public String getSecurityToken() {
            return securityToken;
        }

        public String getExpiration() {
            return expiration;
        }
    }
}
