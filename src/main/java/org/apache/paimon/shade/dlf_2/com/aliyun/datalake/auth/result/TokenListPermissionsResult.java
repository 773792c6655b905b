/*
 * A listing page whose items are access-on-resource pairs.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.result;

import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.resource.PrivilegeResource;

public class TokenListPermissionsResult extends TokenListResult<PrivilegeResource> {
}
