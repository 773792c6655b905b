/*
 * Used as a MetaResource's database part; its single setter returns this, so it can be built
 * inline.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.resource;

/**
 * A database of the request's catalog.
 */
public class DatabaseResource {
    private String databaseName;

    public String getDatabaseName() {
        return databaseName;
    }

    public DatabaseResource setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
        return this;
    }
}
