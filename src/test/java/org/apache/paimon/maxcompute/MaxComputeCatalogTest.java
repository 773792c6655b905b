/*
 * Exercises the catalog in metastore=maxcompute mode against an ODPS client built from the same
 * option map, checking how Paimon databases, tables, columns and partitions are mirrored there.
 * The options field is shared state: catalog fills it and odps reads it. A catalog must therefore
 * be created before odps is called, and keys set by an earlier catalog call stay for later ones in
 * the same test. Tests change things through the catalog, then fetch the mirrored table with
 * odpsTable to check columns, location, serde properties, life, resources and partitions. Later
 * tests also replay changes through a sync target directly and check that tables created outside
 * Paimon are left alone.
 */
package org.apache.paimon.maxcompute;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static java.util.Collections.singletonMap;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.paimon.catalog.Catalog;
import org.apache.paimon.catalog.CatalogContext;
import org.apache.paimon.catalog.CatalogFactory;
import org.apache.paimon.catalog.Identifier;
import org.apache.paimon.catalog.MetadataSyncTarget;
import org.apache.paimon.data.BinaryString;
import org.apache.paimon.data.GenericRow;
import org.apache.paimon.maxcompute.shade.com.aliyun.odps.Column;
import org.apache.paimon.maxcompute.shade.com.aliyun.odps.Odps;
import org.apache.paimon.maxcompute.shade.com.aliyun.odps.PartitionSpec;
import org.apache.paimon.maxcompute.shade.com.aliyun.odps.Table;
import org.apache.paimon.maxcompute.shade.com.aliyun.odps.TableSchema;
import org.apache.paimon.maxcompute.shade.com.aliyun.odps.task.SQLTask;
import org.apache.paimon.options.Options;
import org.apache.paimon.schema.Schema;
import org.apache.paimon.schema.SchemaChange;
import org.apache.paimon.schema.SchemaChange.Move;
import org.apache.paimon.table.sink.BatchTableWrite;
import org.apache.paimon.table.sink.BatchWriteBuilder;
import org.apache.paimon.types.DataTypes;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MaxComputeCatalogTest {

    @TempDir java.nio.file.Path dir;

    /**
     * Grows during a test: catalog adds keys and tests remove some, so later catalog and odps
     * calls see the accumulated settings.
     */
    private final Map<String, String> options = new HashMap<>();

    private Catalog catalog(String... keyValues) {
        options.put("metastore", "maxcompute");
        options.put("warehouse", "oss://bucket/wh");
        options.put("fs.oss.local-dir", dir.toString());
        options.put("fs.oss.endpoint", "oss.test");
        // putIfAbsent keeps the endpoint chosen on the first call for every later catalog and
        // client in the same test instance, while a new instance picks a fresh random one.
        options.putIfAbsent("maxcompute.endpoint", "mc-" + UUID.randomUUID());
        options.put("maxcompute.project", "p");
        // Extra settings come as key-value pairs applied after the defaults, so they can override
        // them.
        for (int i = 0; i < keyValues.length; i += 2) {
            options.put(keyValues[i], keyValues[i + 1]);
        }
        return CatalogFactory.createCatalog(CatalogContext.create(Options.fromMap(options)));
    }

    private Odps odps() {
        // A new client from the current options on every call.
        return new OdpsSupplier(options).get();
    }

    private Table odpsTable(String schema, String name) throws Exception {
        Odps odps = odps();
        // Tests pass null when schemas are not enabled and a database name when they are. The
        // result is null when the table does not exist, so tests can assert absence.
        odps.setCurrentSchema(schema);
        return odps.tables().exists(name) ? odps.tables().get(name) : null;
    }

    private static Identifier id(String table) {
        return Identifier.create("db", table);
    }

    /**
     * Column.toString renders name and type, such as "a INT", which is the form the assertions
     * compare.
     */
    private List<String> columns(List<Column> columns) {
        return columns.stream().map(Column::toString).collect(Collectors.toList());
    }

    private static Schema schema(String... options) {
        return builder(options).build();
    }

    /**
     * Three columns a, dt and hr; options come as key-value pairs.
     */
    private static Schema.Builder builder(String... options) {
        Schema.Builder builder =
                Schema.newBuilder()
                        .column("a", DataTypes.INT())
                        .column("dt", DataTypes.STRING())
                        .column("hr", DataTypes.INT());
        for (int i = 0; i < options.length; i += 2) {
            builder.option(options[i], options[i + 1]);
        }
        return builder;
    }

    @Test
    void createRenameDropTableAndDatabase() throws Exception {
        Catalog catalog = catalog();
        catalog.createDatabase("db", false);
        // Without schema mode, creating a database makes no schema on the ODPS side.
        assertFalse(odps().schemas().exists("db"));
        // life-cycle 7 becomes the table life of 7 checked below.
        catalog.createTable(id("t"), schema("maxcompute.life-cycle", "7"), false);
        Table table = odpsTable(null, "t");
        // Mirrored tables use Paimon's Hive storage handler.
        assertEquals("org.apache.paimon.hive.PaimonStorageHandler", table.getStorageHandler());
        assertEquals(
                asList("a INT", "dt STRING", "hr INT"), columns(table.getSchema().getColumns()));
        // The location combines endpoint, bucket, warehouse path and db.db/t, with no credentials
        // because no access key is set.
        assertEquals("oss://oss.test/bucket/wh/db.db/t", table.getLocation());
        // The only serde property is the network white list, built as bucket plus endpoint.
        assertEquals(
                singletonMap(
                        "hive.tbl-property.odps.external.subproc.network.white", "bucket.oss.test"),
                table.getSerDeProperties());
        assertEquals(7L, table.getLife());
        assertNull(table.getResources());

        // Rename and drop are mirrored: the old name and the dropped table are gone afterwards.
        catalog.renameTable(id("t"), id("t2"), false);
        assertNull(odpsTable(null, "t"));
        catalog.createTable(id("x"), schema(), false);
        catalog.dropTable(id("x"), false);
        assertNull(odpsTable(null, "x"));
        // Dropping the database with cascade also removes the renamed table t2.
        catalog.dropDatabase("db", false, true);
        assertNull(odpsTable(null, "t2"));

        catalog.createDatabase("db", false);
        catalog.createDatabase("db2", false);
        catalog.createTable(id("t"), schema(), false);
        // Renaming a table into another database is refused with IllegalArgumentException.
        assertThrows(
                IllegalArgumentException.class,
                () -> catalog.renameTable(id("t"), Identifier.create("db2", "t"), false));
    }

    @Test
    void schemaTargetMapsDatabasesToSchemas() throws Exception {
        // With schema-enabled, each Paimon database maps to an ODPS schema of the same name.
        Catalog catalog = catalog("maxcompute.schema-enabled", "true");
        Odps odps = odps();
        // ignoreIfExists true for default, since that schema may already exist.
        catalog.createDatabase("default", true);
        catalog.createDatabase("db", false);
        assertTrue(odps.schemas().exists("db"));
        catalog.createTable(id("t"), schema(), false);
        assertTrue(odpsTable("db", "t") != null);
        // The table lives in schema db, not in the default one.
        assertNull(odpsTable(null, "t"));

        // With the schema removed outside the catalog, repairDatabase recreates it.
        SQLTask.run(odps, "DROP SCHEMA `db`;").waitForSuccess();
        catalog.repairDatabase("db");
        assertTrue(odps.schemas().exists("db"));
        // With the schema dropped again, repairTable must recreate both the schema and the table.
        SQLTask.run(odps, "DROP SCHEMA `db`;").waitForSuccess();
        catalog.repairTable(id("t"));
        assertTrue(odpsTable("db", "t") != null);

        // Dropping db removes its schema and leaves default in place.
        catalog.dropDatabase("db", false, true);
        assertFalse(odps.schemas().exists("db"));
        assertTrue(odps.schemas().exists("default"));
    }

    @Test
    void locationFollowsRoleArnAndKeyRules() throws Exception {
        // With both key id and key secret set, both are embedded in the table location before the
        // endpoint.
        Catalog catalog = catalog("fs.oss.accessKeyId", "ak", "fs.oss.accessKeySecret", "sk");
        catalog.createDatabase("db", false);
        catalog.createTable(id("keys"), schema(), false);
        assertEquals(
                "oss://ak:sk@oss.test/bucket/wh/db.db/keys", odpsTable(null, "keys").getLocation());

        // The options still hold both keys from the first catalog, so this shows the role ARN
        // wins: the location has no credentials and the ARN goes into a serde property.
        catalog = catalog("maxcompute.rolearn", "acs:ram::1:role/r");
        catalog.createTable(id("role"), schema(), false);
        Table table = odpsTable(null, "role");
        assertEquals("oss://oss.test/bucket/wh/db.db/role", table.getLocation());
        assertEquals(
                "acs:ram::1:role/r", table.getSerDeProperties().get("odps.properties.rolearn"));

        // Removing the ARN and the secret leaves only a key id. Table creation must then fail and
        // leave nothing on the ODPS side.
        options.remove("maxcompute.rolearn");
        options.remove("fs.oss.accessKeySecret");
        Catalog oneKey = catalog();
        assertThrows(RuntimeException.class, () -> oneKey.createTable(id("one"), schema(), false));
        assertNull(odpsTable(null, "one"));
    }

    @Test
    void partitionColumnsAndPartitions() throws Exception {
        Catalog catalog = catalog();
        catalog.createDatabase("db", false);
        // With partitioned-table true, Paimon partition keys become ODPS partition columns in key
        // order, hr then dt, and leave the data columns.
        catalog.createTable(
                id("t"),
                builder("metastore.partitioned-table", "true").partitionKeys("hr", "dt").build(),
                false);
        TableSchema schema = odpsTable(null, "t").getSchema();
        assertEquals(singletonList("a INT"), columns(schema.getColumns()));
        assertEquals(asList("hr INT", "dt STRING"), columns(schema.getPartitionColumns()));

        // The partition map's own order does not matter; the spec follows the partition key order
        // hr, dt.
        Map<String, String> partition = new HashMap<>();
        partition.put("dt", "d1");
        partition.put("hr", "1");
        catalog.createPartitions(id("t"), singletonList(partition));
        assertTrue(odpsTable(null, "t").hasPartition(new PartitionSpec("hr=1,dt=d1")));
        catalog.dropPartitions(id("t"), singletonList(partition));
        assertFalse(odpsTable(null, "t").hasPartition(new PartitionSpec("hr=1,dt=d1")));

        // With tag-to-partition set to tag, the mirror gets a single tag STRING partition column.
        catalog.createTable(id("tag"), schema("metastore.tag-to-partition", "tag"), false);
        assertEquals(
                singletonList("tag STRING"),
                columns(odpsTable(null, "tag").getSchema().getPartitionColumns()));
    }

    @Test
    void alterTableChangesAndRejections() throws Exception {
        Catalog catalog = catalog();
        catalog.createDatabase("db", false);
        // Adds a NOT NULL bigint n and a struct s with one int field x to the three base columns.
        catalog.createTable(
                id("t"),
                builder("alter-column-null-to-not-null.disabled", "false")
                        .column("n", DataTypes.BIGINT().notNull())
                        .column("s", DataTypes.ROW(DataTypes.FIELD(0, "x", DataTypes.INT())))
                        .build(),
                false);
        // All these changes go in one call and apply in order. Starting from a, dt, hr, n, s: a
        // moves after hr, dt is dropped, n becomes m and e is added after hr, giving hr, e, a, m,
        // s, with hr now BIGINT.
        catalog.alterTable(
                id("t"),
                asList(
                        SchemaChange.updateColumnComment("a", "it's"),
                        SchemaChange.updateColumnNullability("n", true),
                        SchemaChange.updateColumnType("hr", DataTypes.BIGINT()),
                        SchemaChange.updateColumnPosition(Move.after("a", "hr")),
                        SchemaChange.dropColumn("dt"),
                        SchemaChange.renameColumn("n", "m"),
                        SchemaChange.addColumn("e", DataTypes.DOUBLE(), "", Move.after("e", "hr")),
                        SchemaChange.setOption("k", "v")),
                false);
        TableSchema schema = odpsTable(null, "t").getSchema();
        assertEquals(
                asList("hr BIGINT", "e DOUBLE", "a INT", "m BIGINT", "s STRUCT<x:INT>"),
                columns(schema.getColumns()));
        // The comment keeps its apostrophe, so quoting in the generated change survives.
        assertEquals("it's", schema.getColumn("a").getComment());

        // Each change is refused with a message starting with Paimon MaxCompute. They are: making
        // m not null, moving a column first, changing nested field s.x, adding a column first,
        // setting a table comment, and adding a TIME column.
        for (SchemaChange change :
                asList(
                        SchemaChange.updateColumnNullability("m", false),
                        SchemaChange.updateColumnPosition(Move.first("a")),
                        SchemaChange.updateColumnType(
                                new String[] {"s", "x"}, DataTypes.BIGINT(), false),
                        SchemaChange.updateColumnComment(new String[] {"s", "x"}, "c"),
                        SchemaChange.updateColumnNullability(new String[] {"s", "x"}, true),
                        SchemaChange.addColumn("f", DataTypes.INT(), null, Move.first("f")),
                        SchemaChange.updateComment("c"),
                        SchemaChange.addColumn("t", DataTypes.TIME()))) {
            Exception e =
                    assertThrows(
                            RuntimeException.class, () -> catalog.alterTable(id("t"), change, false));
            assertTrue(e.getMessage().startsWith("Paimon MaxCompute"), e.getMessage());
        }
        // The refused nested comment change left s without a comment.
        assertNull(odpsTable(null, "t").getSchema().getColumn("s").getComment());
    }

    @Test
    void replaysAreHarmlessAndForeignTablesUntouched() throws Exception {
        Catalog catalog = catalog();
        catalog.createDatabase("db", false);
        catalog.createTable(id("t"), schema(), false);
        catalog.renameTable(id("t"), id("t2"), false);
        catalog.alterTable(id("t2"), SchemaChange.dropColumn("dt"), false);
        // A sync target made directly from the same options replays changes the catalog has
        // already mirrored.
        MetadataSyncTarget target = new MaxComputeSyncTargetFactory().create(options);
        // Renaming t to t2 again, when t is gone and t2 exists, must not fail.
        target.renameTable(id("t"), id("t2"));
        // Dropping dt again and adding a, which already exists as INT, leave the columns a INT and
        // hr INT.
        target.alterTable(
                id("t2"),
                asList(
                        SchemaChange.dropColumn("dt"),
                        SchemaChange.addColumn("a", DataTypes.INT())));
        assertEquals(
                asList("a INT", "hr INT"), columns(odpsTable(null, "t2").getSchema().getColumns()));
        // Adding a as STRING conflicts with the existing INT column and throws
        // IllegalStateException.
        assertThrows(
                IllegalStateException.class,
                () -> target.alterTable(
                        id("t2"),
                        singletonList(SchemaChange.addColumn("a", DataTypes.STRING()))));

        Odps odps = odps();
        // A table created through ODPS directly, with an empty schema, so Paimon does not own it.
        odps.tables().createExternal("p", "foreign", new TableSchema(), null, null, null,
                new HashMap<>(), null, false, null, null, null);
        Identifier foreign = id("foreign");
        // The catalog refuses to create over it, alter it or drop it, and its schema stays empty.
        assertThrows(RuntimeException.class, () -> catalog.createTable(foreign, schema(), false));
        assertThrows(
                IllegalArgumentException.class,
                () -> catalog.alterTable(foreign, SchemaChange.dropColumn("dt"), false));
        assertTrue(
                assertThrows(RuntimeException.class, () -> catalog.dropTable(foreign, false))
                        .getMessage()
                        .contains("is not a Paimon table"));
        assertTrue(odps.tables().get("foreign").getSchema().getColumns().isEmpty());
    }

    @Test
    void repairRecreatesTableAndRegistersPartitions() throws Exception {
        Catalog catalog = catalog();
        catalog.createDatabase("db", false);
        // t mirrors partitions; plain has partition key dt but not the partitioned-table option.
        Schema schema = builder("metastore.partitioned-table", "true").partitionKeys("dt").build();
        catalog.createTable(id("t"), schema, false);
        catalog.createTable(id("plain"), builder().partitionKeys("dt").build(), false);
        for (String name : asList("t", "plain")) {
            BatchWriteBuilder builder = catalog.getTable(id(name)).newBatchWriteBuilder();
            try (BatchTableWrite write = builder.newWrite()) {
                // One row per table, landing in partition dt=d1.
                write.write(GenericRow.of(1, BinaryString.fromString("d1"), 0));
                builder.newCommit().commit(write.prepareCommit());
            }
        }
        Odps odps = odps();
        // The tables' commits reach the target through the catalog loader.
        assertTrue(odpsTable(null, "t").hasPartition(new PartitionSpec("dt=d1")));
        // After the mirrored table is deleted, repairTable recreates it and registers the dt=d1
        // partition held in Paimon.
        odps.tables().delete("t");
        catalog.repairTable(id("t"));
        assertTrue(odpsTable(null, "t").hasPartition(new PartitionSpec("dt=d1")));

        // An extra column added on the ODPS side plus the using-custom-jar option. Repair then
        // rewrites the mirror to Paimon's columns and attaches JAR_NAME as its resource, keeping
        // the partition.
        SQLTask.run(odps, "ALTER TABLE `t` ADD COLUMNS `x` BIGINT;").waitForSuccess();
        catalog.alterTable(id("t"), SchemaChange.setOption("using-custom-jar", "true"), false);
        catalog.repairTable(id("t"));
        Table table = odpsTable(null, "t");
        assertEquals(asList("a INT", "hr INT"), columns(table.getSchema().getColumns()));
        assertEquals(AbstractMaxComputeSyncTarget.JAR_NAME, table.getResources());
        assertTrue(table.hasPartition(new PartitionSpec("dt=d1")));

        // Repairing plain keeps it unpartitioned on the ODPS side.
        catalog.repairTable(id("plain"));
        assertTrue(odpsTable(null, "plain").getSchema().getPartitionColumns().isEmpty());
    }
}
