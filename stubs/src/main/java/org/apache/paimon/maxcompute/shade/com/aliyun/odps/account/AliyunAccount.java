/* Stand-in for the MaxCompute SDK's AliyunAccount: the access id and key a client signs with. */
package org.apache.paimon.maxcompute.shade.com.aliyun.odps.account;

/** Access id and key; the stand-in service does not check them. */
public class AliyunAccount {

    private final String accessId;
    private final String accessKey;

    public AliyunAccount(String accessId, String accessKey) {
        this.accessId = accessId;
        this.accessKey = accessKey;
    }
}
