/*
 * Extends a role-naming request with a list of Principal objects, each carrying a type and an ARN;
 * grant, revoke and update requests for a role's principals all share it.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request;

import java.util.List;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.Principal;

/**
 * The principals joined to, taken from or set as the role's principals.
 */
public class RolePrincipalsRequest<T extends RolePrincipalsRequest<T>> extends RoleRequest<T> {
    private List<Principal> principals;

    public List<Principal> getPrincipals() {
        return principals;
    }

    public T setPrincipals(List<Principal> principals) {
        this.principals = principals;
        return self();
    }
}
