/*
 * Runs the CDC sinks for SinkRecord input end to end in Flink batch jobs and checks what ends up
 * in the table. Each test creates a table in a shared temp catalog and feeds the same change list
 * (six inserts, one update, one delete) to a sink. It then executes the job and compares the
 * sorted table contents with the rows expected once all changes are applied. The fixed bucket test
 * runs twice: once unpartitioned at parallelism 1, and once partitioned at parallelism 2 with
 * records first routed by bucket.
 */
package org.apache.paimon.flink.sink.cdc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.flink.api.common.RuntimeExecutionMode;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.configuration.RestartStrategyOptions;
import org.apache.flink.streaming.api.datastream.DataStream;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.table.data.SinkRecord;
import org.apache.flink.table.data.StringData;
import org.apache.flink.types.RowKind;
import org.apache.paimon.catalog.Catalog;
import org.apache.paimon.catalog.CatalogContext;
import org.apache.paimon.catalog.CatalogFactory;
import org.apache.paimon.catalog.Identifier;
import org.apache.paimon.flink.sink.FlinkStreamPartitioner;
import org.apache.paimon.flink.sink.VvrSinkRecordKeyAndBucketExtractor;
import org.apache.paimon.fs.Path;
import org.apache.paimon.schema.Schema;
import org.apache.paimon.schema.TableSchema;
import org.apache.paimon.table.FileStoreTable;
import org.apache.paimon.table.sink.KeyAndBucketExtractor;
import org.apache.paimon.table.source.ReadBuilder;
import org.apache.paimon.types.DataTypes;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VvrCdcSinksTest {

    @TempDir File dir;

    /** Partitions SinkRecords by bucket, as a fixed bucket sink with parallelism > 1 needs. */
    static class BucketChannels extends CdcFixedBucketChannelComputerBase<SinkRecord> {
        BucketChannels(TableSchema schema) {
            super(schema);
        }

        /**
         * Supplies the extractor that reads key and bucket from a SinkRecord using the table
         * schema held by the base class.
         */
        @Override
        protected KeyAndBucketExtractor<SinkRecord> createExtractor() {
            return new VvrSinkRecordKeyAndBucketExtractor(schema);
        }
    }

    @Test
    void fixedBucketSinkWritesFinalRows() throws Exception {
        // Two fixed buckets and no partition key.
        FileStoreTable table = createTable("fixed", false, "2");
        // At parallelism 1 the stream can reach the sink without routing by bucket.
        StreamExecutionEnvironment env = env(1);
        new VvrCdcFixedBucketSink(table).sinkFrom(env.fromData(changes()));
        env.execute();
        assertEquals(expected(), read(table));

        table = createTable("fixed_partitioned", true, "2");
        env = env(2);
        // At parallelism 2 the records are first shuffled with BucketChannels, so all records of
        // one bucket reach the same writer.
        DataStream<SinkRecord> stream =
                FlinkStreamPartitioner.partition(
                        env.fromData(changes()), new BucketChannels(table.schema()), 2);
        new VvrCdcFixedBucketSink(table).sinkFrom(stream);
        env.execute();
        assertEquals(expected(), read(table));
    }

    @Test
    void dynamicBucketSinkWritesFinalRows() throws Exception {
        // The table uses bucket -1 and is partitioned by dt, and it is written by the dynamic
        // bucket sink at parallelism 2.
        FileStoreTable table = createTable("dynamic", true, "-1");
        StreamExecutionEnvironment env = env(2);
        new VvrCdcDynamicBucketSink(table).build(env.fromData(changes()), 2);
        env.execute();
        assertEquals(expected(), read(table));
    }

    private FileStoreTable createTable(String name, boolean partitioned, String bucket)
            throws Exception {
        Catalog catalog =
                CatalogFactory.createCatalog(CatalogContext.create(new Path(dir.toURI())));
        // ignoreIfExists is true, so a second table created in the same test reuses the database.
        catalog.createDatabase("db", true);
        Schema.Builder schema =
                Schema.newBuilder()
                        .column("id", DataTypes.INT())
                        .column("dt", DataTypes.STRING())
                        .column("name", DataTypes.STRING())
                        .primaryKey("id", "dt")
                        .option("bucket", bucket);
        // Only the partitioned variants split rows by dt, and the expected rows are the same
        // either way.
        if (partitioned) {
            schema.partitionKeys("dt");
        }
        Identifier identifier = Identifier.create("db", name);
        catalog.createTable(identifier, schema.build(), false);
        return (FileStoreTable) catalog.getTable(identifier);
    }

    private static StreamExecutionEnvironment env(int parallelism) {
        Configuration conf = new Configuration();
        // Without restarts, a failure inside the job surfaces from execute instead of being
        // retried.
        conf.set(RestartStrategyOptions.RESTART_STRATEGY, "none");
        StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment(conf);
        // Batch mode over bounded input lets execute return once all records are processed.
        env.setRuntimeMode(RuntimeExecutionMode.BATCH);
        env.setParallelism(parallelism);
        return env;
    }

    private static List<SinkRecord> changes() {
        List<SinkRecord> records = new ArrayList<>();
        // dt follows id parity, so ids 1, 3 and 5 go to d1, and ids 2, 4 and 6 go to d0.
        for (int i = 1; i <= 6; i++) {
            records.add(record(RowKind.INSERT, i, "v" + i));
        }
        // Uses the same id and dt as insert 2, so it replaces that row's name with "changed".
        records.add(record(RowKind.UPDATE_AFTER, 2, "changed"));
        // Removes row 3, which leaves five rows.
        records.add(record(RowKind.DELETE, 3, "v3"));
        return records;
    }

    private static SinkRecord record(RowKind kind, int id, String name) {
        return new SinkRecord(
                kind, id, StringData.fromString("d" + id % 2), StringData.fromString(name));
    }

    private static List<String> expected() {
        // Listed in sorted string order to match read, which sorts its output.
        return Arrays.asList("1,d1,v1", "2,d0,changed", "4,d0,v4", "5,d1,v5", "6,d0,v6");
    }

    /**
     * Reads every split of the planned scan and formats each row as id,dt,name by column position.
     * sort(null) applies natural String order, since the order of rows across buckets is not
     * fixed.
     */
    private static List<String> read(FileStoreTable table) throws Exception {
        List<String> rows = new ArrayList<>();
        ReadBuilder builder = table.newReadBuilder();
        builder.newRead()
                .createReader(builder.newScan().plan())
                .forEachRemaining(
                        row ->
                                rows.add(
                                        row.getInt(0) + "," + row.getString(1) + ","
                                                + row.getString(2)));
        rows.sort(null);
        return rows;
    }
}
