/*
 * Holds one FieldWriter per top-level field, built once by a FieldWriterFactory, plus each field's
 * nullability. vectorize appends a row at the batch's next slot. For nullable fields it marks
 * nulls itself; otherwise it calls the writer. Field i is written to batch.cols[i], so dataFields
 * must follow the schema's column order.
 */
package org.apache.paimon.format.orc.writer;

import java.util.List;

import org.apache.paimon.data.InternalRow;
import org.apache.paimon.shade.org.apache.hadoop.hive.ql.exec.vector.ColumnVector;
import org.apache.paimon.shade.org.apache.hadoop.hive.ql.exec.vector.VectorizedRowBatch;
import org.apache.paimon.shade.org.apache.orc.TypeDescription;
import org.apache.paimon.types.DataField;

/** A {@link Vectorizer} of {@link InternalRow}: one {@link FieldWriter} per field. */
public class RowDataVectorizer extends Vectorizer<InternalRow> {

    private final FieldWriter[] fieldWriters;
    private final boolean[] isNullable;

    public RowDataVectorizer(
            TypeDescription schema, List<DataField> dataFields, boolean legacyTimestampLtzType) {
        super(schema);
        FieldWriterFactory factory = new FieldWriterFactory(legacyTimestampLtzType);
        this.fieldWriters = new FieldWriter[dataFields.size()];
        this.isNullable = new boolean[dataFields.size()];
        for (int i = 0; i < fieldWriters.length; i++) {
            // The factory throws here for an unsupported type such as VARIANT, so a bad schema
            // fails at construction.
            fieldWriters[i] = dataFields.get(i).type().accept(factory);
            // Nullability is cached so that NOT NULL fields skip the isNullAt check on every row.
            isNullable[i] = dataFields.get(i).type().isNullable();
        }
    }

    /** Adds the row to the batch and returns the bytes its fields added. */
    @Override
    public long vectorize(InternalRow row, VectorizedRowBatch batch) {
        // The post-increment reserves the slot. There is no capacity check here: OrcBulkWriter
        // flushes as soon as size reaches the batch maximum.
        int rowId = batch.size++;
        long size = 0;
        for (int i = 0; i < fieldWriters.length; i++) {
            ColumnVector column = batch.cols[i];
            // For non-nullable fields the writer is called directly, without looking at isNullAt.
            if (isNullable[i] && row.isNullAt(i)) {
                column.noNulls = false;
                column.isNull[rowId] = true;
            } else {
                size += fieldWriters[i].write(rowId, column, row, i);
            }
        }
        return size;
    }
}
