// Stand-in for the stream engine's SinkRecord (the engine is served by no registry): one change of
// a row, its kind and its field values in Flink's internal data structures (StringData,
// DecimalData, TimestampData, Integer, Long ...), in the order of the table's columns.
package org.apache.flink.table.data;

import java.io.Serializable;

import org.apache.flink.types.RowKind;

public class SinkRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private final RowKind rowKind;
    private final Object[] fields;

    public SinkRecord(RowKind rowKind, Object... fields) {
        this.rowKind = rowKind;
        this.fields = fields;
    }

    public RowKind getRowKind() {
        return rowKind;
    }

    public Object[] getFields() {
        return fields;
    }
}
