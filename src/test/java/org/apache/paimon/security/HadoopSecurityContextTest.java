/*
 * Checks that HadoopSecurityContext.runSecured runs its callable as the Hadoop login user even
 * when entered under another user's doAs. It also checks that a checked IOException thrown by the
 * callable reaches the caller.
 */
package org.apache.paimon.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;

import org.apache.hadoop.security.UserGroupInformation;
import org.junit.jupiter.api.Test;

class HadoopSecurityContextTest {

    @Test
    void runsAsLoginUserAndPassesFailuresOn() throws Exception {
        HadoopSecurityContext context = new HadoopSecurityContext();
        String login = UserGroupInformation.getLoginUser().getUserName();
        // Called as another (remote) user, the callable still runs as the login user.
        UserGroupInformation other = UserGroupInformation.createRemoteUser("other-" + login);
        assertEquals(login, other.doAs((PrivilegedExceptionAction<String>) () -> context.runSecured(
                () -> UserGroupInformation.getCurrentUser().getUserName())));
        // The IOException thrown inside must come out as an IOException.
        assertThrows(IOException.class, () -> context.runSecured(() -> {
            throw new IOException("boom");
        }));
    }
}
