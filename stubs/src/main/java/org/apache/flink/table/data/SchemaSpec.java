// Stand-in for the stream engine's SchemaSpec (the engine is served by no registry): a table's
// columns in order.
package org.apache.flink.table.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SchemaSpec implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<ColumnSpec> columns;

    public SchemaSpec(List<ColumnSpec> columns) {
        this.columns = columns;
    }

    public List<ColumnSpec> getColumns() {
        return columns;
    }

    public List<String> getColumnNames() {
        List<String> names = new ArrayList<>();
        for (ColumnSpec column : columns) {
            names.add(column.getName());
        }
        return names;
    }
}
