/*
 * Checks that CdcPostponeBucketChannelComputer routes CDC records by partition and primary key
 * only. For several channel counts it maps a thousand keys and requires every channel index to be
 * in range. An insert and a delete of the same key, with a different non-key value, must get the
 * same channel, and every channel must be used at least once. setup is called with each new
 * channel count before channel is used.
 */
package org.apache.paimon.flink.sink.cdc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.paimon.schema.Schema;
import org.apache.paimon.schema.TableSchema;
import org.apache.paimon.types.DataTypes;
import org.apache.paimon.types.RowKind;
import org.junit.jupiter.api.Test;

class CdcPostponeBucketChannelComputerTest {

    /**
     * Builds a record from string values, since CdcRecord takes every field as a string keyed by
     * column name.
     */
    private static CdcRecord record(RowKind kind, String dt, int id, String name) {
        Map<String, String> data = new HashMap<>();
        data.put("dt", dt);
        data.put("id", String.valueOf(id));
        data.put("name", name);
        return new CdcRecord(kind, data);
    }

    @Test
    void samePartitionAndKeySameChannel() {
        Schema schema =
                Schema.newBuilder()
                        .column("dt", DataTypes.STRING())
                        .column("id", DataTypes.INT())
                        .column("name", DataTypes.STRING())
                        .partitionKeys("dt")
                        .primaryKey("dt", "id")
                        .option("bucket", "-2")
                        .build();
        CdcPostponeBucketChannelComputer computer =
                new CdcPostponeBucketChannelComputer(TableSchema.create(0, schema));
        for (int channels : new int[] {1, 3, 7}) {
            computer.setup(channels);
            Set<Integer> used = new HashSet<>();
            for (int id = -500; id < 500; id++) {
                // id & 7 stays in 0..7 even for negative ids, e.g. -500 & 7 = 4, so the keys fall
                // into eight partitions.
                String dt = "2024-01-" + (id & 7);
                int c = computer.channel(record(RowKind.INSERT, dt, id, "a"));
                assertTrue(c >= 0 && c < channels, "channel " + c);
                // Only name differs, and it is not part of the key, so the channel must not
                // change.
                assertEquals(c, computer.channel(record(RowKind.DELETE, dt, id, "other")));
                used.add(c);
            }
            // A thousand distinct keys must reach even all 7 channels, so this fails if the
            // routing collapses onto a few channels.
            assertEquals(channels, used.size(), "keys spread over every channel");
        }
    }
}
