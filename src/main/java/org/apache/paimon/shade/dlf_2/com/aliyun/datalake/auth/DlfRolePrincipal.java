/*
 * Principal for a DLF role, built through a Builder that fixes the principal type in the
 * constructor and composes principalArn from region, type abbreviation and role name.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth;

import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.metastore.util.StringUtils;

public class DlfRolePrincipal extends Principal {

    private String region;
    private String roleName;

    public DlfRolePrincipal() {
        this.principalType = PrincipalType.DLF_ROLE.getType();
    }

    public String getRegion() {
        return region;
    }

    public String getRoleName() {
        return roleName;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The builder fills one instance and returns that same object from build, so setter calls
     * after build change the principal already handed out.
     */
    public static final class Builder {
        DlfRolePrincipal principal = new DlfRolePrincipal();

        public Builder region(String region) {
            principal.region = region;
            return this;
        }

        public Builder roleName(String roleName) {
            principal.roleName = roleName;
            return this;
        }

        public DlfRolePrincipal build() {
            if (StringUtils.isBlank(principal.region)) {
                principal.region = "unknown";
            }
            if (principal.roleName == null) {
                throw new IllegalArgumentException("roleName is null");
            }
            principal.principalArn =
                    String.join(
                            "@",
                            principal.region,
                            PrincipalType.valueOfType(principal.principalType).getAbbreviation(),
                            principal.roleName);
            return principal;
        }
    }
}
