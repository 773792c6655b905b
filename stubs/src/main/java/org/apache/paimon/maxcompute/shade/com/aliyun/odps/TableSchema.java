/* Stand-in for the MaxCompute SDK's TableSchema: data columns and partition columns, in order. */
package org.apache.paimon.maxcompute.shade.com.aliyun.odps;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Columns of a table; equal schemas have equal columns in the same order. */
public class TableSchema {

    final List<Column> columns = new ArrayList<>();
    final List<Column> partitionColumns = new ArrayList<>();

    public void addColumn(Column column) {
        columns.add(column);
    }

    public void addPartitionColumn(Column column) {
        partitionColumns.add(column);
    }

    public List<Column> getColumns() {
        return new ArrayList<>(columns);
    }

    public List<Column> getPartitionColumns() {
        return new ArrayList<>(partitionColumns);
    }

    /** Whether a data column has this name. */
    public boolean containsColumn(String name) {
        return columns.stream().anyMatch(c -> c.getName().equals(name));
    }

    /** The data column of this name. */
    public Column getColumn(String name) {
        return columns.stream()
                .filter(c -> c.getName().equals(name))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No such column: " + name));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TableSchema)) {
            return false;
        }
        TableSchema that = (TableSchema) o;
        return columns.equals(that.columns) && partitionColumns.equals(that.partitionColumns);
    }

    @Override
    public int hashCode() {
        return Objects.hash(columns, partitionColumns);
    }

    @Override
    public String toString() {
        return columns + " PARTITIONED BY " + partitionColumns;
    }
}
