/*
 * Tests the catalog source the factory identifier "dlf" selects, checking that its changes reach
 * the sync targets it was given, in order. The targets are a MaxCompute target, checked through an
 * Odps handle built from the same options, and recording proxies that write every call's name into
 * the shared calls list and fail on close. The four tests cover mirroring of tables, partitions,
 * schema changes, repairs and renames; call order and silence on rejected or ignored operations;
 * gathering of close failures; and rebuilding the source from its serialized loader.
 */
package org.apache.paimon.dlf;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static java.util.Collections.singletonMap;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.paimon.catalog.Catalog;
import org.apache.paimon.catalog.CatalogContext;
import org.apache.paimon.catalog.CatalogLoader;
import org.apache.paimon.catalog.Identifier;
import org.apache.paimon.catalog.MetadataSyncTarget;
import org.apache.paimon.catalog.SyncCatalogSource;
import org.apache.paimon.catalog.SyncCatalogSourceFactory;
import org.apache.paimon.data.BinaryString;
import org.apache.paimon.data.GenericRow;
import org.apache.paimon.factories.FactoryUtil;
import org.apache.paimon.maxcompute.MaxComputeSyncTargetFactory;
import org.apache.paimon.maxcompute.OdpsSupplier;
import org.apache.paimon.maxcompute.shade.com.aliyun.odps.Odps;
import org.apache.paimon.maxcompute.shade.com.aliyun.odps.PartitionSpec;
import org.apache.paimon.maxcompute.shade.com.aliyun.odps.task.SQLTask;
import org.apache.paimon.options.Options;
import org.apache.paimon.partition.PartitionStatistics;
import org.apache.paimon.schema.Schema;
import org.apache.paimon.schema.SchemaChange;
import org.apache.paimon.table.FileStoreTable;
import org.apache.paimon.table.sink.BatchTableWrite;
import org.apache.paimon.table.sink.BatchWriteBuilder;
import org.apache.paimon.types.DataTypes;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DlfSyncCatalogSourceTest {

    @TempDir java.nio.file.Path dir;

    /**
     * Shared by the source, the MaxCompute target and the Odps handle, so all three see the same
     * endpoint and project.
     */
    private final Map<String, String> options = new HashMap<>();
    /**
     * Filled by every recorder of a test in call order, so with two recorders their names
     * interleave.
     */
    private final List<String> calls = new ArrayList<>();
    private Odps odps;

    @BeforeEach
    void setUp() {
        options.put("warehouse", "oss://bucket/wh");
        options.put("fs.oss.local-dir", dir.toString());
        options.put("fs.oss.endpoint", "oss.test");
        options.put("location-in-properties", "true");
        options.put("hive.metastore.warehouse.dir", dir.resolve("hive").toString());
        // setUp runs before each test, so every test gets a fresh random endpoint of its own.
        options.put("maxcompute.endpoint", "mc-" + UUID.randomUUID());
        options.put("maxcompute.project", "p");
        // The tests expect each database to appear as a MaxCompute schema of the same name, as
        // odpsTableExists and the schema checks assume.
        options.put("maxcompute.schema-enabled", "true");
        // The test's own handle on MaxCompute, used only to look at what the target did.
        odps = new OdpsSupplier(options).get();
    }

    private SyncCatalogSource source(MetadataSyncTarget... targets) {
        // Each call builds a new source with the targets in the order given.
        return FactoryUtil.discoverFactory(
                        getClass().getClassLoader(), SyncCatalogSourceFactory.class, "dlf")
                .create(CatalogContext.create(Options.fromMap(options)), asList(targets));
    }

    private MetadataSyncTarget maxCompute() {
        // Built from the same options map, so it reaches the same endpoint and project as odps.
        return new MaxComputeSyncTargetFactory().create(options);
    }

    /** Records the calls it gets; close fails. */
    private MetadataSyncTarget recorder() {
        return (MetadataSyncTarget)
                Proxy.newProxyInstance(
                        getClass().getClassLoader(),
                        new Class<?>[] {MetadataSyncTarget.class},
                        (proxy, method, args) -> {
                            // The name is recorded before the close check, so failed closes still
                            // appear in calls.
                            calls.add(method.getName());
                            if (method.getName().equals("close")) {
                                throw new Exception("close failed");
                            }
                            // Every other call returns null, so the source sees each recorded call
                            // complete without error.
                            return null;
                        });
    }

    private boolean odpsTableExists(String schema, String table) throws Exception {
        // The schema is made current before the table lookup. If the schema does not exist, &&
        // skips the table lookup and the result is false.
        odps.setCurrentSchema(schema);
        return odps.schemas().exists(schema) && odps.tables().exists(table);
    }

    private static Schema schema() {
        // Partitioned on dt with metastore.partitioned-table set, so writes create partitions the
        // tests then look for in MaxCompute.
        return Schema.newBuilder()
                .column("id", DataTypes.INT())
                .column("dt", DataTypes.STRING())
                .partitionKeys("dt")
                .option("metastore.partitioned-table", "true")
                .build();
    }

    private static void write(FileStoreTable table, String partition) throws Exception {
        BatchWriteBuilder builder = table.newBatchWriteBuilder();
        try (BatchTableWrite write = builder.newWrite()) {
            // One row per call, so each write adds at most one partition, named by the argument.
            write.write(GenericRow.of(1, BinaryString.fromString(partition)));
            builder.newCommit().commit(write.prepareCommit());
        }
    }

    @Test
    void mirrorsChangesToMaxCompute() throws Exception {
        SyncCatalogSource catalog = source(maxCompute(), recorder());
        catalog.createDatabase("m", false);
        Identifier id = Identifier.create("m", "t");
        catalog.createTable(id, schema(), false);
        odps.setCurrentSchema("m");
        assertEquals("oss://oss.test/bucket/wh/m.db/t", odps.tables().get("t").getLocation());
        // Writes register partitions via the loader; one a branch holds stays in the metastore.
        FileStoreTable table = (FileStoreTable) catalog.getTable(id);
        write(table, "a");
        // Branch b is made from the tag taken after the first write, so it holds partition a's
        // data and not b's.
        table.createTag("tag");
        table.createBranch("b", "tag");
        write(table, "b");
        assertTrue(odps.tables().get("t").hasPartition(new PartitionSpec("dt=b")));
        // Both partitions are asked for in one call; the asserts below show MaxCompute follows the
        // metastore's outcome for each one.
        catalog.dropPartitions(id, asList(singletonMap("dt", "a"), singletonMap("dt", "b")));
        assertTrue(odps.tables().get("t").hasPartition(new PartitionSpec("dt=a")));
        assertFalse(odps.tables().get("t").hasPartition(new PartitionSpec("dt=b")));
        // Partition c is written after the drops, so it is the one the repairs below must bring
        // back.
        write(table, "c");
        catalog.alterTable(id, SchemaChange.addColumn("v", DataTypes.BIGINT()), false);
        assertTrue(odps.tables().get("t").getSchema().containsColumn("v"));

        // The targets get their table back before its partitions, from a repair of a partitioned
        // table with data, and of its database.
        odps.tables().delete("t");
        catalog.repairTable(id);
        assertTrue(odps.tables().get("t").hasPartition(new PartitionSpec("dt=c")));
        // DROP SCHEMA runs straight in MaxCompute, leaving m and t in the metastore for
        // repairDatabase to restore.
        SQLTask.run(odps, "DROP SCHEMA `m`").waitForSuccess();
        catalog.repairDatabase("m");
        assertTrue(odps.tables().get("t").hasPartition(new PartitionSpec("dt=c")));
        // The first repairDatabase the recorder sees comes after the last repairTable, so no table
        // repair reaches targets once the database repair has begun.
        assertTrue(calls.indexOf("repairDatabase") > calls.lastIndexOf("repairTable"));

        catalog.renameTable(id, Identifier.create("m", "t2"), false);
        assertTrue(odpsTableExists("m", "t2"));
        catalog.dropTable(Identifier.create("m", "t2"), false);
        assertFalse(odpsTableExists("m", "t2"));
        // cascade is true, so the database goes even if it still held tables, and MaxCompute loses
        // the schema.
        catalog.dropDatabase("m", false, true);
        assertFalse(odps.schemas().exists("m"));
    }

    @Test
    void metastoreFirstThenTargetsInOrder() throws Exception {
        SyncCatalogSource catalog = source(recorder());
        Identifier id = Identifier.create("r", "t");
        // Database r does not exist yet, so these calls are rejected without any target being
        // asked.
        assertThrows(
                Catalog.DatabaseNotExistException.class,
                () -> catalog.createTable(id, schema(), false));
        assertThrows(Catalog.TableNotExistException.class, () -> catalog.dropTable(id, false));
        // ignoreIfNotExists turns the drop of a missing database into a no-op, which targets also
        // never see.
        catalog.dropDatabase("r", true, true);
        assertThrows(
                Catalog.DatabaseNotExistException.class,
                () -> catalog.dropDatabase("r", false, true));
        // Empty calls shows that rejected operations and the ignored drop never reached a target.
        assertTrue(calls.isEmpty());

        catalog.createDatabase("r", false);
        catalog.createTable(id, schema(), false);
        Map<String, String> partition = singletonMap("dt", "a");
        catalog.createPartitions(id, singletonList(partition));
        // The statistics carry four numeric arguments, all 1; only that the call is passed on
        // matters here.
        catalog.alterPartitions(id, singletonList(new PartitionStatistics(partition, 1, 1, 1, 1)));
        catalog.markDonePartitions(id, singletonList(partition));
        // The cascade drop reaches the recorder as dropTable followed by dropDatabase, after the
        // earlier calls in the order they were made.
        catalog.dropDatabase("r", false, true);
        assertEquals(
                asList("createDatabase", "createTable", "createPartitions", "alterPartitions",
                        "markDonePartitions", "dropTable", "dropDatabase"),
                calls);
    }

    @Test
    void closeGathersTargetFailures() {
        // Both recorders fail on close. Two suppressed exceptions mean the second close ran
        // despite the first failure, and the thrown exception is neither of them but carries both.
        Exception e = assertThrows(Exception.class, () -> source(recorder(), recorder()).close());
        assertEquals(2, e.getSuppressed().length);
    }

    @Test
    void loaderSurvivesSerialization() throws Exception {
        // Uses the MaxCompute target, so the rebuilt source can be checked by its effects in
        // MaxCompute rather than by recorded names.
        SyncCatalogSource catalog = source(maxCompute());
        catalog.createDatabase("l", false);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // Only the loader is serialized; the catalog object itself is never written.
            out.writeObject(catalog.catalogLoader());
        }
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        // The loader rebuilds a SyncCatalogSource, not just a catalog, as the cast shows.
        SyncCatalogSource loaded = (SyncCatalogSource) ((CatalogLoader) in.readObject()).load();
        assertEquals(catalog.listDatabases(), loaded.listDatabases());
        assertEquals(catalog.options(), loaded.options());
        // A table created through the rebuilt source shows up in MaxCompute, so the loader also
        // restored the targets.
        loaded.createTable(Identifier.create("l", "t"), schema(), false);
        assertTrue(odpsTableExists("l", "t"));
    }
}
