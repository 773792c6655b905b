/*
 * Writes SinkRecords into a dynamic bucket table. Each input is a tuple that pairs a record with
 * its bucket number, so the operator does no bucket assignment of its own. The base class supplies
 * the writer and the row conversion. Instances are made only through the nested Factory, which
 * passes on the table, the writer provider and the initial commit user.
 */
package org.apache.paimon.flink.sink.cdc;

import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.streaming.api.operators.StreamOperator;
import org.apache.flink.streaming.api.operators.StreamOperatorParameters;
import org.apache.flink.streaming.runtime.streamrecord.StreamRecord;
import org.apache.flink.table.data.SinkRecord;
import org.apache.paimon.flink.sink.Committable;
import org.apache.paimon.flink.sink.StoreSinkWrite;
import org.apache.paimon.table.FileStoreTable;

/** An operator to write {@link SinkRecord}s with their buckets into dynamic bucket Paimon table for VVR. */
public class VvrCdcDynamicBucketWriteOperator
        extends VvrCdcRecordStoreWriteOperatorBase<Tuple2<SinkRecord, Integer>> {

    /**
     * Private, so instances come only from Factory.createStreamOperator.
     */
    private VvrCdcDynamicBucketWriteOperator(
            StreamOperatorParameters<Committable> parameters,
            FileStoreTable table,
            StoreSinkWrite.Provider storeSinkWriteProvider,
            String initialCommitUser) {
        super(parameters, table, storeSinkWriteProvider, initialCommitUser);
    }

    @Override
    public void processElement(StreamRecord<Tuple2<SinkRecord, Integer>> streamRecord)
            throws Exception {
        SinkRecord record = streamRecord.getValue().f0;
        // The bucket arrives already chosen as the second tuple field.
        int bucket = streamRecord.getValue().f1;

        // The converted row is written with that explicit bucket rather than one derived from the
        // row.
        this.write.write(toGenericRow(record), bucket);
    }

    /** Factory of {@link VvrCdcDynamicBucketWriteOperator}. */
    public static class Factory
            extends VvrCdcRecordStoreWriteOperatorBase.Factory<Tuple2<SinkRecord, Integer>> {

        protected Factory(
                FileStoreTable table,
                StoreSinkWrite.Provider storeSinkWriteProvider,
                String initialCommitUser) {
            super(table, storeSinkWriteProvider, initialCommitUser);
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T extends StreamOperator<Committable>> T createStreamOperator(
                StreamOperatorParameters<Committable> parameters) {
            // The cast is unchecked because the caller chooses T; the operator built here always
            // emits Committable.
            return (T)
                    new VvrCdcDynamicBucketWriteOperator(
                            parameters, table, storeSinkWriteProvider, initialCommitUser);
        }

        @Override
        public Class<? extends StreamOperator> getStreamOperatorClass(ClassLoader classLoader) {
            return VvrCdcDynamicBucketWriteOperator.class;
        }
    }
}
