/*
 * Abstract API group for authorization. It exposes accessors for permission checks, ACLs, roles
 * and filters, and two of them declare checked exceptions.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core;

import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.api.AclApi;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.api.CheckPermissionApi;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.api.FilterApi;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.api.RoleApi;

public abstract class DlfAuthApi extends DlfApi {

    @Override
    public abstract void initApi() throws Exception;

    public  abstract CheckPermissionApi getCheckPermissionApi() throws Exception;

    public abstract AclApi getAclApi() throws Exception;

    public abstract RoleApi getRoleApi();

    public abstract FilterApi getFilterApi();
}
