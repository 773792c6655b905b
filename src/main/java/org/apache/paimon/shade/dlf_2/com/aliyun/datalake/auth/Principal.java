/*
 * A principal as two strings, its type and ARN, with a chainable ARN setter; the protected type
 * field has no setter here, so subclasses or same-package code fill it.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth;

/**
 * Who is granted or checked, named by its ARN; the type is a PrincipalType's type.
 */
public class Principal {
    protected String principalType;
    protected String principalArn;

    public String getPrincipalType() {
        return principalType;
    }

    public String getPrincipalArn() {
        return principalArn;
    }

    public Principal setPrincipalArn(String principalArn) {
        this.principalArn = principalArn;
        return this;
    }
}
