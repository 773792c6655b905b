// Stand-in for the stream engine's ColumnSpec (the engine is served by no registry): a column's
// name and Flink data type.
package org.apache.flink.table.data;

import java.io.Serializable;

import org.apache.flink.table.types.DataType;

public class ColumnSpec implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final DataType dataType;

    public ColumnSpec(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }
}
