/*
 * Carries the predicate as one uninterpreted string; nothing here parses or checks it.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request;

/**
 * The row filter: a predicate on the table's columns.
 */
public class SetRowFilterRequest extends TableRequest<SetRowFilterRequest> {
    private String rowFilter;

    public String getRowFilter() {
        return rowFilter;
    }

    public SetRowFilterRequest setRowFilter(String rowFilter) {
        this.rowFilter = rowFilter;
        return self();
    }
}
