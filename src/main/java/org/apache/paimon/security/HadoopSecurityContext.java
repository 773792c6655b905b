/*
 * Runs caller-supplied work as the Hadoop login user. The constructor captures
 * UserGroupInformation.getLoginUser() once, and runSecured adapts the Callable into a
 * PrivilegedExceptionAction for ugi.doAs and returns its result.
 */
package org.apache.paimon.security;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.concurrent.Callable;

import org.apache.hadoop.security.UserGroupInformation;

/** Hadoop security context which can run with secured context. */
public class HadoopSecurityContext {

    private final UserGroupInformation ugi;

    public HadoopSecurityContext() throws IOException {
        this.ugi = UserGroupInformation.getLoginUser();
    }

    public <T> T runSecured(final Callable<T> securedCallable) throws Exception {
        return ugi.doAs((PrivilegedExceptionAction<T>) securedCallable::call);
    }
}
