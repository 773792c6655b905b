/*
 * Runs the catalog created with metastore "dlf" against temporary directories. It creates a
 * database, then writes and reads a partitioned table both in Hive's default database and in the
 * new one, checking partitions through a ProxyMetaStoreClient. It then alters, drops and cleans
 * up. writeAndRead asserts that its database lists only t, so each database must be empty of other
 * tables when the loop reaches it.
 */
package org.apache.paimon.dlf;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.paimon.catalog.Catalog;
import org.apache.paimon.catalog.CatalogContext;
import org.apache.paimon.catalog.CatalogFactory;
import org.apache.paimon.catalog.Identifier;
import org.apache.paimon.data.BinaryString;
import org.apache.paimon.data.GenericRow;
import org.apache.paimon.hive.HiveCatalog;
import org.apache.paimon.options.Options;
import org.apache.paimon.schema.Schema;
import org.apache.paimon.schema.SchemaChange;
import org.apache.paimon.shaded.dlf.com.aliyun.datalake.metastore.hive2.ProxyMetaStoreClient;
import org.apache.paimon.table.Table;
import org.apache.paimon.table.sink.BatchTableWrite;
import org.apache.paimon.table.sink.BatchWriteBuilder;
import org.apache.paimon.table.source.ReadBuilder;
import org.apache.paimon.types.DataTypes;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DlfCatalogTest {

    @TempDir java.nio.file.Path dir;

    @Test
    void databasesTablesRowsAndPartitions() throws Exception {
        Options options = new Options();
        options.set("metastore", "dlf");
        // The warehouse is a file URI under the temp dir while the Hive warehouse dir is a plain
        // path, so both stores are removed with the test.
        options.set("warehouse", dir.resolve("wh").toUri().toString());
        options.set("hive.metastore.warehouse.dir", dir.resolve("hive").toString());
        CatalogContext context = CatalogContext.create(options);
        Catalog catalog = CatalogFactory.createCatalog(context);
        catalog.createDatabase("db", false);
        assertTrue(catalog.listDatabases().contains("db"));
        assertEquals("db", catalog.getDatabase("db").name());

        // Hive's own default database takes tables as the databases made here do.
        Identifier id = Identifier.create("db", "t");
        for (Identifier table : asList(Identifier.create("default", "t"), id)) {
            writeAndRead(catalog, table, HiveCatalog.createHiveConf(context));
        }
        // Cleanup only: default.t is no longer needed once both databases have been checked.
        catalog.dropTable(Identifier.create("default", "t"), false);

        catalog.alterTable(id, SchemaChange.addColumn("v", DataTypes.DOUBLE()), false);
        assertEquals(asList("id", "dt", "v"), catalog.getTable(id).rowType().getFieldNames());

        catalog.dropTable(id, false);
        assertTrue(catalog.listTables("db").isEmpty());
        // Neither ignoreIfNotExists nor cascade is set, so this succeeds only because the table
        // was dropped first.
        catalog.dropDatabase("db", false, false);
        assertFalse(catalog.listDatabases().contains("db"));
    }

    private static void writeAndRead(Catalog catalog, Identifier id, HiveConf conf)
            throws Exception {
        // metastore.partitioned-table is what lets the ProxyMetaStoreClient check below find the
        // written partitions.
        catalog.createTable(
                id,
                Schema.newBuilder()
                        .column("id", DataTypes.INT())
                        .column("dt", DataTypes.STRING())
                        .partitionKeys("dt")
                        .option("metastore.partitioned-table", "true")
                        .build(),
                false);
        assertEquals(singletonList("t"), catalog.listTables(id.getDatabaseName()));
        Table table = catalog.getTable(id);
        BatchWriteBuilder builder = table.newBatchWriteBuilder();
        try (BatchTableWrite write = builder.newWrite()) {
            write.write(GenericRow.of(1, BinaryString.fromString("a")));
            write.write(GenericRow.of(2, BinaryString.fromString("b")));
            // Both rows go into one commit, creating partitions a and b at once.
            builder.newCommit().commit(write.prepareCommit());
        }
        ReadBuilder read = table.newReadBuilder();
        List<String> rows = new ArrayList<>();
        // Each row becomes its id followed by its dt text, so (1, "a") becomes "1a".
        read.newRead()
                .createReader(read.newScan().plan())
                .forEachRemaining(row -> rows.add(row.getInt(0) + row.getString(1).toString()));
        // Sorting removes any dependence on the order in which splits are read.
        rows.sort(null);
        assertEquals(asList("1a", "2b"), rows);

        // A separate client built from the Hive conf of the catalog context reads partition names
        // from the metastore; (short) -1 asks for all of them.
        ProxyMetaStoreClient client = new ProxyMetaStoreClient(conf);
        List<String> partitions =
                client.listPartitionNames(id.getDatabaseName(), id.getTableName(), (short) -1);
        partitions.sort(null);
        // Names use Hive's key=value form, one entry per partition written above.
        assertEquals(asList("dt=a", "dt=b"), partitions);
    }
}
