/*
 * Immutable role entry in listing results, pairing the role name with its description; both are
 * fixed by the constructor.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.result;

public class Role {
    private final String roleName;
    private final String description;

    public Role(String roleName, String description) {
        this.roleName = roleName;
        this.description = description;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getDescription() {
        return description;
    }
}
