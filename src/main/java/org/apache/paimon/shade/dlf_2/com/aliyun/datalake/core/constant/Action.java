/*
 * Each constant's name() is the action text DataLakeAPIException passes to ErrorUtil, so renaming
 * one changes error messages.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.constant;

/**
 * Metadata actions, named in errors.
 */
public enum Action {
    DELETE_CATALOG,
    CREATE_DATABASE,
    DROP_DATABASE,
    ALTER_DATABASE,
    GET_DATABASE,
    CREATE_TABLE,
    DROP_TABLE,
    ALTER_TABLE,
    GET_TABLE,
    GET_TABLES,
    CREATE_FUNCTION
}
