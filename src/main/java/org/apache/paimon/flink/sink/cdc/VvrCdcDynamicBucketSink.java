/*
 * Sink for dynamic bucket tables that takes SinkRecord input and fills the two hooks the base
 * class declares. The first is an extractor that reads keys and buckets from a SinkRecord under
 * the given schema. The second is a factory for the operator that writes each record together with
 * the bucket already paired with it.
 */
package org.apache.paimon.flink.sink.cdc;

import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.streaming.api.operators.OneInputStreamOperatorFactory;
import org.apache.flink.table.data.SinkRecord;
import org.apache.paimon.flink.sink.Committable;
import org.apache.paimon.flink.sink.StoreSinkWrite;
import org.apache.paimon.flink.sink.VvrSinkRecordKeyAndBucketExtractor;
import org.apache.paimon.schema.TableSchema;
import org.apache.paimon.table.FileStoreTable;
import org.apache.paimon.table.sink.KeyAndBucketExtractor;

/** Sink for dynamic hash bucket tables for VVR. */
public class VvrCdcDynamicBucketSink extends CdcDynamicBucketSinkBase<SinkRecord> {

    public VvrCdcDynamicBucketSink(FileStoreTable table) {
        super(table);
    }

    @Override
    protected KeyAndBucketExtractor<SinkRecord> createExtractor(TableSchema schema) {
        return new VvrSinkRecordKeyAndBucketExtractor(schema);
    }

    @Override
    protected OneInputStreamOperatorFactory<Tuple2<SinkRecord, Integer>, Committable>
            createWriteOperatorFactory(
                    StoreSinkWrite.Provider writeProvider, String commitUser) {
        // The operator built here writes each record into the bucket carried in the tuple.
        return new VvrCdcDynamicBucketWriteOperator.Factory(table, writeProvider, commitUser);
    }
}
