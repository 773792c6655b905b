/*
 * Extends a table request with a list of column names, shared by the column mask and column filter
 * setters; the list is stored as the caller passed it.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request;

import java.util.List;

/**
 * The columns a principal's mask or filter names.
 */
public class ColumnsRequest<T extends ColumnsRequest<T>> extends TableRequest<T> {
    private List<String> columns;

    public List<String> getColumns() {
        return columns;
    }

    public T setColumns(List<String> columns) {
        this.columns = columns;
        return self();
    }
}
