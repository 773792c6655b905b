/*
 * Each public method forwards one request to one of four groups of the inner auth API through
 * invoke: the check API, the ACL API, the filter API (column masks, column filters, row filters)
 * and the role API. invoke builds a context carrying the configured user name and hands the work
 * to the inherited call method with an Action constant naming the operation. call supplies the
 * inner client for that context. Void operations drop the payload; the others return it as typed.
 * Only checkPermission turns failures into unchecked exceptions; every other method propagates
 * Exception to its caller.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth;

import java.util.List;
import java.util.Properties;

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
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.catalog.utils.ConfigUtils;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.DlfAuthApi;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.DlfAuthContext;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.constant.DlfAuthConstant.Action;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.model.ResultModel;

/**
 * The AuthClient over the DLF auth API: every call runs through AbstractAuthClient.call, with its
 * retries, for the user "dlf.user.name" of the settings.
 */
public class DlfAuth extends AbstractAuthClient {
    /**
     * Read once in the constructor. Every request runs as this user regardless of what the request
     * holds, so a different user needs a new instance.
     */
    private final String userName;

    public DlfAuth(Properties config, String propertyPrefix) {
        super(config, propertyPrefix);
        // The user name is taken from the same Properties that were handed to the superclass.
        this.userName = ConfigUtils.getAuthUserName(config);
    }

    /**
     * The generic M is the payload type: the lambda yields ResultModel<M>, and invoke returns M.
     */
    private <M> M invoke(ApiCall<M> apiCall, Action action) throws Exception {
        // A fresh context is built for each call, so calls share no context state.
        DlfAuthContext context = DlfAuthContext.builder().userName(userName).build();
        // The inner client is fetched inside the function given to call, so it is obtained for the
        // context call passes in rather than created up front.
        return call(ctx -> apiCall.call(getDlfInnerAuthClient(ctx)), action, context);
    }

    /**
     * A failed check throws unchecked, with the message of the failure.
     */
    @Override
    public CheckPermissionsResult checkPermission(CheckPermissionsRequest request) {
        try {
            // Goes through the check API, unlike the permission-changing calls, which use the ACL
            // API.
            return invoke(api -> api.getCheckPermissionApi().checkPermissions(request), Action.CHECK_PERMISSIONS);
        } catch (Exception e) {
            // Any exception, checked or not, is rethrown as a RuntimeException with the same
            // message and the original as its cause. This lets the method keep a signature without
            // throws.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public void grantPermissions(GrantPermissionsRequest request) throws Exception {
        // Grant, revoke and update on permissions all use the ACL API and return nothing to the
        // caller.
        invoke(api -> api.getAclApi().grantPermissions(request), Action.GRANT_PERMISSIONS);
    }

    @Override
    public void revokePermissions(RevokePermissionsRequest request) throws Exception {
        invoke(api -> api.getAclApi().revokePermissions(request), Action.REVOKE_PERMISSIONS);
    }

    @Override
    public List<GrantRevokeFailureEntry> batchGrantPermissions(BatchGrantPermissionsRequest request) throws Exception {
        // The batch variants return the list of GrantRevokeFailureEntry carried by the result,
        // instead of returning nothing.
        return invoke(api -> api.getAclApi().batchGrantPermissions(request), Action.BATCH_GRANT_PERMISSIONS);
    }

    @Override
    public List<GrantRevokeFailureEntry> batchRevokePermissions(BatchRevokePermissionsRequest request) throws Exception {
        // Same path as the batch grant; only the API method and the Action tag differ.
        return invoke(api -> api.getAclApi().batchRevokePermissions(request), Action.BATCH_REVOKE_PERMISSIONS);
    }

    @Override
    public void updatePermissions(UpdatePermissionsRequest request) throws Exception {
        invoke(api -> api.getAclApi().updatePermissions(request), Action.UPDATE_PERMISSIONS);
    }

    @Override
    public TokenListPermissionsResult listPermissions(ListPermissionsRequest request) throws Exception {
        // The listing result type is returned as is, so any further pages are left to the caller.
        return invoke(api -> api.getAclApi().listPermissions(request), Action.LIST_PERMISSIONS);
    }

    @Override
    public void setColMask(SetColumnMaskRequest request) throws Exception {
        // Set, delete and get on column masks, column filters and row filters all go to the filter
        // API.
        invoke(api -> api.getFilterApi().setColumnMask(request), Action.SET_COLUMN_MASK);
    }

    @Override
    public void setColFilter(SetColumnFilterRequest request) throws Exception {
        invoke(api -> api.getFilterApi().setColumnFilter(request), Action.SET_COLUMN_FILTER);
    }

    @Override
    public void setRowFilter(SetRowFilterRequest request) throws Exception {
        invoke(api -> api.getFilterApi().setRowFilter(request), Action.SET_ROW_FILTER);
    }

    @Override
    public void deleteColMask(DeleteColumnMaskRequest request) throws Exception {
        // Deleting works like setting: the request is passed through and the payload is dropped.
        invoke(api -> api.getFilterApi().deleteColumnMask(request), Action.DELETE_COLUMN_MASK);
    }

    @Override
    public void deleteColFilter(DeleteColumnFilterRequest request) throws Exception {
        invoke(api -> api.getFilterApi().deleteColumnFilter(request), Action.DELETE_COLUMN_FILTER);
    }

    @Override
    public void deleteRowFilter(DeleteRowFilterRequest request) throws Exception {
        invoke(api -> api.getFilterApi().deleteRowFilter(request), Action.DELETE_ROW_FILTER);
    }

    @Override
    public List<String> getColMask(GetColumnMaskRequest request) throws Exception {
        // Column mask and column filter reads return a list of strings, while the row filter read
        // returns a single string.
        return invoke(api -> api.getFilterApi().getColumnMask(request), Action.GET_COLUMN_MASK);
    }

    @Override
    public List<String> getColFilter(GetColumnFilterRequest request) throws Exception {
        return invoke(api -> api.getFilterApi().getColumnFilter(request), Action.GET_COLUMN_FILTER);
    }

    @Override
    public String getRowFilter(GetRowFilterRequest request) throws Exception {
        // Returns the row filter as one string taken from the result.
        return invoke(api -> api.getFilterApi().getRowFilter(request), Action.GET_ROW_FILTER);
    }

    @Override
    public void createRole(CreateRoleRequest request) throws Exception {
        // Create, update and delete of roles use the role API and return nothing.
        invoke(api -> api.getRoleApi().createRole(request), Action.CREATE_ROLE);
    }

    @Override
    public void updateRole(UpdateRoleRequest request) throws Exception {
        invoke(api -> api.getRoleApi().updateRole(request), Action.UPDATE_ROLE);
    }

    @Override
    public void deleteRole(DeleteRoleRequest request) throws Exception {
        invoke(api -> api.getRoleApi().deleteRole(request), Action.DELETE_ROLE);
    }

    @Override
    public Role getRole(GetRoleRequest request) throws Exception {
        // Returns the Role payload for the single role the request names.
        return invoke(api -> api.getRoleApi().getRole(request), Action.GET_ROLE);
    }

    @Override
    public TokenListRolesResult listRoles(ListRolesRequest request) throws Exception {
        // Returns the token-list result as it comes from the role API.
        return invoke(api -> api.getRoleApi().listRoles(request), Action.LIST_ROLES);
    }

    @Override
    public void grantRolesToUser(GrantRolesToUserRequest request) throws Exception {
        // Granting roles to a user and revoking them use the user-keyed role API calls.
        invoke(api -> api.getRoleApi().grantRolesToUser(request), Action.GRANT_ROLES_TO_USER);
    }

    @Override
    public void revokeRolesFromUser(RevokeRolesFromUserRequest request) throws Exception {
        invoke(api -> api.getRoleApi().revokeRolesFromUser(request), Action.REVOKE_ROLES_FROM_USER);
    }

    @Override
    public void grantRoleToUsers(GrantRoleToUsersRequest request) throws Exception {
        // These take one role and several users, the reverse of grantRolesToUser.
        invoke(api -> api.getRoleApi().grantRoleToUsers(request), Action.GRANT_ROLE_TO_USERS);
    }

    @Override
    public void revokeRoleFromUsers(RevokeRoleFromUsersRequest request) throws Exception {
        invoke(api -> api.getRoleApi().revokeRoleFromUsers(request), Action.REVOKE_ROLE_FROM_USERS);
    }

    @Override
    public void updateRoleUsers(UpdateRoleUsersRequest request) throws Exception {
        // Replaces a role's users in a single call, instead of a grant followed by a revoke.
        invoke(api -> api.getRoleApi().updateRoleUsers(request), Action.UPDATE_ROLE_USERS);
    }

    @Override
    public TokenListRoleUsersResult listRoleUsers(ListRoleUsersRequest request) throws Exception {
        // The role-to-users and user-to-roles listings each return their own token-list result
        // type.
        return invoke(api -> api.getRoleApi().listRoleUsers(request), Action.LIST_ROLE_USERS);
    }

    @Override
    public TokenListUserRolesResult listUserRoles(ListUserRolesRequest request) throws Exception {
        return invoke(api -> api.getRoleApi().listUserRoles(request), Action.LIST_USER_ROLES);
    }

    @Override
    public void grantRolesToPrincipal(GrantRolesToPrincipalRequest request) throws Exception {
        // The principal variants follow the same path as the user variants, with their own API
        // methods and Action tags.
        invoke(api -> api.getRoleApi().grantRolesToPrincipal(request), Action.GRANT_ROLES_TO_PRINCIPAL);
    }

    @Override
    public void revokeRolesFromPrincipal(RevokeRolesFromPrincipalRequest request) throws Exception {
        invoke(api -> api.getRoleApi().revokeRolesFromPrincipal(request), Action.REVOKE_ROLES_FROM_PRINCIPAL);
    }

    @Override
    public void grantRoleToPrincipals(GrantRoleToPrincipalsRequest request) throws Exception {
        // These take one role and several principals, the reverse of grantRolesToPrincipal.
        invoke(api -> api.getRoleApi().grantRoleToPrincipals(request), Action.GRANT_ROLE_TO_PRINCIPALS);
    }

    @Override
    public void revokeRoleFromPrincipals(RevokeRoleFromPrincipalsRequest request) throws Exception {
        invoke(api -> api.getRoleApi().revokeRoleFromPrincipals(request), Action.REVOKE_ROLE_FROM_PRINCIPALS);
    }

    @Override
    public void updateRolePrincipals(UpdateRolePrincipalsRequest request) throws Exception {
        // Replaces a role's principals through the role API in one call.
        invoke(api -> api.getRoleApi().updateRolePrincipals(request), Action.UPDATE_ROLE_PRINCIPALS);
    }

    /**
     * A dedicated interface is needed because the lambdas throw checked Exception, which
     * java.util.function.Function cannot declare.
     */
    private interface ApiCall<M> {
        ResultModel<M> call(DlfAuthApi api) throws Exception;
    }
}
