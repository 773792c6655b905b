/*
 * Base for row filter, column filter and column mask requests: it names one principal and one
 * table by database and table name, with the catalog coming from AuthRequest. ColumnsRequest adds
 * column lists on top, and get and delete requests use it unchanged.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request;

import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.Principal;

/**
 * A principal's filter or mask on a table.
 */
public class TableRequest<T extends TableRequest<T>> extends AuthRequest<T> {
    private Principal principal;
    private String databaseName;
    private String tableName;

    public Principal getPrincipal() {
        return principal;
    }

    public T setPrincipal(Principal principal) {
        this.principal = principal;
        return self();
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public T setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
        return self();
    }

    public String getTableName() {
        return tableName;
    }

    public T setTableName(String tableName) {
        this.tableName = tableName;
        return self();
    }
}
