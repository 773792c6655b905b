/*
 * Names a role to create, together with a description set through a setter that returns this
 * request.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request;

public class CreateRoleRequest extends RoleRequest<CreateRoleRequest> {
    private String description;

    public String getDescription() {
        return description;
    }

    public CreateRoleRequest setDescription(String description) {
        this.description = description;
        return self();
    }
}
