/*
 * Fixed bucket sink that takes SinkRecord input and builds its write operator through the
 * VvrCdcFixedBucketWriteOperator factory. It passes the table, the writer provider and the commit
 * user through unchanged.
 */
package org.apache.paimon.flink.sink.cdc;

import org.apache.flink.streaming.api.operators.OneInputStreamOperatorFactory;
import org.apache.flink.table.data.SinkRecord;
import org.apache.paimon.flink.sink.Committable;
import org.apache.paimon.flink.sink.FlinkWriteSink;
import org.apache.paimon.flink.sink.StoreSinkWrite;
import org.apache.paimon.table.FileStoreTable;

/** {@link FlinkWriteSink} for fixed bucket tables which receives {@link SinkRecord}s for VVR. */
public class VvrCdcFixedBucketSink extends FlinkWriteSink<SinkRecord> {

    private static final long serialVersionUID = 1L;

    public VvrCdcFixedBucketSink(FileStoreTable table) {
        super(table, null);
    }

    @Override
    protected OneInputStreamOperatorFactory<SinkRecord, Committable> createWriteOperatorFactory(
            StoreSinkWrite.Provider writeProvider, String commitUser) {
        // Only the write operator is customized here; everything else in the sink comes from
        // FlinkWriteSink.
        return new VvrCdcFixedBucketWriteOperator.Factory(table, writeProvider, commitUser);
    }
}
