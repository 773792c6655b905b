package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.constant;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class DlfAuthConstant {

    /**
     * Token and auth actions, named in errors.
     */
    public enum Action {
        GET_DATA_TOKEN,
        GET_DATA_TOKEN_BY_NAME
    }

    /**
     * Codes for a caller's token that expired or is not valid: retried with a fresh token.
     */
    public static final Set<String> TOKEN_RELATED_ERROR_CODE =
            ImmutableSet.of("InvalidSecurityToken", "SecurityTokenExpired");

    /**
     * Codes worth another call: the service failed inside, was busy, or the token ran out.
     */
    public static final Set<String> RETRYABLE_ERROR_CODE = ImmutableSet.<String>builder()
            .add("InternalError", "ServiceUnavailable", "Throttling")
            .addAll(TOKEN_RELATED_ERROR_CODE).build();
}
