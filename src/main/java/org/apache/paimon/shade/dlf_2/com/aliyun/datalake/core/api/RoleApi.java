package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.api;

import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.*;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.result.*;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.model.ResultModel;

/**
 * The auth service's roles and their users and principals.
 */
public interface RoleApi {

    ResultModel<Void> createRole(CreateRoleRequest request);

    ResultModel<Void> updateRole(UpdateRoleRequest request);

    ResultModel<Void> deleteRole(DeleteRoleRequest request);

    ResultModel<Role> getRole(GetRoleRequest request);

    ResultModel<TokenListRolesResult> listRoles(ListRolesRequest request);

    ResultModel<Void> grantRolesToUser(GrantRolesToUserRequest request);

    ResultModel<Void> revokeRolesFromUser(RevokeRolesFromUserRequest request);

    ResultModel<Void> grantRoleToUsers(GrantRoleToUsersRequest request);

    ResultModel<Void> revokeRoleFromUsers(RevokeRoleFromUsersRequest request);

    ResultModel<Void> updateRoleUsers(UpdateRoleUsersRequest request);

    ResultModel<TokenListRoleUsersResult> listRoleUsers(ListRoleUsersRequest request);

    ResultModel<TokenListUserRolesResult> listUserRoles(ListUserRolesRequest request);

    ResultModel<Void> grantRolesToPrincipal(GrantRolesToPrincipalRequest request);

    ResultModel<Void> revokeRolesFromPrincipal(RevokeRolesFromPrincipalRequest request);

    ResultModel<Void> grantRoleToPrincipals(GrantRoleToPrincipalsRequest request);

    ResultModel<Void> revokeRoleFromPrincipals(RevokeRoleFromPrincipalsRequest request);

    ResultModel<Void> updateRolePrincipals(UpdateRolePrincipalsRequest request);
}
