/*
 * Names an existing role and carries the new description to give it.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request;

public class UpdateRoleRequest extends RoleRequest<UpdateRoleRequest> {
    private String description;

    public String getDescription() {
        return description;
    }

    public UpdateRoleRequest setDescription(String description) {
        this.description = description;
        return self();
    }
}
