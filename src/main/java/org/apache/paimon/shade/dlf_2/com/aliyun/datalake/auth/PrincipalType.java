/*
 * Maps each principal kind to the short word used inside its ARN, while its type string is simply
 * the enum constant's name.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth;

/**
 * The kinds of principal; the type is the constant's name, the abbreviation stands in the ARN.
 */
public enum PrincipalType {
    DLF_ROLE("role"),
    MAPPED_RAM_USER("user");

    private final String abbreviation;

    PrincipalType(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    public String getType() {
        return name();
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    /**
     * Same as valueOf: an unknown name throws IllegalArgumentException and null throws
     * NullPointerException; matching is case-sensitive, so "role" fails where "DLF_ROLE" succeeds.
     */
    public static PrincipalType valueOfType(String type) {
        return valueOf(type);
    }
}
