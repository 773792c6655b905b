/*
 * Holds the action names used by the token and auth calls, and two immutable sets of service error
 * codes. RETRYABLE_ERROR_CODE is built from three codes of its own plus every code of
 * TOKEN_RELATED_ERROR_CODE. So a code added to the token set becomes retryable as well, and the
 * token set always stays a subset.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.constant;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class DlfAuthConstant {

    /**
     * Token and auth actions, named in errors.
     */
    public enum Action {
        /**
         * One constant per call of the token, permission, filter and role APIs, named after the
         * call in upper snake case, as GET_DATA_TOKEN_BY_NAME for getDataTokenByName.
         */
        GET_DATA_TOKEN,
        GET_DATA_TOKEN_BY_NAME,
        CHECK_PERMISSIONS,
        GRANT_PERMISSIONS,
        REVOKE_PERMISSIONS,
        BATCH_GRANT_PERMISSIONS,
        BATCH_REVOKE_PERMISSIONS,
        UPDATE_PERMISSIONS,
        LIST_PERMISSIONS,
        SET_COLUMN_MASK,
        SET_COLUMN_FILTER,
        SET_ROW_FILTER,
        DELETE_COLUMN_MASK,
        DELETE_COLUMN_FILTER,
        DELETE_ROW_FILTER,
        GET_COLUMN_MASK,
        GET_COLUMN_FILTER,
        GET_ROW_FILTER,
        CREATE_ROLE,
        UPDATE_ROLE,
        DELETE_ROLE,
        GET_ROLE,
        LIST_ROLES,
        GRANT_ROLES_TO_USER,
        REVOKE_ROLES_FROM_USER,
        GRANT_ROLE_TO_USERS,
        REVOKE_ROLE_FROM_USERS,
        UPDATE_ROLE_USERS,
        LIST_ROLE_USERS,
        LIST_USER_ROLES,
        GRANT_ROLES_TO_PRINCIPAL,
        REVOKE_ROLES_FROM_PRINCIPAL,
        GRANT_ROLE_TO_PRINCIPALS,
        REVOKE_ROLE_FROM_PRINCIPALS,
        UPDATE_ROLE_PRINCIPALS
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
