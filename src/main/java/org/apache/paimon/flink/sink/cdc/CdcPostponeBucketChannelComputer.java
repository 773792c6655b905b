package org.apache.paimon.flink.sink.cdc;

import org.apache.paimon.schema.TableSchema;
import org.apache.paimon.table.sink.ChannelComputer;
import org.apache.paimon.table.sink.KeyAndBucketExtractor;

/** {@link ChannelComputer} for {@link CdcRecord} with postpone bucket table. */
public class CdcPostponeBucketChannelComputer implements ChannelComputer<CdcRecord> {

    private final TableSchema schema;

    private transient int numChannels;
    private transient KeyAndBucketExtractor<CdcRecord> extractor;

    public CdcPostponeBucketChannelComputer(TableSchema schema) {
        this.schema = schema;
    }

    @Override
    public void setup(int numChannels) {
        this.numChannels = numChannels;
        this.extractor = new CdcRecordKeyAndBucketExtractor(schema);
    }

    @Override
    public int channel(CdcRecord record) {
        // numChannels and the extractor are transient and only set by setup, so setup must run
        // after deserialization and before the first record.
        extractor.setRecord(record);
        // Records with the same partition and trimmed primary key always land on the same channel.
        // The int sum may wrap, but the remainder stays within (-numChannels, numChannels), so abs
        // gives 0..numChannels-1, e.g. sum -7 with 4 channels: -7 % 4 = -3, result 3.
        return Math.abs(
                (extractor.partition().hashCode() + extractor.trimmedPrimaryKey().hashCode())
                        % numChannels);
    }
}
