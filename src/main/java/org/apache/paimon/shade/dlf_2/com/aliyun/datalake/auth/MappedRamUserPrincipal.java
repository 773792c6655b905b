/*
 * Principal for a mapped RAM user, built through a Builder that fixes the principal type in the
 * constructor and composes principalArn from region, type abbreviation and user name.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth;

import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.metastore.util.StringUtils;

public class MappedRamUserPrincipal extends Principal {
    private String region;
    private String userName;

    public MappedRamUserPrincipal() {
        this.principalType = PrincipalType.MAPPED_RAM_USER.getType();
    }

    public String getRegion() {
        return region;
    }

    public String getUserName() {
        return userName;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The builder fills one instance and returns that same object from build, so later setter
     * calls change the principal already handed out.
     */
    public static final class Builder {
        MappedRamUserPrincipal principal = new MappedRamUserPrincipal();

        public Builder region(String region) {
            principal.region = region;
            return this;
        }

        public Builder userName(String userName) {
            principal.userName = userName;
            return this;
        }

        public MappedRamUserPrincipal build() {
            if (StringUtils.isBlank(principal.region)) {
                principal.region = "unknown";
            }
            if (principal.userName == null) {
                throw new IllegalArgumentException("userId is null");
            }
            principal.principalArn =
                    String.join(
                            "@",
                            principal.region,
                            PrincipalType.valueOfType(principal.principalType).getAbbreviation(),
                            principal.userName);
            return principal;
        }
    }
}
