/*
 * Base for requests that move one principal into or out of several roles, the mirror of
 * RolePrincipalsRequest, which moves several principals for one role.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request;

import java.util.List;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.Principal;

/**
 * The roles a principal joins or leaves.
 */
public class PrincipalRolesRequest<T extends PrincipalRolesRequest<T>> extends AuthRequest<T> {
    private Principal principal;
    /**
     * Role names within the request's catalog.
     */
    private List<String> roleNames;

    public Principal getPrincipal() {
        return principal;
    }

    public T setPrincipal(Principal principal) {
        this.principal = principal;
        return self();
    }

    public List<String> getRoleNames() {
        return roleNames;
    }

    public T setRoleNames(List<String> roleNames) {
        this.roleNames = roleNames;
        return self();
    }
}
