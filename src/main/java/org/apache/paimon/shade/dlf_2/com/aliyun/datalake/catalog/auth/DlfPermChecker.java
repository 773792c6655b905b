/*
 * Guards catalog, database, table and function operations by asking a remote auth client whether a
 * mapped principal holds a given privilege, and throwing when it does not. Every public check
 * first returns at once unless both client checks and user mapping are on. It then rejects a blank
 * principal, builds one or more PrivilegeResource entries (an access type plus a catalog, database
 * or table resource), and sends them in a CheckPermissionsRequest that also carries the exec user,
 * principal and catalog id. A failed result goes through preProcessCheckPermissionsResult, which
 * may raise a DataLakeAPIException; otherwise a DlfPrivilegedException is thrown. All
 * config-derived fields are set once in the constructor and only read afterwards. Catalog
 * creation, user management, grant and revoke are never sent to the service and fail whenever the
 * gate is open.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.catalog.auth;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.AccessType;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.AuthClient;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.DlfAuth;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.Principal;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.ResourceType;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.impl.ErrorUtil;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.CheckPermissionsRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.resource.CatalogResource;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.resource.DatabaseResource;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.resource.MetaResource;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.resource.PrivilegeResource;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.resource.TableResource;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.result.CheckPermissionsResult;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.catalog.utils.ConfigUtils;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.DlfResourceType;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.api.DataLakeAPIException;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.constant.Action;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.model.ResultModel;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.util.PropertiesUtil;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.credential.EcsStsCredentialsProvider;

/**
 * Serialized form keeps the config and the resolved user names. After deserialization, each check
 * builds a new auth client from dlfProperties.
 */
@SuppressWarnings("NonSerializableFieldInSerializableClass")
public class DlfPermChecker implements Serializable {
    /**
     * Fixed so that serialized checkers stay readable across rebuilds of this class; changing it
     * makes previously serialized forms fail to deserialize.
     */
    private static final long serialVersionUID = -8764905067845986578L;
    /**
     * Sent as the exec user on every permission request; read from the config once and never
     * reassigned.
     */
    private String transparentUser;
    // by default disable user mapping
    private boolean mappedRamUserEnable = false;
    /**
     * Principal ARN sent with every request. It is only assigned when mapping is enabled and stays
     * null otherwise, which is not a problem because every check returns early in that case.
     */
    private String mappedRamUser;
    /**
     * Transient, so it is null after deserialization; getOrCreateDlfAuth falls back to a new
     * client when this is null.
     */
    private transient AuthClient dlfAuth;
    /**
     * Holds the caller's own Properties instance rather than a copy, so a client can be rebuilt
     * from it after deserialization.
     */
    private Properties dlfProperties;

    /**
     * When false, every assert method returns at once without validating the principal or
     * contacting the service.
     */
    private boolean clientCheckEnabled;

    /**
     * Resolves every setting from the config up front, so later checks read only fields and never
     * the config directly, except when a client has to be rebuilt.
     */
    public DlfPermChecker(Properties config) {
        this.mappedRamUserEnable = ConfigUtils.mappedRamUserEnable(config);
        if (mappedRamUserEnable) {
            // The ARN is looked up only when mapping is enabled; the checks never read it when
            // mapping is disabled.
            this.mappedRamUser = ConfigUtils.getMappedRamUserPrincipalArn(config);
        }
        this.transparentUser = ConfigUtils.getAuthUserName(config);
        this.dlfProperties = config;
        // An eager client for this instance; only a deserialized copy, where this transient field
        // is null, needs the fallback.
        this.dlfAuth = new DlfAuth(config, "");

        // Boolean.parseBoolean yields true only for "true" in any letter case, so a value such as
        // "yes" or "1" turns client checks off; "true" is passed as the default for a missing key.
        this.clientCheckEnabled = Boolean.parseBoolean(PropertiesUtil
                .getProperty(config, "dlf.permission.clientCheck", "true"));
    }

    public void assertCanCreateCatalog() {
        // The same two-flag gate opens every public check: with either client checks or user
        // mapping off, the call succeeds without any validation.
        if (!clientCheckEnabled || !mappedRamUserEnable) {
            return;
        }

        // A blank principal fails here first, reported as "anonymous".
        checkUserName(mappedRamUser, DlfResourceType.CATALOG, "", PrivilegeType.CREATE_CATALOG);
        // Once the gate is open this method never succeeds and sends no request: any non-blank
        // principal gets this NoPermission error naming the provider class, with an empty
        // identifier because no catalog id is passed in.
        throw new DlfPrivilegedException(
                mappedRamUser, DlfResourceType.CATALOG, "",
                "NoPermission. Create catalog is unsupported with credentials provider: "
                        + EcsStsCredentialsProvider.class.getCanonicalName(),
                PrivilegeType.CREATE_CATALOG
        );
    }

    public void assertCanDropCatalog(String catalogId) {
        if (!clientCheckEnabled || !mappedRamUserEnable) {
            return;
        }

        // Catalog-level checks use the catalog id as the error identifier.
        checkUserName(mappedRamUser, DlfResourceType.CATALOG, catalogId, PrivilegeType.DROP_CATALOG);
        // Dropping a catalog is checked as DROP access on the catalog itself, so the same id
        // appears both in the resource and on the request.
        PrivilegeResource privilegeResource = new PrivilegeResource()
                .setAccess(AccessType.DROP.name())
                .setMetaResource(new MetaResource()
                        .setResourceType(ResourceType.CATALOG.name())
                        .setCatalogResource(
                                new CatalogResource()
                                        .setCatalogId(catalogId)
                        )
                );

        CheckPermissionsRequest request = new CheckPermissionsRequest()
                .setExecUser(transparentUser)
                .setPrincipal(new Principal().setPrincipalArn(mappedRamUser))
                .setCatalogId(catalogId)
                .setPrivilegeResources(Collections.singletonList(privilegeResource));

        // A failed result first goes through preProcessCheckPermissionsResult with DELETE_CATALOG.
        // That call throws a DataLakeAPIException for not-found or invalid-operation codes, so
        // only the remaining denials reach the DlfPrivilegedException below.
        CheckPermissionsResult result = getOrCreateDlfAuth().checkPermission(request);
        if (!result.getSuccess()) {
            preProcessCheckPermissionsResult(result, Action.DELETE_CATALOG);
            throw new DlfPrivilegedException(mappedRamUser, DlfResourceType.CATALOG, catalogId, result.getReason(), PrivilegeType.DROP_CATALOG);
        }
    }

    /**
     * assert user can select from or insert into table
     */
    public void assertCanSelectOrInsert(String catalogId, String databaseName, String tableName) {
        if (!clientCheckEnabled || !mappedRamUserEnable) {
            return;
        }

        // Checking the name up front, with both privileges listed, means the nested calls' own
        // name checks cannot fail for this reason.
        checkUserName(mappedRamUser, DlfResourceType.TABLE, tableName, PrivilegeType.SELECT, PrivilegeType.INSERT);
        // Keeps the select denial so that its reason survives into the combined error.
        DlfPrivilegedException exception;
        try {
            // Either privilege is enough. A successful select returns immediately, so insert is
            // only asked after a select denial, and in that case two requests go out.
            assertCanSelect(catalogId, databaseName, tableName);
            return;
        } catch (DlfPrivilegedException e) {
            exception = e;
        }
        try {
            assertCanInsert(catalogId, databaseName, tableName);
        } catch (DlfPrivilegedException e1) {
            // The combined error takes user, resource type and identifier from the insert failure
            // but the reason from the select failure, and lists both SELECT and INSERT.
            throw new DlfPrivilegedException(e1.getUser(), e1.getResourceType(),
                    e1.getIdentifier(), exception.getReason(),
                    PrivilegeType.SELECT, PrivilegeType.INSERT);
        }
    }

    /**
     * assert user can select from table
     */
    public void assertCanSelect(String catalogId, String databaseName, String tableName) {
        if (!clientCheckEnabled || !mappedRamUserEnable) {
            return;
        }

        checkUserName(mappedRamUser, DlfResourceType.TABLE, tableName, PrivilegeType.SELECT);

        // SELECT access on a table resource addressed by database and table name; the catalog is
        // given only on the request.
        PrivilegeResource privilegeResource = new PrivilegeResource()
                .setAccess(AccessType.SELECT.name())
                .setMetaResource(new MetaResource()
                        .setResourceType(ResourceType.TABLE.name())
                        .setTableResource(
                                new TableResource()
                                        .setDatabaseName(databaseName)
                                        .setTableName(tableName)
                        )
                );

        CheckPermissionsRequest request = new CheckPermissionsRequest()
                .setExecUser(transparentUser)
                .setPrincipal(new Principal().setPrincipalArn(mappedRamUser))
                .setCatalogId(catalogId)
                .setPrivilegeResources(Collections.singletonList(privilegeResource));

        CheckPermissionsResult result = getOrCreateDlfAuth().checkPermission(request);
        if (!result.getSuccess()) {
            // GET_TABLE is the action attached if the failure turns out to be a not-found or
            // invalid-operation error.
            preProcessCheckPermissionsResult(result, Action.GET_TABLE);
            throw new DlfPrivilegedException(mappedRamUser, DlfResourceType.TABLE, tableName, result.getReason(), PrivilegeType.SELECT);
        }
    }

    /**
     * assert user can insert into table
     */
    public void assertCanInsert(String catalogId, String databaseName, String tableName) {
        if (!clientCheckEnabled || !mappedRamUserEnable) {
            return;
        }

        checkUserName(mappedRamUser, DlfResourceType.TABLE, tableName, PrivilegeType.INSERT);
        // Insert is checked as UPDATE access on the table, not as a separate insert access type.
        PrivilegeResource privilegeResource = new PrivilegeResource()
                .setAccess(AccessType.UPDATE.name())
                .setMetaResource(new MetaResource()
                        .setResourceType(ResourceType.TABLE.name())
                        .setTableResource(
                                new TableResource()
                                        .setDatabaseName(databaseName)
                                        .setTableName(tableName)
                        )
                );

        CheckPermissionsRequest request = new CheckPermissionsRequest()
                .setExecUser(transparentUser)
                .setPrincipal(new Principal().setPrincipalArn(mappedRamUser))
                .setCatalogId(catalogId)
                .setPrivilegeResources(Collections.singletonList(privilegeResource));

        CheckPermissionsResult result = getOrCreateDlfAuth().checkPermission(request);
        if (!result.getSuccess()) {
            // The action passed is GET_TABLE, the same one the select check uses.
            preProcessCheckPermissionsResult(result, Action.GET_TABLE);
            throw new DlfPrivilegedException(mappedRamUser, DlfResourceType.TABLE, tableName, result.getReason(), PrivilegeType.INSERT);
        }
    }

    /**
     * assert user can describe table
     */
    public void assertCanDescribeTable(String catalogId, String databaseName, String tableName) {
        if (!clientCheckEnabled || !mappedRamUserEnable) {
            return;
        }

        checkUserName(mappedRamUser, DlfResourceType.TABLE, tableName, PrivilegeType.DESCRIBE_TABLE);

        // Describing a table is checked as DESCRIBE access on the table resource.
        PrivilegeResource privilegeResource = new PrivilegeResource()
                .setAccess(AccessType.DESCRIBE.name())
                .setMetaResource(new MetaResource()
                        .setResourceType(ResourceType.TABLE.name())
                        .setTableResource(
                                new TableResource()
                                        .setDatabaseName(databaseName)
                                        .setTableName(tableName)
                        )
                );

        CheckPermissionsRequest request = new CheckPermissionsRequest()
                .setExecUser(transparentUser)
                .setPrincipal(new Principal().setPrincipalArn(mappedRamUser))
                .setCatalogId(catalogId)
                .setPrivilegeResources(Collections.singletonList(privilegeResource));

        CheckPermissionsResult result = getOrCreateDlfAuth().checkPermission(request);
        if (!result.getSuccess()) {
            preProcessCheckPermissionsResult(result, Action.GET_TABLE);
            throw new DlfPrivilegedException(mappedRamUser, DlfResourceType.TABLE, tableName, result.getReason(), PrivilegeType.DESCRIBE_TABLE);
        }
    }

    /**
     * assert user can describe tables
     */
    public void assertCanDescribeTables(String catalogId, String databaseName, List<String> tableNames) {
        if (!clientCheckEnabled || !mappedRamUserEnable) {
            return;
        }

        // All tables go into one request, so a single round trip covers the whole list. A denial
        // rejects the whole call, and the error's identifier is the list rather than one table.
        List<PrivilegeResource> privilegeResources = new ArrayList<>();
        for (String tableName : tableNames) {
            // The name check runs once per table with that table as identifier. With an empty list
            // it never runs, and the request goes out with no resources.
            checkUserName(mappedRamUser, DlfResourceType.TABLE, tableName, PrivilegeType.DESCRIBE_TABLE);

            PrivilegeResource privilegeResource = new PrivilegeResource()
                    .setAccess(AccessType.DESCRIBE.name())
                    .setMetaResource(new MetaResource()
                            .setResourceType(ResourceType.TABLE.name())
                            .setTableResource(
                                    new TableResource()
                                            .setDatabaseName(databaseName)
                                            .setTableName(tableName)
                            )
                    );
            privilegeResources.add(privilegeResource);
        }

        CheckPermissionsRequest request = new CheckPermissionsRequest()
                .setExecUser(transparentUser)
                .setPrincipal(new Principal().setPrincipalArn(mappedRamUser))
                .setCatalogId(catalogId)
                .setPrivilegeResources(privilegeResources);

        CheckPermissionsResult result = getOrCreateDlfAuth().checkPermission(request);
        if (!result.getSuccess()) {
            preProcessCheckPermissionsResult(result, Action.GET_TABLES);
            // The identifier is tableNames.toString(); for example, a list of a and b becomes "[a,
            // b]".
            throw new DlfPrivilegedException(mappedRamUser, DlfResourceType.TABLE, tableNames.toString(), result.getReason(), PrivilegeType.DESCRIBE_TABLE);
        }
    }

    /**
     * assert user can alter table
     */
    public void assertCanAlterTable(String catalogId, String databaseName, String tableName) {
        if (!clientCheckEnabled || !mappedRamUserEnable) {
            return;
        }

        checkUserName(mappedRamUser, DlfResourceType.TABLE, tableName, PrivilegeType.ALTER_TABLE);
        // Altering a table is checked as ALTER access on the table resource.
        PrivilegeResource privilegeResource = new PrivilegeResource()
                .setAccess(AccessType.ALTER.name())
                .setMetaResource(new MetaResource()
                        .setResourceType(ResourceType.TABLE.name())
                        .setTableResource(
                                new TableResource()
                                        .setDatabaseName(databaseName)
                                        .setTableName(tableName)
                        )
                );

        CheckPermissionsRequest request = new CheckPermissionsRequest()
                .setExecUser(transparentUser)
                .setPrincipal(new Principal().setPrincipalArn(mappedRamUser))
                .setCatalogId(catalogId)
                .setPrivilegeResources(Collections.singletonList(privilegeResource));

        CheckPermissionsResult result = getOrCreateDlfAuth().checkPermission(request);
        if (!result.getSuccess()) {
            preProcessCheckPermissionsResult(result, Action.ALTER_TABLE);
            throw new DlfPrivilegedException(mappedRamUser, DlfResourceType.TABLE, tableName, result.getReason(), PrivilegeType.ALTER_TABLE);
        }
    }

    /**
     * assert user can drop table
     */
    public void assertCanDropTable(String catalogId, String databaseName, String tableName) {
        if (!clientCheckEnabled || !mappedRamUserEnable) {
            return;
        }

        checkUserName(mappedRamUser, DlfResourceType.TABLE, tableName, PrivilegeType.DROP_TABLE);
        // Dropping a table is checked as DROP access on the table resource.
        PrivilegeResource privilegeResource = new PrivilegeResource()
                .setAccess(AccessType.DROP.name())
                .setMetaResource(new MetaResource()
                        .setResourceType(ResourceType.TABLE.name())
                        .setTableResource(
                                new TableResource()
                                        .setDatabaseName(databaseName)
                                        .setTableName(tableName)
                        )
                );

        CheckPermissionsRequest request = new CheckPermissionsRequest()
                .setExecUser(transparentUser)
                .setPrincipal(new Principal().setPrincipalArn(mappedRamUser))
                .setCatalogId(catalogId)
                .setPrivilegeResources(Collections.singletonList(privilegeResource));

        CheckPermissionsResult result = getOrCreateDlfAuth().checkPermission(request);
        if (!result.getSuccess()) {
            preProcessCheckPermissionsResult(result, Action.DROP_TABLE);
            throw new DlfPrivilegedException(mappedRamUser, DlfResourceType.TABLE, tableName, result.getReason(), PrivilegeType.DROP_TABLE);
        }
    }

    /**
     * assert user can create table
     */
    public void assertCanCreateTable(String catalogId, String databaseName) {
        if (!clientCheckEnabled || !mappedRamUserEnable) {
            return;
        }

        // The name check tags the resource type as TABLE with the database name as identifier,
        // while a denial below is reported as DATABASE.
        checkUserName(mappedRamUser, DlfResourceType.TABLE, databaseName, PrivilegeType.CREATE_TABLE);
        // Creating a table is checked as CREATETABLE access on the database, since the table does
        // not exist as a resource to check.
        PrivilegeResource privilegeResource = new PrivilegeResource()
                .setAccess(AccessType.CREATETABLE.name())
                .setMetaResource(new MetaResource()
                        .setResourceType(ResourceType.DATABASE.name())
                        .setDatabaseResource(
                                new DatabaseResource().setDatabaseName(databaseName)
                        )
                );

        CheckPermissionsRequest request = new CheckPermissionsRequest()
                .setExecUser(transparentUser)
                .setPrincipal(new Principal().setPrincipalArn(mappedRamUser))
                .setCatalogId(catalogId)
                .setPrivilegeResources(Collections.singletonList(privilegeResource));

        CheckPermissionsResult result = getOrCreateDlfAuth().checkPermission(request);
        if (!result.getSuccess()) {
            preProcessCheckPermissionsResult(result, Action.CREATE_TABLE);
            throw new DlfPrivilegedException(mappedRamUser, DlfResourceType.DATABASE, databaseName, result.getReason(), PrivilegeType.CREATE_TABLE);
        }
    }

    /**
     * assert user can drop database
     */
    public void assertCanDropDatabase(String catalogId, String databaseName) {
        if (!clientCheckEnabled || !mappedRamUserEnable) {
            return;
        }

        checkUserName(mappedRamUser, DlfResourceType.DATABASE, databaseName, PrivilegeType.DROP_DATABASE);
        // Dropping a database is checked as DROP access on the database resource.
        PrivilegeResource privilegeResource = new PrivilegeResource()
                .setAccess(AccessType.DROP.name())
                .setMetaResource(new MetaResource()
                        .setResourceType(ResourceType.DATABASE.name())
                        .setDatabaseResource(
                                new DatabaseResource().setDatabaseName(databaseName)
                        )
                );

        CheckPermissionsRequest request = new CheckPermissionsRequest()
                .setExecUser(transparentUser)
                .setPrincipal(new Principal().setPrincipalArn(mappedRamUser))
                .setCatalogId(catalogId)
                .setPrivilegeResources(Collections.singletonList(privilegeResource));

        CheckPermissionsResult result = getOrCreateDlfAuth().checkPermission(request);
        if (!result.getSuccess()) {
            preProcessCheckPermissionsResult(result, Action.DROP_DATABASE);
            throw new DlfPrivilegedException(mappedRamUser, DlfResourceType.DATABASE, databaseName, result.getReason(), PrivilegeType.DROP_DATABASE);
        }
    }

    /**
     * assert user can alter database
     */
    public void assertCanAlterDatabase(String catalogId, String databaseName) {
        if (!clientCheckEnabled || !mappedRamUserEnable) {
            return;
        }

        checkUserName(mappedRamUser, DlfResourceType.DATABASE, databaseName, PrivilegeType.ALTER_DATABASE);
        // Altering a database is checked as ALTER access on the database resource.
        PrivilegeResource privilegeResource = new PrivilegeResource()
                .setAccess(AccessType.ALTER.name())
                .setMetaResource(new MetaResource()
                        .setResourceType(ResourceType.DATABASE.name())
                        .setDatabaseResource(
                                new DatabaseResource().setDatabaseName(databaseName)
                        )
                );

        CheckPermissionsRequest request = new CheckPermissionsRequest()
                .setExecUser(transparentUser)
                .setPrincipal(new Principal().setPrincipalArn(mappedRamUser))
                .setCatalogId(catalogId)
                .setPrivilegeResources(Collections.singletonList(privilegeResource));

        CheckPermissionsResult result = getOrCreateDlfAuth().checkPermission(request);
        if (!result.getSuccess()) {
            preProcessCheckPermissionsResult(result, Action.ALTER_DATABASE);
            throw new DlfPrivilegedException(mappedRamUser, DlfResourceType.DATABASE, databaseName, result.getReason(), PrivilegeType.ALTER_DATABASE);
        }
    }

    /**
     * assert user can describe database
     */
    public void assertCanDescribeDatabase(String catalogId, String databaseName) {
        if (!clientCheckEnabled || !mappedRamUserEnable) {
            return;
        }

        checkUserName(mappedRamUser, DlfResourceType.DATABASE, databaseName, PrivilegeType.DESCRIBE_DATABASE);
        // Describing a database is checked as DESCRIBE access; GET_DATABASE is the action used for
        // API errors.
        PrivilegeResource privilegeResource = new PrivilegeResource()
                .setAccess(AccessType.DESCRIBE.name())
                .setMetaResource(new MetaResource()
                        .setResourceType(ResourceType.DATABASE.name())
                        .setDatabaseResource(
                                new DatabaseResource().setDatabaseName(databaseName)
                        )
                );

        CheckPermissionsRequest request = new CheckPermissionsRequest()
                .setExecUser(transparentUser)
                .setPrincipal(new Principal().setPrincipalArn(mappedRamUser))
                .setCatalogId(catalogId)
                .setPrivilegeResources(Collections.singletonList(privilegeResource));

        CheckPermissionsResult result = getOrCreateDlfAuth().checkPermission(request);
        if (!result.getSuccess()) {
            preProcessCheckPermissionsResult(result, Action.GET_DATABASE);
            throw new DlfPrivilegedException(mappedRamUser, DlfResourceType.DATABASE, databaseName, result.getReason(), PrivilegeType.DESCRIBE_DATABASE);
        }
    }

    /**
     * assert user can create database
     */
    public void assertCanCreateDatabase(String catalogId) {
        if (!clientCheckEnabled || !mappedRamUserEnable) {
            return;
        }

        checkUserName(mappedRamUser, DlfResourceType.CATALOG, catalogId, PrivilegeType.CREATE_DATABASE);
        // Creating a database is checked as CREATEDATABASE access at catalog level, so the catalog
        // id serves as both the resource and the request catalog.
        PrivilegeResource privilegeResource = new PrivilegeResource()
                .setAccess(AccessType.CREATEDATABASE.name())
                .setMetaResource(new MetaResource()
                        .setResourceType(ResourceType.CATALOG.name())
                        .setCatalogResource(
                                new CatalogResource()
                                        .setCatalogId(catalogId)
                        )
                );

        CheckPermissionsRequest request = new CheckPermissionsRequest()
                .setExecUser(transparentUser)
                .setPrincipal(new Principal().setPrincipalArn(mappedRamUser))
                .setCatalogId(catalogId)
                .setPrivilegeResources(Collections.singletonList(privilegeResource));

        CheckPermissionsResult result = getOrCreateDlfAuth().checkPermission(request);
        if (!result.getSuccess()) {
            preProcessCheckPermissionsResult(result, Action.CREATE_DATABASE);
            throw new DlfPrivilegedException(mappedRamUser, DlfResourceType.CATALOG, catalogId, result.getReason(), PrivilegeType.CREATE_DATABASE);
        }
    }

    /**
     * assert user can create function
     */
    public void assertCanCreateFunction(String catalogId, String databaseName) {
        if (!clientCheckEnabled || !mappedRamUserEnable) {
            return;
        }

        checkUserName(mappedRamUser, DlfResourceType.DATABASE, databaseName, PrivilegeType.CREATE_FUNCTION);
        // Creating a function is checked as CREATEFUNCTION access on the database that will hold
        // it.
        PrivilegeResource privilegeResource = new PrivilegeResource()
                .setAccess(AccessType.CREATEFUNCTION.name())
                .setMetaResource(new MetaResource()
                        .setResourceType(ResourceType.DATABASE.name())
                        .setDatabaseResource(
                                new DatabaseResource()
                                        .setDatabaseName(databaseName)
                        )
                );

        CheckPermissionsRequest request = new CheckPermissionsRequest()
                .setExecUser(transparentUser)
                .setPrincipal(new Principal().setPrincipalArn(mappedRamUser))
                .setCatalogId(catalogId)
                .setPrivilegeResources(Collections.singletonList(privilegeResource));

        CheckPermissionsResult result = getOrCreateDlfAuth().checkPermission(request);
        if (!result.getSuccess()) {
            preProcessCheckPermissionsResult(result, Action.CREATE_FUNCTION);
            throw new DlfPrivilegedException(mappedRamUser, DlfResourceType.DATABASE, databaseName, result.getReason(), PrivilegeType.CREATE_FUNCTION);
        }
    }


    /**
     * assert user can list tables
     */
    public void assertCanListTables(String catalogId, String databaseName) {
        if (!clientCheckEnabled || !mappedRamUserEnable) {
            return;
        }

        checkUserName(mappedRamUser, DlfResourceType.DATABASE, databaseName, PrivilegeType.LIST_TABLES);
        // Listing tables is checked as LIST access on the database. GET_TABLES is the action, the
        // same one the multi-table describe check uses.
        PrivilegeResource privilegeResource = new PrivilegeResource()
                .setAccess(AccessType.LIST.name())
                .setMetaResource(new MetaResource()
                        .setResourceType(ResourceType.DATABASE.name())
                        .setDatabaseResource(
                                new DatabaseResource()
                                        .setDatabaseName(databaseName)
                        )
                );

        CheckPermissionsRequest request = new CheckPermissionsRequest()
                .setExecUser(transparentUser)
                .setPrincipal(new Principal().setPrincipalArn(mappedRamUser))
                .setCatalogId(catalogId)
                .setPrivilegeResources(Collections.singletonList(privilegeResource));

        CheckPermissionsResult result = getOrCreateDlfAuth().checkPermission(request);
        if (!result.getSuccess()) {
            preProcessCheckPermissionsResult(result, Action.GET_TABLES);
            throw new DlfPrivilegedException(mappedRamUser, DlfResourceType.DATABASE, databaseName, result.getReason(), PrivilegeType.LIST_TABLES);
        }
    }

    /**
     * assert user can create user
     */
    public void assertCanCreateUser() {
        if (!clientCheckEnabled || !mappedRamUserEnable) {
            return;
        }

        // With the gate open, user creation is always rejected here rather than checked remotely;
        // with the gate closed it succeeds silently.
        throw new UnsupportedOperationException("create_user");
    }

    /**
     * assert user can drop user
     */
    public void assertCanDropUser() {
        if (!clientCheckEnabled || !mappedRamUserEnable) {
            return;
        }

        // Like user creation, this depends only on the two flags and never contacts the service.
        throw new UnsupportedOperationException("drop_user");
    }

    /**
     * assert user can do grant
     */
    public void assertCanGrant(String dlfResource, PrivilegeType privilege) {
        if (!clientCheckEnabled || !mappedRamUserEnable) {
            return;
        }

        // Both arguments are ignored; the outcome depends only on the two flags.
        throw new UnsupportedOperationException("grant");
    }

    /**
     * assert user can do revoke
     */
    public void assertCanRevoke() {
        if (!clientCheckEnabled || !mappedRamUserEnable) {
            return;
        }

        // Rejected whenever the gate is open, without a request.
        throw new UnsupportedOperationException("revoke");
    }

    /**
     * Rejects a null, empty or whitespace-only principal (StringUtils.isBlank) before any request
     * is built. The exception names the user "anonymous" and carries every privilege passed in,
     * for example both SELECT and INSERT from the combined check.
     */
    private void checkUserName(String username, DlfResourceType resourceType, String identifier, PrivilegeType... privilege) {

        if (StringUtils.isBlank(username)) {
            throw new DlfPrivilegedException("anonymous", resourceType, identifier, "username is empty", privilege);
        }
    }

    private AuthClient getOrCreateDlfAuth() {
        // Non-null whenever the constructor ran on this instance; null only on a deserialized
        // copy.
        if (Objects.nonNull(this.dlfAuth)) {
            return this.dlfAuth;
        }
        // The new client is returned without being stored in the field, so the field stays null
        // and the next check builds another one.
        return new DlfAuth(this.dlfProperties, "");
    }

    /**
     * Separates service failures that are not permission denials from real denials, so that
     * callers can raise the right exception type.
     */
    private void preProcessCheckPermissionsResult(CheckPermissionsResult result,
                                                  Action action) {
        // The denial reason is first turned into a message and then parsed into a ResultModel,
        // whose code chooses the path below.
        String msg = ErrorUtil.accessDeniedReasonToMsg(result.getReason());
        ResultModel resultModel = ErrorUtil.errorMsgToResult(msg);
        switch (resultModel.code) {
            // "NoSuchObject" and "InvalidOperation" both throw a DataLakeAPIException tagged with
            // the caller's action, so a missing or invalid object surfaces as an API error instead
            // of a permission denial.
            case "NoSuchObject":
                throw new DataLakeAPIException(resultModel, action);
            case "InvalidOperation":
                throw new DataLakeAPIException(resultModel, action);
            // Any other code returns normally, leaving the caller to throw its
            // DlfPrivilegedException with the raw reason.
            default:
        }
    }
}
