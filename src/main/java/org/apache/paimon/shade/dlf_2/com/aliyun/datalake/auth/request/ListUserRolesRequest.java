/*
 * A paged request naming one user by userName, for listing that user's roles one page at a time.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request;

public class ListUserRolesRequest extends PageRequest<ListUserRolesRequest> {
    private String userName;

    public String getUserName() {
        return userName;
    }

    public ListUserRolesRequest setUserName(String userName) {
        this.userName = userName;
        return self();
    }
}
