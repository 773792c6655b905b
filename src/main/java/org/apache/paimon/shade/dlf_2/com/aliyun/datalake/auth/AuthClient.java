/*
 * Declares the DLF authorization operations: checking, granting, revoking, updating and listing
 * permissions; setting, reading and deleting column masks, column filters and row filters;
 * creating, updating, deleting, reading and listing roles; and managing which users and principals
 * hold which roles. Each operation takes one request object. Most return nothing or a typed
 * result, and they signal failure by throwing Exception.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth;

import java.util.List;

import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.BatchGrantPermissionsRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.BatchRevokePermissionsRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.CheckPermissionsRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.CreateRoleRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.DeleteColumnFilterRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.DeleteColumnMaskRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.DeleteRoleRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.DeleteRowFilterRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.GetColumnFilterRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.GetColumnMaskRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.GetRoleRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.GetRowFilterRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.GrantPermissionsRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.GrantRoleToPrincipalsRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.GrantRoleToUsersRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.GrantRolesToPrincipalRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.GrantRolesToUserRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.ListPermissionsRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.ListRoleUsersRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.ListRolesRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.ListUserRolesRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.RevokePermissionsRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.RevokeRoleFromPrincipalsRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.RevokeRoleFromUsersRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.RevokeRolesFromPrincipalRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.RevokeRolesFromUserRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.SetColumnFilterRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.SetColumnMaskRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.SetRowFilterRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.UpdatePermissionsRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.UpdateRolePrincipalsRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.UpdateRoleRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.UpdateRoleUsersRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.result.CheckPermissionsResult;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.result.GrantRevokeFailureEntry;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.result.Role;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.result.TokenListPermissionsResult;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.result.TokenListRoleUsersResult;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.result.TokenListRolesResult;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.result.TokenListUserRolesResult;

/**
 * checkPermission is the only method here that declares no checked exception. The role membership
 * methods come in mirrored pairs that differ in direction, for example several roles to one user
 * versus one role to several users, and each family has an update form that takes a single
 * request. List operations return Token-prefixed result types rather than bare lists, while
 * getColMask and getColFilter return plain string lists and getRowFilter returns a single string.
 */
public interface AuthClient {

    /** CheckPermission */
    CheckPermissionsResult checkPermission(CheckPermissionsRequest request);

    /** GrantPermissions */
    void grantPermissions(GrantPermissionsRequest request) throws Exception;

    /** RevokePermissions */
    void revokePermissions(RevokePermissionsRequest request) throws Exception;

    /** BatchGrantPermissions */
    List<GrantRevokeFailureEntry> batchGrantPermissions(BatchGrantPermissionsRequest request)
            throws Exception;

    /** BatchRevokePermissions */
    List<GrantRevokeFailureEntry> batchRevokePermissions(BatchRevokePermissionsRequest request)
            throws Exception;

    /**
     * Declared like the single grant and revoke calls, returning nothing, so any failure arrives
     * as a thrown exception. The batch variants above instead return a list of
     * GrantRevokeFailureEntry.
     */
    void updatePermissions(UpdatePermissionsRequest request) throws Exception;

    /** ListPermissions */
    TokenListPermissionsResult listPermissions(ListPermissionsRequest request) throws Exception;

    /** SetColumnMask */
    void setColMask(SetColumnMaskRequest request) throws Exception;

    /** SetColumnFilter */
    void setColFilter(SetColumnFilterRequest request) throws Exception;

    /** SetRowFilter */
    void setRowFilter(SetRowFilterRequest request) throws Exception;

    /** DeleteColumnMask */
    void deleteColMask(DeleteColumnMaskRequest request) throws Exception;

    /** DeleteColumnFilter */
    void deleteColFilter(DeleteColumnFilterRequest request) throws Exception;

    /** DeleteRowFilter */
    void deleteRowFilter(DeleteRowFilterRequest request) throws Exception;

    /** GetColumnMask */
    List<String> getColMask(GetColumnMaskRequest request) throws Exception;

    /** GetColumnFilter */
    List<String> getColFilter(GetColumnFilterRequest request) throws Exception;

    /** GetRowFilter */
    String getRowFilter(GetRowFilterRequest request) throws Exception;

    /** CreateRole */
    void createRole(CreateRoleRequest request) throws Exception;

    /** UpdateRole */
    void updateRole(UpdateRoleRequest request) throws Exception;

    /** DeleteRole */
    void deleteRole(DeleteRoleRequest request) throws Exception;

    /** getRole */
    Role getRole(GetRoleRequest request) throws Exception;

    /** ListRoles */
    TokenListRolesResult listRoles(ListRolesRequest request) throws Exception;

    /** GrantRolesToUser */
    void grantRolesToUser(GrantRolesToUserRequest request) throws Exception;

    /** RevokeRolesFromUser */
    void revokeRolesFromUser(RevokeRolesFromUserRequest request) throws Exception;

    /** grantRoleToUsers */
    void grantRoleToUsers(GrantRoleToUsersRequest request) throws Exception;

    /** revokeRoleFromUsers */
    void revokeRoleFromUsers(RevokeRoleFromUsersRequest request) throws Exception;

    /** UpdateRoleUsers */
    void updateRoleUsers(UpdateRoleUsersRequest request) throws Exception;

    /** ListRoleUsers */
    TokenListRoleUsersResult listRoleUsers(ListRoleUsersRequest request) throws Exception;

    /** ListUserRoles */
    TokenListUserRolesResult listUserRoles(ListUserRolesRequest request) throws Exception;

    /** GrantRolesToPrincipal */
    void grantRolesToPrincipal(GrantRolesToPrincipalRequest request) throws Exception;

    /** RevokeRolesFromPrincipal */
    void revokeRolesFromPrincipal(RevokeRolesFromPrincipalRequest request) throws Exception;

    /** GrantRoleToPrincipals */
    void grantRoleToPrincipals(GrantRoleToPrincipalsRequest request) throws Exception;

    /** RevokeRoleFromPrincipals */
    void revokeRoleFromPrincipals(RevokeRoleFromPrincipalsRequest request) throws Exception;

    /** UpdateRolePrincipals */
    void updateRolePrincipals(UpdateRolePrincipalsRequest request) throws Exception;
}
