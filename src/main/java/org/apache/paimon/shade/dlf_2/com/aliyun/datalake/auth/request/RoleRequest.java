/*
 * Base for requests about a single role, adding roleName to the catalog id; both user and
 * principal membership requests build on it.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request;

/**
 * Names one role of the catalog.
 */
public class RoleRequest<T extends RoleRequest<T>> extends AuthRequest<T> {
    private String roleName;

    public String getRoleName() {
        return roleName;
    }

    public T setRoleName(String roleName) {
        this.roleName = roleName;
        return self();
    }
}
