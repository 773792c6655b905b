/*
 * Immutable record of one failed item in a batch grant or revoke: which principal and which access
 * on which resource failed, plus the service's error code and message. The fields are final and
 * are set only by the constructor.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.result;

import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.Principal;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.resource.PrivilegeResource;

/**
 * One access of a batch that was not granted or revoked, and why.
 */
public class GrantRevokeFailureEntry {
    private final Principal principal;
    private final PrivilegeResource privilegeResource;
    /**
     * Kept apart rather than as one "Code: message" string, so callers need not parse them.
     */
    private final String errorCode;
    private final String errorMessage;

    public GrantRevokeFailureEntry(Principal principal, PrivilegeResource privilegeResource, String errorCode,
            String errorMessage) {
        this.principal = principal;
        this.privilegeResource = privilegeResource;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public Principal getPrincipal() {
        return principal;
    }

    public PrivilegeResource getPrivilegeResource() {
        return privilegeResource;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
