/*
 * Base for check, grant, revoke and update requests: one principal plus a list of pairs, each
 * PrivilegeResource joining an access name to a MetaResource. Batch requests hold several of
 * these, one per principal.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request;

import java.util.List;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.Principal;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.resource.PrivilegeResource;

/**
 * A principal and the accesses on resources it is checked for, granted or revoked.
 */
public class PermissionsRequest<T extends PermissionsRequest<T>> extends AuthRequest<T> {
    private Principal principal;
    /**
     * Stored by reference as given, so later changes to the caller's list show up here.
     */
    private List<PrivilegeResource> privilegeResources;

    public Principal getPrincipal() {
        return principal;
    }

    public T setPrincipal(Principal principal) {
        this.principal = principal;
        return self();
    }

    public List<PrivilegeResource> getPrivilegeResources() {
        return privilegeResources;
    }

    public T setPrivilegeResources(List<PrivilegeResource> privilegeResources) {
        this.privilegeResources = privilegeResources;
        return self();
    }
}
