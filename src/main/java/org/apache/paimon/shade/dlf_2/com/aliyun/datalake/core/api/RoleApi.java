/*
 * Declares seventeen role calls of the auth service, each taking one request object and returning
 * a ResultModel with no checked exception. Create, update, delete, get and list cover the roles
 * themselves, and the remaining calls link roles to users, then to principals, in matching sets of
 * grant, revoke and update. Only getRole and the three listings carry data. Every other call
 * answers with Void, whose data can only be null, so its outcome lies in the success flag, code,
 * message and request id.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.api;

import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.CreateRoleRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.DeleteRoleRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.GetRoleRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.GrantRoleToPrincipalsRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.GrantRoleToUsersRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.GrantRolesToPrincipalRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.GrantRolesToUserRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.ListRoleUsersRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.ListRolesRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.ListUserRolesRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.RevokeRoleFromPrincipalsRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.RevokeRoleFromUsersRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.RevokeRolesFromPrincipalRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.RevokeRolesFromUserRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.UpdateRolePrincipalsRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.UpdateRoleRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.UpdateRoleUsersRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.result.Role;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.result.TokenListRoleUsersResult;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.result.TokenListRolesResult;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.result.TokenListUserRolesResult;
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

    /**
     * User links come in two shapes, several roles to one user and one role to several users, each
     * with its own revoke; the same pairs repeat below for principals.
     */
    ResultModel<Void> grantRolesToUser(GrantRolesToUserRequest request);

    ResultModel<Void> revokeRolesFromUser(RevokeRolesFromUserRequest request);

    ResultModel<Void> grantRoleToUsers(GrantRoleToUsersRequest request);

    ResultModel<Void> revokeRoleFromUsers(RevokeRoleFromUsersRequest request);

    ResultModel<Void> updateRoleUsers(UpdateRoleUsersRequest request);

    /**
     * Listings run both ways between roles and users. They answer with TokenListRoleUsersResult
     * and TokenListUserRolesResult rather than plain lists.
     */
    ResultModel<TokenListRoleUsersResult> listRoleUsers(ListRoleUsersRequest request);

    ResultModel<TokenListUserRolesResult> listUserRoles(ListUserRolesRequest request);

    /**
     * The principal calls mirror the user calls one for one, with principals in place of users.
     */
    ResultModel<Void> grantRolesToPrincipal(GrantRolesToPrincipalRequest request);

    ResultModel<Void> revokeRolesFromPrincipal(RevokeRolesFromPrincipalRequest request);

    ResultModel<Void> grantRoleToPrincipals(GrantRoleToPrincipalsRequest request);

    ResultModel<Void> revokeRoleFromPrincipals(RevokeRoleFromPrincipalsRequest request);

    ResultModel<Void> updateRolePrincipals(UpdateRolePrincipalsRequest request);
}
