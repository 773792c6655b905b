/*
 * Like RolePrincipalsRequest, but identifies members by plain user names instead of Principal
 * objects; grant, revoke and update requests for a role's users extend it.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request;

import java.util.List;

/**
 * The users joined to, taken from or set as the role's users.
 */
public class RoleUsersRequest<T extends RoleUsersRequest<T>> extends RoleRequest<T> {
    private List<String> userNames;

    public List<String> getUserNames() {
        return userNames;
    }

    public T setUserNames(List<String> userNames) {
        this.userNames = userNames;
        return self();
    }
}
