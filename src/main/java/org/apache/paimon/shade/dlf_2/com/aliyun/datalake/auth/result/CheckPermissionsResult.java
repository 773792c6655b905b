/*
 * Immutable outcome of a permission check; the reason text fits ErrorUtil.errorMsgToResult, which
 * splits "Code: message" into a failed ResultModel.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.result;

/**
 * Whether every access was held, else the reason of the first denial ("Code: message").
 */
public class CheckPermissionsResult {
    private final Boolean success;
    private final String reason;

    public CheckPermissionsResult(Boolean success, String reason) {
        this.success = success;
        this.reason = reason;
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getReason() {
        return reason;
    }
}
