package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.result;

/**
 * User names.
 */
public class TokenListRoleUsersResult extends TokenListResult<String> {
}
