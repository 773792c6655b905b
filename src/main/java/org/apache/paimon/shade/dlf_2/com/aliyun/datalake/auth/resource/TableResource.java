/*
 * Names a table by database and table name, the same pair TableRequest uses; a MetaResource of
 * type TABLE carries it, and both setters chain.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.resource;

/**
 * A table of the request's catalog.
 */
public class TableResource {
    private String databaseName;
    private String tableName;

    public String getDatabaseName() {
        return databaseName;
    }

    public TableResource setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
        return this;
    }

    public String getTableName() {
        return tableName;
    }

    public TableResource setTableName(String tableName) {
        this.tableName = tableName;
        return this;
    }
}
