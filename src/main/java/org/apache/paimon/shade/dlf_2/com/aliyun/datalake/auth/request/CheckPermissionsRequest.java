/*
 * Adds the executing user to a permission check; execUser is stored only through its chained
 * setter and has no getter in this class.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request;

/**
 * Whether the principal holds every access, for the user running the operation.
 */
public class CheckPermissionsRequest extends PermissionsRequest<CheckPermissionsRequest> {
    private String execUser;

    public CheckPermissionsRequest setExecUser(String execUser) {
        this.execUser = execUser;
        return self();
    }
}
