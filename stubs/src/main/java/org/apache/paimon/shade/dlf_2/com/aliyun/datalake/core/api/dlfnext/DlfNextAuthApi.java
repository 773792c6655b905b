/*
 * Stand-in for the DLF auth service, in process beside the metadata and token stand-ins, and the
 * DlfAuthApi that PropertiesUtil names by default. It keeps, for the JVM: grants per principal
 * ARN, resource and access; the roles of each catalog with their users and principals; column
 * masks, column filters and row filters per principal and table. A check allows an access that
 * the principal holds, itself or through a role (as the role's DlfRolePrincipal ARN in the
 * client's region), on the resource or on the database or catalog above it; ALL covers every
 * access. Otherwise it denies with the reason "NoPermission: ...". A database or table that the
 * DLF metastore stand-in lacks is denied, or answered, as NoSuchObject; so is a missing role, and
 * creating a role twice as AlreadyExists. The auth client hands it no metastore settings, so it
 * reads the metastore of hive-site.xml, else the JVM's in-memory one. Lists are paged by the
 * index of the next item as page token.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.api.dlfnext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.hadoop.hive.metastore.IMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.AlreadyExistsException;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.AccessType;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.DlfRolePrincipal;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.Principal;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.ResourceType;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.AuthRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.BatchGrantPermissionsRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.BatchPermissionsRequest;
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
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.PageRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.PermissionsRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.RevokePermissionsRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.RevokeRoleFromPrincipalsRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.RevokeRoleFromUsersRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.RevokeRolesFromPrincipalRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.RevokeRolesFromUserRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.RoleRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.SetColumnFilterRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.SetColumnMaskRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.SetRowFilterRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.TableRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.UpdatePermissionsRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.UpdateRolePrincipalsRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.UpdateRoleRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.UpdateRoleUsersRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.resource.MetaResource;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.resource.PrivilegeResource;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.result.CheckPermissionsResult;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.result.GrantRevokeFailureEntry;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.result.Role;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.result.TokenListPermissionsResult;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.result.TokenListResult;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.result.TokenListRoleUsersResult;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.result.TokenListRolesResult;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.result.TokenListUserRolesResult;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.DlfAuthApi;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.api.AclApi;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.api.CheckPermissionApi;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.api.FilterApi;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.api.RoleApi;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.model.ResultModel;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.util.PropertiesUtil;
import org.apache.paimon.shade.dlf_2.com.aliyun.teaopenapi.Client;
import org.apache.thrift.TException;

public class DlfNextAuthApi extends DlfAuthApi implements CheckPermissionApi, AclApi, RoleApi, FilterApi {
    /** principal ARN -> "resource|ACCESS" -> grant; a resource is "catalog[.database[.table]]". */
    private static final Map<String, Map<String, PrivilegeResource>> GRANTS = new ConcurrentHashMap<>();
    /** "catalog/role" -> role, and its members "user:name" and "principal:arn". */
    private static final Map<String, Role> ROLES = new ConcurrentHashMap<>();
    private static final Map<String, Set<String>> MEMBERS = new ConcurrentHashMap<>();
    /** "kind|catalog|principal ARN|database.table" -> columns or row filter. */
    private static final Map<String, Object> FILTERS = new ConcurrentHashMap<>();

    @Override
    public void initApi() {
        client = new Client(config.getEndpoint());
    }

    @Override
    public CheckPermissionApi getCheckPermissionApi() {
        return this;
    }

    @Override
    public AclApi getAclApi() {
        return this;
    }

    @Override
    public RoleApi getRoleApi() {
        return this;
    }

    @Override
    public FilterApi getFilterApi() {
        return this;
    }

    /**
     * The resource and those above it, catalog first; a database or table must exist.
     */
    private static List<String> path(IMetaStoreClient metastore, String catalogId, MetaResource resource)
            throws TException {
        switch (ResourceType.valueOf(resource.getResourceType())) {
            case CATALOG:
                return Collections.singletonList(resource.getCatalogResource().getCatalogId());
            case DATABASE:
                String database = metastore.getDatabase(resource.getDatabaseResource().getDatabaseName()).getName();
                return Arrays.asList(catalogId, catalogId + "." + database);
            default:
                org.apache.hadoop.hive.metastore.api.Table table = metastore.getTable(
                        resource.getTableResource().getDatabaseName(), resource.getTableResource().getTableName());
                String parent = catalogId + "." + table.getDbName();
                return Arrays.asList(catalogId, parent, parent + "." + table.getTableName());
        }
    }

    private static String last(List<String> path) {
        return path.get(path.size() - 1);
    }

    @Override
    public ResultModel<CheckPermissionsResult> checkPermissions(CheckPermissionsRequest request) {
        String arn = request.getPrincipal().getPrincipalArn();
        Set<String> holders = ConcurrentHashMap.newKeySet();
        holders.add(arn);
        MEMBERS.forEach((role, members) -> {
            if (role.startsWith(request.getCatalogId() + "/") && members.contains("principal:" + arn)) {
                holders.add(DlfRolePrincipal.builder().region(PropertiesUtil.getDlfRegion(config))
                        .roleName(ROLES.get(role).getRoleName()).build().getPrincipalArn());
            }
        });
        return DlfNextMetaApi.answer(config, metastore -> {
            for (PrivilegeResource wanted : request.getPrivilegeResources()) {
                List<String> path;
                try {
                    path = path(metastore, request.getCatalogId(), wanted.getMetaResource());
                } catch (NoSuchObjectException e) {
                    return new CheckPermissionsResult(false, "NoSuchObject: " + e.getMessage());
                }
                if (path.stream().noneMatch(key -> holders.stream().anyMatch(holder -> {
                    Map<String, PrivilegeResource> grants = GRANTS.getOrDefault(holder, Collections.emptyMap());
                    return grants.containsKey(key + "|" + wanted.getAccess()) || grants.containsKey(key + "|" + AccessType.ALL);
                }))) {
                    return new CheckPermissionsResult(false,
                            "NoPermission: " + arn + " holds no " + wanted.getAccess() + " on " + last(path));
                }
            }
            return new CheckPermissionsResult(true, null);
        });
    }

    private static Map<String, PrivilegeResource> grants(Principal principal) {
        return GRANTS.computeIfAbsent(principal.getPrincipalArn(), arn -> new ConcurrentHashMap<>());
    }

    private static void change(IMetaStoreClient metastore, String catalogId, Principal principal,
            PrivilegeResource resource, boolean grant) throws TException {
        String key = last(path(metastore, catalogId, resource.getMetaResource())) + "|" + resource.getAccess();
        if (grant) {
            grants(principal).put(key, resource);
        } else {
            grants(principal).remove(key);
        }
    }

    private ResultModel<Void> change(PermissionsRequest<?> request, boolean grant) {
        return DlfNextMetaApi.answer(config, metastore -> {
            for (PrivilegeResource resource : request.getPrivilegeResources()) {
                change(metastore, request.getCatalogId(), request.getPrincipal(), resource, grant);
            }
            return null;
        });
    }

    private ResultModel<List<GrantRevokeFailureEntry>> batch(BatchPermissionsRequest<?> request, boolean grant) {
        return DlfNextMetaApi.answer(config, metastore -> {
            List<GrantRevokeFailureEntry> failures = new ArrayList<>();
            for (PermissionsRequest<?> entry : request.getEntries()) {
                for (PrivilegeResource resource : entry.getPrivilegeResources()) {
                    try {
                        change(metastore, request.getCatalogId(), entry.getPrincipal(), resource, grant);
                    } catch (NoSuchObjectException e) {
                        failures.add(new GrantRevokeFailureEntry(entry.getPrincipal(), resource, "NoSuchObject", e.getMessage()));
                    }
                }
            }
            return failures;
        });
    }

    @Override
    public ResultModel<Void> grantPermissions(GrantPermissionsRequest request) {
        return change(request, true);
    }

    @Override
    public ResultModel<Void> revokePermissions(RevokePermissionsRequest request) {
        return change(request, false);
    }

    @Override
    public ResultModel<List<GrantRevokeFailureEntry>> batchGrantPermissions(BatchGrantPermissionsRequest request) {
        return batch(request, true);
    }

    @Override
    public ResultModel<List<GrantRevokeFailureEntry>> batchRevokePermissions(BatchRevokePermissionsRequest request) {
        return batch(request, false);
    }

    @Override
    public ResultModel<Void> updatePermissions(UpdatePermissionsRequest request) {
        ResultModel<Void> cleared = DlfNextMetaApi.answer(config, metastore -> {
            for (PrivilegeResource resource : request.getPrivilegeResources()) {
                String prefix = last(path(metastore, request.getCatalogId(), resource.getMetaResource())) + "|";
                grants(request.getPrincipal()).keySet().removeIf(key -> key.startsWith(prefix));
            }
            return null;
        });
        return cleared.success ? change(request, true) : cleared;
    }

    private static <E, R extends TokenListResult<E>> R page(R result, List<E> items, PageRequest<?> request) {
        int from = request.getPageToken() == null ? 0 : Integer.parseInt(request.getPageToken());
        Integer max = request.getMaxResults();
        int to = Math.min(items.size(), from + (max == null || max < 1 ? 100 : max));
        result.setItems(new ArrayList<>(items.subList(from, to)));
        result.setNextPageToken(to < items.size() ? String.valueOf(to) : null);
        return result;
    }

    @Override
    public ResultModel<TokenListPermissionsResult> listPermissions(ListPermissionsRequest request) {
        return DlfNextMetaApi.answer(config, metastore -> {
            Map<String, PrivilegeResource> grants = new TreeMap<>(grants(request.getPrincipal()));
            grants.keySet().removeIf(key -> !key.split("[.|]")[0].equals(request.getCatalogId()));
            return page(new TokenListPermissionsResult(), new ArrayList<>(grants.values()), request);
        });
    }

    private static String filterKey(String kind, TableRequest<?> request) {
        return String.join("|", kind, request.getCatalogId(), request.getPrincipal().getPrincipalArn(),
                (request.getDatabaseName() + "." + request.getTableName()).toLowerCase());
    }

    /**
     * Sets, or with null deletes, a filter on a table that exists.
     */
    private ResultModel<Void> setFilter(String kind, TableRequest<?> request, Object value) {
        return DlfNextMetaApi.answer(config, metastore -> {
            metastore.getTable(request.getDatabaseName(), request.getTableName());
            if (value == null) {
                FILTERS.remove(filterKey(kind, request));
            } else {
                FILTERS.put(filterKey(kind, request), value);
            }
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    private <T> ResultModel<T> getFilter(String kind, TableRequest<?> request, T none) {
        return DlfNextMetaApi.answer(config, metastore -> (T) FILTERS.getOrDefault(filterKey(kind, request), none));
    }

    @Override
    public ResultModel<Void> setColumnMask(SetColumnMaskRequest request) {
        return setFilter("mask", request, request.getColumns());
    }

    @Override
    public ResultModel<Void> setColumnFilter(SetColumnFilterRequest request) {
        return setFilter("columns", request, request.getColumns());
    }

    @Override
    public ResultModel<Void> setRowFilter(SetRowFilterRequest request) {
        return setFilter("rows", request, request.getRowFilter());
    }

    @Override
    public ResultModel<Void> deleteColumnMask(DeleteColumnMaskRequest request) {
        return setFilter("mask", request, null);
    }

    @Override
    public ResultModel<Void> deleteColumnFilter(DeleteColumnFilterRequest request) {
        return setFilter("columns", request, null);
    }

    @Override
    public ResultModel<Void> deleteRowFilter(DeleteRowFilterRequest request) {
        return setFilter("rows", request, null);
    }

    @Override
    public ResultModel<List<String>> getColumnMask(GetColumnMaskRequest request) {
        return getFilter("mask", request, Collections.emptyList());
    }

    @Override
    public ResultModel<List<String>> getColumnFilter(GetColumnFilterRequest request) {
        return getFilter("columns", request, Collections.emptyList());
    }

    @Override
    public ResultModel<String> getRowFilter(GetRowFilterRequest request) {
        return getFilter("rows", request, null);
    }

    private static String roleKey(AuthRequest<?> request, String roleName) throws NoSuchObjectException {
        String key = request.getCatalogId() + "/" + roleName;
        if (!ROLES.containsKey(key)) {
            throw new NoSuchObjectException("Role " + roleName + " not found");
        }
        return key;
    }

    @Override
    public ResultModel<Void> createRole(CreateRoleRequest request) {
        return DlfNextMetaApi.answer(config, metastore -> {
            String key = request.getCatalogId() + "/" + request.getRoleName();
            if (ROLES.putIfAbsent(key, new Role(request.getRoleName(), request.getDescription())) != null) {
                throw new AlreadyExistsException("Role " + request.getRoleName() + " exists");
            }
            MEMBERS.put(key, ConcurrentHashMap.newKeySet());
            return null;
        });
    }

    @Override
    public ResultModel<Void> updateRole(UpdateRoleRequest request) {
        return DlfNextMetaApi.answer(config, metastore -> {
            ROLES.put(roleKey(request, request.getRoleName()), new Role(request.getRoleName(), request.getDescription()));
            return null;
        });
    }

    @Override
    public ResultModel<Void> deleteRole(DeleteRoleRequest request) {
        return DlfNextMetaApi.answer(config, metastore -> {
            MEMBERS.remove(roleKey(request, request.getRoleName()));
            ROLES.remove(roleKey(request, request.getRoleName()));
            return null;
        });
    }

    @Override
    public ResultModel<Role> getRole(GetRoleRequest request) {
        return DlfNextMetaApi.answer(config, metastore -> ROLES.get(roleKey(request, request.getRoleName())));
    }

    /**
     * The catalog's roles, by name, that have the member (any member when null).
     */
    private static List<Role> roles(AuthRequest<?> request, String member) {
        return new TreeMap<>(ROLES).entrySet().stream()
                .filter(role -> role.getKey().startsWith(request.getCatalogId() + "/"))
                .filter(role -> member == null || MEMBERS.get(role.getKey()).contains(member))
                .map(Map.Entry::getValue).collect(Collectors.toList());
    }

    @Override
    public ResultModel<TokenListRolesResult> listRoles(ListRolesRequest request) {
        return DlfNextMetaApi.answer(config, metastore -> page(new TokenListRolesResult(), roles(request, null), request));
    }

    @Override
    public ResultModel<TokenListUserRolesResult> listUserRoles(ListUserRolesRequest request) {
        return DlfNextMetaApi.answer(config, metastore ->
                page(new TokenListUserRolesResult(), roles(request, "user:" + request.getUserName()), request));
    }

    @Override
    public ResultModel<TokenListRoleUsersResult> listRoleUsers(ListRoleUsersRequest request) {
        return DlfNextMetaApi.answer(config, metastore -> page(new TokenListRoleUsersResult(),
                MEMBERS.get(roleKey(request, request.getRoleName())).stream().filter(member -> member.startsWith("user:"))
                        .map(member -> member.substring(5)).sorted().collect(Collectors.toList()), request));
    }

    /**
     * One member joins or leaves the roles.
     */
    private ResultModel<Void> toRoles(AuthRequest<?> request, List<String> roleNames, String member, boolean join) {
        return DlfNextMetaApi.answer(config, metastore -> {
            for (String roleName : roleNames) {
                Set<String> members = MEMBERS.get(roleKey(request, roleName));
                if (join) {
                    members.add(member);
                } else {
                    members.remove(member);
                }
            }
            return null;
        });
    }

    /**
     * Members join or leave the role; replacing, the role's members of their kind leave first.
     */
    private ResultModel<Void> toRole(RoleRequest<?> request, String kind, List<String> names, boolean join,
            boolean replace) {
        return DlfNextMetaApi.answer(config, metastore -> {
            Set<String> members = MEMBERS.get(roleKey(request, request.getRoleName()));
            List<String> given = names.stream().map(name -> kind + name).collect(Collectors.toList());
            if (replace) {
                members.removeIf(member -> member.startsWith(kind));
            }
            if (join) {
                members.addAll(given);
            } else {
                members.removeAll(given);
            }
            return null;
        });
    }

    private static List<String> arns(List<Principal> principals) {
        return principals.stream().map(Principal::getPrincipalArn).collect(Collectors.toList());
    }

    @Override
    public ResultModel<Void> grantRolesToUser(GrantRolesToUserRequest request) {
        return toRoles(request, request.getRoleNames(), "user:" + request.getUserName(), true);
    }

    @Override
    public ResultModel<Void> revokeRolesFromUser(RevokeRolesFromUserRequest request) {
        return toRoles(request, request.getRoleNames(), "user:" + request.getUserName(), false);
    }

    @Override
    public ResultModel<Void> grantRoleToUsers(GrantRoleToUsersRequest request) {
        return toRole(request, "user:", request.getUserNames(), true, false);
    }

    @Override
    public ResultModel<Void> revokeRoleFromUsers(RevokeRoleFromUsersRequest request) {
        return toRole(request, "user:", request.getUserNames(), false, false);
    }

    @Override
    public ResultModel<Void> updateRoleUsers(UpdateRoleUsersRequest request) {
        return toRole(request, "user:", request.getUserNames(), true, true);
    }

    @Override
    public ResultModel<Void> grantRolesToPrincipal(GrantRolesToPrincipalRequest request) {
        return toRoles(request, request.getRoleNames(), "principal:" + request.getPrincipal().getPrincipalArn(), true);
    }

    @Override
    public ResultModel<Void> revokeRolesFromPrincipal(RevokeRolesFromPrincipalRequest request) {
        return toRoles(request, request.getRoleNames(), "principal:" + request.getPrincipal().getPrincipalArn(), false);
    }

    @Override
    public ResultModel<Void> grantRoleToPrincipals(GrantRoleToPrincipalsRequest request) {
        return toRole(request, "principal:", arns(request.getPrincipals()), true, false);
    }

    @Override
    public ResultModel<Void> revokeRoleFromPrincipals(RevokeRoleFromPrincipalsRequest request) {
        return toRole(request, "principal:", arns(request.getPrincipals()), false, false);
    }

    @Override
    public ResultModel<Void> updateRolePrincipals(UpdateRolePrincipalsRequest request) {
        return toRole(request, "principal:", arns(request.getPrincipals()), true, true);
    }
}
