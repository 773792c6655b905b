/*
 * Compile-time build identification constants, printed by main.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core;

public final class DlfVersion {

    protected static final String build_number = "1e18e2b1a34f939ea6f30c46a2218d14958e74cd";
    protected static final String build_user = "ci-builder";
    protected static final String build_time = "0323_2058";
    protected static final String build_number_short = "1e18e2";
    /**
     * Joins the short build number and the build time with a hyphen.
     */
    public static final String dlf_version = build_number_short  + "-" + build_time;

    public static void main(String[] args) {
        System.out.println("Aliyun DLF " + dlf_version);
        System.out.println("Subversion " + build_number);
        System.out.println("Compiled by " + build_user + " on " + build_time);
    }
}
