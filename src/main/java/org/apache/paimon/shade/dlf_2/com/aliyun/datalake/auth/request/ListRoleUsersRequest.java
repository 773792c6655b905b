/*
 * A paged request naming one role by roleName, for listing that role's users one page at a time.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request;

public class ListRoleUsersRequest extends PageRequest<ListRoleUsersRequest> {
    private String roleName;

    public String getRoleName() {
        return roleName;
    }

    public ListRoleUsersRequest setRoleName(String roleName) {
        this.roleName = roleName;
        return self();
    }
}
