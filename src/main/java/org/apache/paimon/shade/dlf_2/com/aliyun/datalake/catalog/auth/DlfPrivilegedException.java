/*
 * Carries a privilege denial as an unchecked exception. Its message names the user, the requested
 * privileges joined by " or ", the resource type, the identifier and the reason. User, resource
 * type, identifier and reason are also kept as fields that code in the same package can read.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.catalog.auth;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.DlfResourceType;

public class DlfPrivilegedException extends RuntimeException {
    private final String user;
    private final DlfResourceType resourceType;
    private final String identifier;
    private final String reason;

    public DlfPrivilegedException(String user, DlfResourceType resourceType, String identifier, String reason, PrivilegeType... privilege) {
        // Privileges are printed by enum name, so two values print as "X or Y". An empty varargs
        // array leaves that part of the message blank.
        super(String.format("User %s doesn't have privilege %s on %s %s, because %s", user,
                Arrays.stream(privilege).map(Enum::name).collect(Collectors.joining(" or ")),
                resourceType, identifier, reason));
        this.user = user;
        this.resourceType = resourceType;
        this.identifier = identifier;
        this.reason = reason;
    }

    String getUser() {
        return user;
    }

    DlfResourceType getResourceType() {
        return resourceType;
    }

    String getIdentifier() {
        return identifier;
    }

    String getReason() {
        return reason;
    }
}
