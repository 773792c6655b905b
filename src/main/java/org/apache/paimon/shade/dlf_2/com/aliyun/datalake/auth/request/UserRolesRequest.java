/*
 * Base for requests that move one user, named by plain user name, into or out of several roles;
 * the Principal-based counterpart is PrincipalRolesRequest.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request;

import java.util.List;

/**
 * The roles a user joins or leaves.
 */
public class UserRolesRequest<T extends UserRolesRequest<T>> extends AuthRequest<T> {
    private String userName;
    private List<String> roleNames;

    public String getUserName() {
        return userName;
    }

    public T setUserName(String userName) {
        this.userName = userName;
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
