/*
 * Removes one principal from each of the listed roles.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request;

public class RevokeRolesFromPrincipalRequest extends PrincipalRolesRequest<RevokeRolesFromPrincipalRequest> {
}
