/*
 * A listing page of the Role entries held by one user.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.result;

public class TokenListUserRolesResult extends TokenListResult<Role> {
}
