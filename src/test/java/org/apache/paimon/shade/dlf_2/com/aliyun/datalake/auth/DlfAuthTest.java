/*
 * Exercises DlfAuth and DlfPermChecker against a metastore prepared once with table t1 in auth_db.
 * Permissions are granted through DlfAuth and then checked either with checkPermission, through
 * allowed, or with the checker's assert methods, which throw when a privilege is missing. The on,
 * onT1 and analyst helpers fill the common fields of the request builders. The checker test grants
 * in catalog c1 and the other tests in c2. The last test drives DlfAuth.call with hand-made
 * results to check which error codes are retried and how failures are reported.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.AccessType.ALL;
import static org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.AccessType.ALTER;
import static org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.AccessType.CREATETABLE;
import static org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.AccessType.DESCRIBE;
import static org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.AccessType.DROP;
import static org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.AccessType.SELECT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.MetastoreTables;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.impl.ErrorUtil;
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
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.resource.DatabaseResource;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.resource.MetaResource;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.resource.PrivilegeResource;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.resource.TableResource;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.result.TokenListPermissionsResult;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.catalog.auth.DlfPermChecker;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.catalog.auth.DlfPrivilegedException;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.DlfAuthContext;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.api.DataLakeAPIException;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.constant.DlfAuthConstant;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.model.ResultModel;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DlfAuthTest {
    private static final String DB = "auth_db";
    @TempDir
    static Path dir;

    @BeforeAll
    static void createTable() throws Exception {
        // Runs once before all tests. Checks on t1 need it to exist, while table nope is
        // deliberately never created.
        MetastoreTables.create(new HiveConf(), DB, dir);
    }

    /**
     * The checker acts as the mapped user named here. Tests take fresh copies and change single
     * keys to turn checking or mapping off, or to blank the name.
     */
    private static Properties props() {
        Properties props = new Properties();
        props.setProperty("dlf.catalog.region", "cn-hangzhou");
        props.setProperty("dlf.catalog.accessKeyId", "ak");
        props.setProperty("dlf.catalog.accessKeySecret", "sk");
        props.setProperty("dlf.user.mappedRamUser.enable", "true");
        props.setProperty("dlf.user.mappedRamUser.name", "eve");
        return props;
    }

    /**
     * Principal for a mapped user in the fixed region; the checker's messages render it as
     * region@user@name.
     */
    private static Principal user(String name) {
        return MappedRamUserPrincipal.builder().region("cn-hangzhou").userName(name).build();
    }

    /**
     * Privilege with the given access on one table of auth_db.
     */
    private static PrivilegeResource table(String name, AccessType access) {
        return new PrivilegeResource().setAccess(access.name()).setMetaResource(new MetaResource().setResourceType("TABLE")
                .setTableResource(new TableResource().setDatabaseName(DB).setTableName(name)));
    }

    private static PrivilegeResource database(AccessType access) {
        return new PrivilegeResource().setAccess(access.name()).setMetaResource(new MetaResource()
                .setResourceType("DATABASE").setDatabaseResource(new DatabaseResource().setDatabaseName(DB)));
    }

    /**
     * True when the service reports success for this principal and the single resource.
     */
    private static boolean allowed(AuthClient auth, Principal principal, PrivilegeResource resource) {
        return auth.checkPermission(on(new CheckPermissionsRequest(), principal, resource)).getSuccess();
    }

    /**
     * Works for any request whose setters return the request type itself, so the result can be
     * passed straight to a DlfAuth method.
     */
    private static <T extends PermissionsRequest<T>> T on(T request, Principal principal, PrivilegeResource... resources) {
        return request.setCatalogId("c2").setPrincipal(principal).setPrivilegeResources(asList(resources));
    }

    /**
     * Table-scoped request on t1 for user bob; it sets no catalog id.
     */
    private static <T extends TableRequest<T>> T onT1(T request) {
        return request.setPrincipal(user("bob")).setDatabaseName(DB).setTableName("t1");
    }

    private static <T extends RoleRequest<T>> T analyst(T request) {
        return request.setCatalogId("c2").setRoleName("analyst");
    }

    @Test
    void permCheckerPassesGrantsRefusesTheRestAndCallsNothingWhenOff() throws Exception {
        // Grants the mapped user, in catalog c1, SELECT on t1 and CREATETABLE on the database.
        new DlfAuth(props(), "").grantPermissions(new GrantPermissionsRequest().setCatalogId("c1").setPrincipal(user("eve"))
                .setPrivilegeResources(asList(table("t1", SELECT), database(CREATETABLE))));
        DlfPermChecker checker = new DlfPermChecker(props());
        // SELECT alone satisfies assertCanSelectOrInsert, while INSERT alone is refused and the
        // message gives the user, privilege, table and reason.
        checker.assertCanSelectOrInsert("c1", DB, "t1");
        checker.assertCanCreateTable("c1", DB);
        assertTrue(assertThrows(DlfPrivilegedException.class, () -> checker.assertCanInsert("c1", DB, "t1")).getMessage()
                .startsWith("User cn-hangzhou@user@eve doesn't have privilege INSERT on TABLE t1, because NoPermission: "));
        // A missing table surfaces as a DataLakeAPIException with NoSuchObject rather than as a
        // privilege error.
        assertTrue(assertThrows(DataLakeAPIException.class, () -> checker.assertCanDropTable("c1", DB, "nope")).getMessage()
                .startsWith("Action: DROP_TABLE ErrorCode: NoSuchObject"));
        // Creating a catalog is refused without a grant; dropping a user is not supported at all.
        assertThrows(DlfPrivilegedException.class, checker::assertCanCreateCatalog);
        assertThrows(UnsupportedOperationException.class, checker::assertCanDropUser);

        // A serialized and deserialized copy still checks against the service: SELECT passes and
        // ALTER is refused.
        DlfPermChecker copy = SerializationUtils.roundtrip(checker);
        copy.assertCanSelect("c1", DB, "t1");
        assertThrows(DlfPrivilegedException.class, () -> copy.assertCanAlterTable("c1", DB, "t1"));

        // With clientCheck no, every check passes, even with an unloadable auth impl class and a
        // missing table, so the checks make no call.
        Properties off = props();
        off.setProperty("dlf.auth.api.impl", "no.such.AuthApi");
        off.setProperty("dlf.permission.clientCheck", "no");
        new DlfPermChecker(off).assertCanDropTable("c1", DB, "nope");
        new DlfPermChecker(off).assertCanCreateCatalog();
        // With checking on but user mapping off, assertCanGrant passes with a null second
        // argument.
        off.setProperty("dlf.permission.clientCheck", "true");
        off.setProperty("dlf.user.mappedRamUser.enable", "false");
        new DlfPermChecker(off).assertCanGrant("c1", null);
        off.setProperty("dlf.user.mappedRamUser.enable", "true");
        // A blank mapped name counts as empty: the user shows as anonymous and is refused.
        off.setProperty("dlf.user.mappedRamUser.name", " ");
        assertTrue(assertThrows(DlfPrivilegedException.class, () -> new DlfPermChecker(off).assertCanListTables("c1", DB))
                .getMessage().matches("User anonymous .* because username is empty"));
        // A null access-denied reason still yields a result, with an empty code.
        assertEquals("", ErrorUtil.errorMsgToResult(ErrorUtil.accessDeniedReasonToMsg(null)).code);
    }

    @Test
    void grantsRevokesUpdatesAndListsPermissions() throws Exception {
        DlfAuth auth = new DlfAuth(props(), "");
        Principal bob = user("bob");
        PrivilegeResource select = table("t1", SELECT);
        // One batch entry names both t1 and the absent nope. It reports NoSuchObject, yet SELECT
        // on t1 is in force afterwards.
        assertEquals("NoSuchObject", auth.batchGrantPermissions(new BatchGrantPermissionsRequest().setCatalogId("c2").setEntries(
                singletonList(on(new GrantPermissionsRequest(), bob, select, table("nope", SELECT))))).get(0).getErrorCode());
        assertTrue(allowed(auth, bob, select));
        auth.grantPermissions(on(new GrantPermissionsRequest(), bob, database(DESCRIBE)));
        // maxResults 1 splits bob's two grants over two pages: SELECT first, then DESCRIBE with no
        // further page token.
        ListPermissionsRequest list = new ListPermissionsRequest().setCatalogId("c2").setPrincipal(bob).setMaxResults(1);
        TokenListPermissionsResult first = auth.listPermissions(list);
        TokenListPermissionsResult last = auth.listPermissions(list.setPageToken(first.getNextPageToken()));
        assertEquals("SELECT DESCRIBE null", first.getItems().get(0).getAccess() + " " + last.getItems().get(0).getAccess() + " " + last.getNextPageToken());

        PrivilegeResource alter = table("t1", ALTER);
        // After updatePermissions with only ALTER on t1, SELECT on t1 no longer passes and ALTER
        // does.
        auth.updatePermissions(on(new UpdatePermissionsRequest(), bob, alter));
        assertFalse(allowed(auth, bob, select));
        assertTrue(allowed(auth, bob, alter));
        auth.revokePermissions(on(new RevokePermissionsRequest(), bob, alter));
        assertFalse(allowed(auth, bob, alter));
        // Revoking the remaining DESCRIBE grant leaves nothing; a null page token restarts the
        // listing from the first page.
        auth.batchRevokePermissions(new BatchRevokePermissionsRequest().setCatalogId("c2")
                .setEntries(singletonList(on(new RevokePermissionsRequest(), bob, database(DESCRIBE)))));
        assertTrue(auth.listPermissions(list.setPageToken(null)).getItems().isEmpty());
    }

    @Test
    void masksAndFilters() throws Exception {
        DlfAuth auth = new DlfAuth(props(), "");
        // Column mask, column filter and row filter are set on t1, read back, then deleted.
        auth.setColMask(onT1(new SetColumnMaskRequest().setColumns(singletonList("id"))));
        auth.setColFilter(onT1(new SetColumnFilterRequest().setColumns(singletonList("x"))));
        auth.setRowFilter(onT1(new SetRowFilterRequest().setRowFilter("id > 1")));
        // Joins the three getters so a single string shows all three settings; after deletion the
        // lists read empty and the row filter null.
        Callable<String> filters = () -> auth.getColMask(onT1(new GetColumnMaskRequest())) + " "
                + auth.getColFilter(onT1(new GetColumnFilterRequest())) + " " + auth.getRowFilter(onT1(new GetRowFilterRequest()));
        assertEquals("[id] [x] id > 1", filters.call());
        auth.deleteColMask(onT1(new DeleteColumnMaskRequest()));
        auth.deleteColFilter(onT1(new DeleteColumnFilterRequest()));
        auth.deleteRowFilter(onT1(new DeleteRowFilterRequest()));
        assertEquals("[] [] null", filters.call());
    }

    @Test
    void rolesWithUsersAndPrincipals() throws Exception {
        DlfAuth auth = new DlfAuth(props(), "");
        // Role analyst is created, its description updated, and it is listed as the first role of
        // c2.
        auth.createRole(analyst(new CreateRoleRequest()).setDescription("reads"));
        auth.updateRole(analyst(new UpdateRoleRequest()).setDescription("reads all"));
        assertEquals("reads all", auth.getRole(analyst(new GetRoleRequest())).getDescription());
        assertEquals("analyst", auth.listRoles(new ListRolesRequest().setCatalogId("c2")).getItems().get(0).getRoleName());

        // u1 joins through grantRolesToUser, u2 and u3 through grantRoleToUsers; revoking u3 and
        // u1 leaves only u2.
        auth.grantRolesToUser(new GrantRolesToUserRequest().setCatalogId("c2").setUserName("u1").setRoleNames(singletonList("analyst")));
        auth.grantRoleToUsers(analyst(new GrantRoleToUsersRequest()).setUserNames(asList("u2", "u3")));
        auth.revokeRoleFromUsers(analyst(new RevokeRoleFromUsersRequest()).setUserNames(singletonList("u3")));
        auth.revokeRolesFromUser(new RevokeRolesFromUserRequest().setCatalogId("c2").setUserName("u1").setRoleNames(singletonList("analyst")));
        assertEquals(singletonList("u2"), auth.listRoleUsers(new ListRoleUsersRequest().setCatalogId("c2").setRoleName("analyst")).getItems());
        // updateRoleUsers replaces the member list: u4 gains the role and u2 loses it.
        auth.updateRoleUsers(analyst(new UpdateRoleUsersRequest()).setUserNames(singletonList("u4")));
        assertEquals("analyst", auth.listUserRoles(new ListUserRolesRequest().setCatalogId("c2").setUserName("u4")).getItems().get(0).getRoleName());
        assertTrue(auth.listUserRoles(new ListUserRolesRequest().setCatalogId("c2").setUserName("u2")).getItems().isEmpty());

        Principal carl = user("carl");
        // ALL on the database goes to the role itself, so any principal holding analyst may DROP
        // t1.
        auth.grantPermissions(on(new GrantPermissionsRequest(), DlfRolePrincipal.builder().region("cn-hangzhou")
                .roleName("analyst").build(), database(ALL)));
        PrivilegeResource drop = table("t1", DROP);
        // Each grant or revoke of the role for carl switches that DROP permission;
        // updateRolePrincipals grants it like grantRoleToPrincipals does.
        auth.grantRolesToPrincipal(new GrantRolesToPrincipalRequest().setCatalogId("c2").setPrincipal(carl).setRoleNames(singletonList("analyst")));
        assertTrue(allowed(auth, carl, drop));
        auth.revokeRolesFromPrincipal(new RevokeRolesFromPrincipalRequest().setCatalogId("c2").setPrincipal(carl).setRoleNames(singletonList("analyst")));
        assertFalse(allowed(auth, carl, drop));
        auth.updateRolePrincipals(analyst(new UpdateRolePrincipalsRequest()).setPrincipals(singletonList(carl)));
        assertTrue(allowed(auth, carl, drop));
        auth.revokeRoleFromPrincipals(analyst(new RevokeRoleFromPrincipalsRequest()).setPrincipals(singletonList(carl)));
        assertFalse(allowed(auth, carl, drop));
        auth.grantRoleToPrincipals(analyst(new GrantRoleToPrincipalsRequest()).setPrincipals(singletonList(carl)));
        assertTrue(allowed(auth, carl, drop));

        // After deletion getRole throws.
        auth.deleteRole(analyst(new DeleteRoleRequest()));
        assertThrows(Exception.class, () -> auth.getRole(analyst(new GetRoleRequest())));
    }

    @Test
    void retriesRetryableCodesFourCallsInAll() throws Exception {
        DlfAuth auth = new DlfAuth(props(), "");
        AtomicInteger calls = new AtomicInteger();
        DlfAuthContext context = DlfAuthContext.builder().build();
        // incrementAndGet() < 0 never holds, so every call returns a failed result.
        // InvalidSecurityToken is retried until four calls in all, then the call throws.
        assertThrows(Exception.class, () -> auth.call(c -> new ResultModel<String>(calls.incrementAndGet() < 0,
                "InvalidSecurityToken", "m", "r1", null), DlfAuthConstant.Action.GET_ROLE, context));
        assertEquals(4, calls.get());
        // After those retries the context's minimum duration reads 43200 seconds.
        assertEquals(43200L, context.getMinDurationSeconds());
        // NoSuchObject is not retried: one more call takes the count from 4 to 5, and the message
        // lists action, code, message and request id.
        Exception failed = assertThrows(Exception.class, () -> auth.call(c -> new ResultModel<String>(calls.incrementAndGet() < 0,
                "NoSuchObject", "gone", "r2", null), DlfAuthConstant.Action.GET_ROLE, context));
        assertEquals("Action: GET_ROLE ErrorCode: NoSuchObject Message: gone RequestId: r2", failed.getMessage());
        assertEquals(5, calls.get());
    }
}
