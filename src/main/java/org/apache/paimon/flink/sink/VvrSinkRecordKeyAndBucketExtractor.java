/*
 * Computes the partition, bucket and primary keys of a SinkRecord by converting it to a Paimon row
 * and delegating to a FixedBucketRowKeyExtractor over the same table schema. setRecord must be
 * called before the getters, which all read the last record set.
 */
package org.apache.paimon.flink.sink;

import org.apache.flink.table.data.SinkRecord;
import org.apache.paimon.data.BinaryRow;
import org.apache.paimon.flink.sink.cdc.VvrCdcRecordStoreWriteOperatorBase;
import org.apache.paimon.schema.TableSchema;
import org.apache.paimon.table.sink.FixedBucketRowKeyExtractor;
import org.apache.paimon.table.sink.KeyAndBucketExtractor;
import org.apache.paimon.types.RowType;

/** {@link KeyAndBucketExtractor} for {@link SinkRecord}, over the record's row of the table. */
public class VvrSinkRecordKeyAndBucketExtractor implements KeyAndBucketExtractor<SinkRecord> {

    /**
     * The schema's logical row type, which drives the per-field conversion; it must match the
     * record's field order.
     */
    private final RowType rowType;
    private final FixedBucketRowKeyExtractor wrapped;

    public VvrSinkRecordKeyAndBucketExtractor(TableSchema schema) {
        this.rowType = schema.logicalRowType();
        this.wrapped = new FixedBucketRowKeyExtractor(schema);
    }

    @Override
    public void setRecord(SinkRecord record) {
        // Converts the record with the same routine the write operators use, so keys and buckets
        // come from the same values that get written.
        wrapped.setRecord(VvrCdcRecordStoreWriteOperatorBase.toGenericRow(record, rowType));
    }

    @Override
    public BinaryRow partition() {
        return wrapped.partition();
    }

    @Override
    public int bucket() {
        return wrapped.bucket();
    }

    @Override
    public BinaryRow trimmedPrimaryKey() {
        return wrapped.trimmedPrimaryKey();
    }

    @Override
    public BinaryRow logPrimaryKey() {
        return wrapped.logPrimaryKey();
    }
}
