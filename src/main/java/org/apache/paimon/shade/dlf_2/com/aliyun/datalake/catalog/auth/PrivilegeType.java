/*
 * Fourteen operation-level privileges covering catalog, database, table and function actions, kept
 * apart from the auth ResourceType levels.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.catalog.auth;

/**
 * The privileges a catalog operation needs, as named in DlfPrivilegedException.
 */
public enum PrivilegeType {
    CREATE_CATALOG,
    DROP_CATALOG,
    CREATE_DATABASE,
    DROP_DATABASE,
    ALTER_DATABASE,
    DESCRIBE_DATABASE,
    LIST_TABLES,
    CREATE_TABLE,
    DROP_TABLE,
    ALTER_TABLE,
    DESCRIBE_TABLE,
    SELECT,
    INSERT,
    CREATE_FUNCTION
}
