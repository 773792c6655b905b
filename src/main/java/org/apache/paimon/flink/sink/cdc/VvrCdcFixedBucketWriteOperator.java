/*
 * Writes each incoming SinkRecord into a fixed bucket Paimon table. The nested Factory is the only
 * way to build the operator: Flink calls createStreamOperator with the runtime parameters, and the
 * factory adds the table, write provider and initial commit user it holds. The shared base
 * converts each record to a Paimon row of the table's row type before the store write receives it.
 */
package org.apache.paimon.flink.sink.cdc;

import org.apache.flink.streaming.api.operators.StreamOperator;
import org.apache.flink.streaming.api.operators.StreamOperatorParameters;
import org.apache.flink.streaming.runtime.streamrecord.StreamRecord;
import org.apache.flink.table.data.SinkRecord;
import org.apache.paimon.flink.sink.Committable;
import org.apache.paimon.flink.sink.StoreSinkWrite;
import org.apache.paimon.table.FileStoreTable;

/** An operator to write {@link SinkRecord}s into fixed bucket Paimon table for VVR. */
public class VvrCdcFixedBucketWriteOperator extends VvrCdcRecordStoreWriteOperatorBase<SinkRecord> {

    private static final long serialVersionUID = 1L;

    /**
     * Private so that instances come only from Factory.createStreamOperator.
     */
    private VvrCdcFixedBucketWriteOperator(
            StreamOperatorParameters<Committable> parameters,
            FileStoreTable table,
            StoreSinkWrite.Provider storeSinkWriteProvider,
            String initialCommitUser) {
        super(parameters, table, storeSinkWriteProvider, initialCommitUser);
    }

    /** The table's write computes the bucket of each row from its bucket key. */
    @Override
    public void processElement(StreamRecord<SinkRecord> streamRecord) throws Exception {
        // The record's row kind travels with the converted row, so inserts, updates and deletes
        // all go through the same write call.
        this.write.write(toGenericRow(streamRecord.getValue()));
    }

    /** Factory of {@link VvrCdcFixedBucketWriteOperator}. */
    public static class Factory extends VvrCdcRecordStoreWriteOperatorBase.Factory<SinkRecord> {

        private static final long serialVersionUID = 1L;

        public Factory(
                FileStoreTable table,
                StoreSinkWrite.Provider storeSinkWriteProvider,
                String initialCommitUser) {
            super(table, storeSinkWriteProvider, initialCommitUser);
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T extends StreamOperator<Committable>> T createStreamOperator(
                StreamOperatorParameters<Committable> parameters) {
            // The cast is unchecked: it holds only while callers ask for a type this operator
            // satisfies, as Flink does with the class from getStreamOperatorClass.
            return (T)
                    new VvrCdcFixedBucketWriteOperator(
                            parameters, table, storeSinkWriteProvider, initialCommitUser);
        }

        @Override
        public Class<? extends StreamOperator> getStreamOperatorClass(ClassLoader classLoader) {
            // Returns the class without building an instance, so Flink can learn the operator type
            // before creating it.
            return VvrCdcFixedBucketWriteOperator.class;
        }
    }
}
