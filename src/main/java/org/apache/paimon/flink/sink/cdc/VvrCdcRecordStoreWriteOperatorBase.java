/*
 * Common base for operators that write SinkRecords into a Paimon table. It turns off the log
 * system and converts a SinkRecord into a Paimon GenericRow: the record's values are wrapped as
 * Flink row data, exposed as a Paimon InternalRow, and copied field by field using getters built
 * from the target row type. Subclasses decide how the converted row reaches the write, and build
 * their operators through the nested Factory.
 */
package org.apache.paimon.flink.sink.cdc;

import org.apache.flink.streaming.api.operators.StreamOperatorParameters;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.SinkRecord;
import org.apache.paimon.data.GenericRow;
import org.apache.paimon.data.InternalRow;
import org.apache.paimon.flink.FlinkRowWrapper;
import org.apache.paimon.flink.sink.Committable;
import org.apache.paimon.flink.sink.StoreSinkWrite;
import org.apache.paimon.flink.sink.TableWriteOperator;
import org.apache.paimon.table.FileStoreTable;
import org.apache.paimon.types.RowType;

/** Base of the operators that write {@link SinkRecord}s into a Paimon table for VVR. */
public abstract class VvrCdcRecordStoreWriteOperatorBase<T> extends TableWriteOperator<T> {

    private static final long serialVersionUID = 1L;

    protected VvrCdcRecordStoreWriteOperatorBase(
            StreamOperatorParameters<Committable> parameters,
            FileStoreTable table,
            StoreSinkWrite.Provider storeSinkWriteProvider,
            String initialCommitUser) {
        super(parameters, table, storeSinkWriteProvider, initialCommitUser);
    }

    @Override
    protected boolean containLogSystem() {
        // Always false, so these operators write only to the table store.
        return false;
    }

    /** Converts the record to a row of the table. */
    protected GenericRow toGenericRow(SinkRecord record) {
        // Uses the table's current row type, so the record must supply at least that many fields,
        // in the table's order.
        return toGenericRow(record, table.rowType());
    }

    /**
     * Converts the record's kind and its Flink internal values to Paimon's internal types of the
     * given row type, field by field in order.
     */
    public static GenericRow toGenericRow(SinkRecord record, RowType rowType) {
        InternalRow flinkRow =
                new FlinkRowWrapper(GenericRowData.ofKind(record.getRowKind(), record.getFields()));
        GenericRow row = new GenericRow(flinkRow.getRowKind(), rowType.getFieldCount());
        // Example: with row type (id INT, name STRING) and a record of fields [1, "a"], fields 0
        // and 1 are read with an INT and a STRING getter. A null field stays null through
        // getFieldOrNull; fields past the row type's count are ignored.
        for (int i = 0; i < rowType.getFieldCount(); i++) {
            // A new getter is built for each field of each record.
            InternalRow.FieldGetter getter = InternalRow.createFieldGetter(rowType.getTypeAt(i), i);
            row.setField(i, getter.getFieldOrNull(flinkRow));
        }
        return row;
    }

    /** Factory of the {@link SinkRecord} write operators. */
    public abstract static class Factory<T> extends TableWriteOperator.Factory<T> {

        private static final long serialVersionUID = 1L;

        protected Factory(
                FileStoreTable table,
                StoreSinkWrite.Provider storeSinkWriteProvider,
                String initialCommitUser) {
            super(table, storeSinkWriteProvider, initialCommitUser);
        }
    }
}
