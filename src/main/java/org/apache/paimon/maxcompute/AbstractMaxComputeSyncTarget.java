/*
 * Mirrors Paimon catalog metadata operations onto MaxCompute external tables, using the MaxCompute
 * SDK and SQL statements run through runOdpsSql. Each table operation first calls the subclass's
 * setOdpsCurrentSchema to pick the namespace for the database. It then looks up the existing
 * MaxCompute table and either calls the SDK or issues ALTER statements. An existing table is only
 * changed after its storage handler is confirmed to be the Paimon handler. Repair converts the
 * stored Paimon schema, creates a missing table, recreates one whose schema or jar resources
 * differ, and then registers partitions. One MaxCompute client, fetched lazily from the supplier,
 * is shared by all operations, and uncheck turns checked exceptions into RuntimeException.
 */
package org.apache.paimon.maxcompute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.paimon.CoreOptions;
import org.apache.paimon.annotation.VisibleForTesting;
import org.apache.paimon.catalog.Identifier;
import org.apache.paimon.catalog.MetadataSyncTarget;
import org.apache.paimon.fs.Path;
import org.apache.paimon.maxcompute.shade.com.aliyun.odps.Column;
import org.apache.paimon.maxcompute.shade.com.aliyun.odps.Odps;
import org.apache.paimon.maxcompute.shade.com.aliyun.odps.OdpsException;
import org.apache.paimon.maxcompute.shade.com.aliyun.odps.PartitionSpec;
import org.apache.paimon.maxcompute.shade.com.aliyun.odps.Table;
import org.apache.paimon.maxcompute.shade.com.aliyun.odps.TableSchema;
import org.apache.paimon.maxcompute.shade.com.aliyun.odps.task.SQLTask;
import org.apache.paimon.maxcompute.shade.com.aliyun.odps.type.TypeInfo;
import org.apache.paimon.maxcompute.shade.com.aliyun.odps.type.TypeInfoFactory;
import org.apache.paimon.options.ConfigOption;
import org.apache.paimon.options.ConfigOptions;
import org.apache.paimon.options.Options;
import org.apache.paimon.partition.PartitionStatistics;
import org.apache.paimon.schema.Schema;
import org.apache.paimon.schema.SchemaChange;
import org.apache.paimon.table.FileStoreTable;
import org.apache.paimon.table.source.InnerTableScan;
import org.apache.paimon.types.DataField;
import org.apache.paimon.utils.InternalRowPartitionComputer;
import org.apache.paimon.utils.Preconditions;
import org.apache.paimon.utils.StringUtils;

/**
 * Base metadata sync target for Paimon MaxCompute external tables.
 *
 * <pre>{@code
 * CREATE TABLE paimon_test (
 *          a bigint,
 *          b string
 * ) STORED BY 'org.apache.paimon.hive.PaimonStorageHandler'
 * LOCATION 'oss://xxx'
 * TBLPROPERTIES (
 *          'odps.properties.rolearn'='...',
 *          'hive.tbl-property.odps.external.subproc.network.white'='xxx'
 * );
 * }</pre>
 */
public abstract class AbstractMaxComputeSyncTarget implements MetadataSyncTarget {
    // name of MaxCompute paimon custom MaxCompute jar file
    public static final String JAR_NAME = "paimon_maxcompute_connector.jar";

    /**
     * Written into every external table this target creates, and compared again by
     * getExistingOdpsPaimonTable, so a MaxCompute table with any other handler is refused before
     * it is altered or dropped.
     */
    private static final String STORAGE_HANDLER = "org.apache.paimon.hive.PaimonStorageHandler";
    /**
     * Read from the Paimon table's schema options, not the catalog options; when present it is
     * parsed with Long.valueOf, so a non-numeric value makes createTable fail with a
     * RuntimeException.
     */
    private static final String LIFE_CYCLE_KEY = "maxcompute.life-cycle";
    /**
     * Read from the catalog options; its presence adds a role property to the serde properties and
     * makes OSS locations leave out access keys.
     */
    private static final String ROLEARN_KEY = "maxcompute.rolearn";

    /**
     * Read from each table's schema options. When true, createTable passes JAR_NAME as the single
     * jar, and needRepairing expects the table's resources to end in that name; when false, any
     * non-blank resources trigger a repair.
     */
    public static final ConfigOption<Boolean> USING_CUSTOM_JAR =
            ConfigOptions.key("using-custom-jar")
                    .booleanType()
                    .defaultValue(false)
                    .withDescription(
                            String.format(
                                    "Whether to use custom jar. By default, the external table DDL "
                                            + "won't contain \"USING\" component and MaxCompute will use built-in "
                                            + "paimon jar. Otherwise, the external table DDL will contain "
                                            + "\"USING '%s'\", and you should add paimon jar named '%s' to MaxCompute "
                                            + "environment by yourself.",
                                    JAR_NAME, JAR_NAME));

    /** SQL hints for MaxCompute internal usage. @formatter:off */
    @VisibleForTesting
    static final Map<String, String> SQL_HINTS = new HashMap<>();

    // @formatter:on
    static {
        // The same fixed hint map is passed to every external table creation, so any entry added
        // here reaches all tables this target creates.
        SQL_HINTS.put("odps.table.scan-options.odps.external.sub.disable.hyper", "true");
        SQL_HINTS.put("odps.sql.common.table.planner.ext.hive.bridge", "true");
        SQL_HINTS.put("odps.sql.submit.ddltask.via.common.table", "true");
        SQL_HINTS.put("odps.sql.hive.compatible", "true");
        SQL_HINTS.put("odps.compiler.verify", "true");
        SQL_HINTS.put("odps.isolation.session.enable", "true");
        SQL_HINTS.put("odps.sql.decimal.odps2", "true");
    }

    /**
     * Consulted only by odps(), when no client is held yet.
     */
    private final OdpsSupplier odpsSupplier;
    /**
     * Catalog-level options, used only to build OSS locations and serde properties; per-table
     * settings come from the schema options.
     */
    private final Map<String, String> options;
    /**
     * Transient and filled lazily by odps(), so after deserialization it is null and the next call
     * builds a fresh client from the supplier.
     */
    private transient Odps odps;

    /**
     * Makes no MaxCompute call; the client is obtained on the first operation that needs it.
     */
    protected AbstractMaxComputeSyncTarget(OdpsSupplier odpsSupplier, Map<String, String> options) {
        this.odpsSupplier = odpsSupplier;
        this.options = options;
    }

    @Override
    public String name() {
        return "maxcompute";
    }

    @Override
    public void createTable(Identifier identifier, Schema schema, Path location) {
        // The namespace must be selected before the existence check and creation below, because
        // both act on the client's current schema.
        setOdpsCurrentSchema(identifier.getDatabaseName());

        boolean usingCustomJar = Options.fromMap(schema.options()).get(USING_CUSTOM_JAR);
        // A single-element list holding JAR_NAME when the table option is set, otherwise null.
        List<String> usingJars = usingCustomJar ? Collections.singletonList(JAR_NAME) : null;
        uncheck(
                () -> {
                    // Creation is skipped when the table already exists, so repeating the call
                    // changes nothing; an existing table without the Paimon storage handler makes
                    // the lookup throw instead.
                    if (getOdpsPaimonTable(identifier.getTableName()) == null) {
                        odps().tables()
                                .createExternal(
                                        odps().getDefaultProject(),
                                        identifier.getTableName(),
                                        getOdpsTableSchema(schema),
                                        getOdpsLocation(location),
                                        STORAGE_HANDLER,
                                        usingJars,
                                        getSerdeProperties(location),
                                        schema.comment(),
                                        false,
                                        Optional.ofNullable(schema.options().get(LIFE_CYCLE_KEY))
                                                .map(Long::valueOf)
                                                .orElse(null),
                                        SQL_HINTS,
                                        new HashMap<>());
                    }
                });
    }

    @Override
    public void dropTable(Identifier identifier) {
        setOdpsCurrentSchema(identifier.getDatabaseName());
        uncheck(
                () -> {
                    // Only an existing table with Paimon's storage handler is deleted; a missing
                    // table is a no-op and a non-Paimon table raises IllegalArgumentException.
                    if (getOdpsPaimonTable(identifier.getTableName()) != null) {
                        odps().tables().delete(identifier.getTableName());
                    }
                });
    }

    @Override
    public void renameTable(Identifier fromTable, Identifier toTable) {
        // The statement below uses unqualified names resolved in the one schema selected from the
        // source database, so both identifiers must share a database.
        Preconditions.checkArgument(
                fromTable.getDatabaseName().equals(toTable.getDatabaseName()),
                "When renaming table in Paimon MaxCompute, the database of source table name "
                        + "and target table name must be the same.");
        setOdpsCurrentSchema(fromTable.getDatabaseName());
        boolean needsRenaming;
        try {
            // Renaming is skipped only when the source is gone and the target already exists,
            // which is the state after a rename that already happened; source absent and target
            // present gives false || false.
            needsRenaming =
                    odps().tables().exists(fromTable.getTableName())
                            || !odps().tables().exists(toTable.getTableName());
        } catch (OdpsException e) {
            throw new RuntimeException(e);
        }

        if (needsRenaming) {
            runOdpsSql(
                    String.format(
                            "ALTER TABLE %s RENAME TO %s;",
                            quoteIdentifier(fromTable.getTableName()),
                            quoteIdentifier(toTable.getTableName())));
        }
    }

    /**
     * Changes are applied in list order, each as its own blocking SQL statement, so a failure
     * partway leaves the earlier changes applied in MaxCompute.
     */
    @Override
    public void alterTable(Identifier identifier, List<SchemaChange> changes) {
        // Only changes on the main branch are synced.
        if (!"main".equals(identifier.getBranchNameOrDefault())) {
            return;
        }

        // Set only after the branch check, so changes on other branches make no MaxCompute call at
        // all.
        setOdpsCurrentSchema(identifier.getDatabaseName());

        for (SchemaChange change : changes) {
            if (change instanceof SchemaChange.UpdateColumnComment) {
                SchemaChange.UpdateColumnComment update =
                        (SchemaChange.UpdateColumnComment) change;
                // The field names are a path into nested types; only top-level columns are
                // supported.
                Preconditions.checkArgument(
                        update.fieldNames().length == 1,
                        "Paimon MaxCompute currently does not support updating nested column comment.");
                String fieldName = update.fieldNames()[0];
                // The new description is escaped for the single-quoted literal, and both names are
                // backtick-quoted.
                runOdpsSql(
                        String.format(
                                "ALTER TABLE %s CHANGE COLUMN %s COMMENT '%s';",
                                quoteIdentifier(identifier.getTableName()),
                                quoteIdentifier(fieldName),
                                escapeSqlString(update.newDescription())));
            } else if (change instanceof SchemaChange.UpdateColumnNullability) {
                SchemaChange.UpdateColumnNullability update =
                        (SchemaChange.UpdateColumnNullability) change;
                // Only a change to nullable passes this check, which is why the statement always
                // ends in NULL.
                Preconditions.checkArgument(
                        update.newNullability(),
                        "Paimon MaxCompute currently does not support changing fields from NULLABLE "
                                + "to NOT NULL.");
                Preconditions.checkArgument(
                        update.fieldNames().length == 1,
                        "Paimon MaxCompute currently does not support updating nested column nullability.");
                String fieldName = update.fieldNames()[0];
                runOdpsSql(
                        String.format(
                                "ALTER TABLE %s CHANGE COLUMN %s NULL;",
                                quoteIdentifier(identifier.getTableName()),
                                quoteIdentifier(fieldName)));
            } else if (change instanceof SchemaChange.UpdateColumnPosition) {
                SchemaChange.UpdateColumnPosition update =
                        (SchemaChange.UpdateColumnPosition) change;
                // Only AFTER moves pass; a move to the first position is rejected before any SQL
                // runs.
                Preconditions.checkArgument(
                        update.move().type().equals(SchemaChange.Move.MoveType.AFTER),
                        "Paimon MaxCompute currently does not support moving one column to the first position.");
                String tableName = identifier.getTableName();
                String columnName = update.move().fieldName();
                String referenceColumnName = update.move().referenceFieldName();
                // This CHANGE COLUMN form repeats the column name and needs its type, so the
                // current type is read back from the MaxCompute table, which also confirms that it
                // is a Paimon table.
                runOdpsSql(
                        String.format(
                                "ALTER TABLE %s CHANGE COLUMN %s %s %s AFTER %s;",
                                quoteIdentifier(tableName),
                                quoteIdentifier(columnName),
                                quoteIdentifier(columnName),
                                getExistingOdpsPaimonTable(identifier.getTableName())
                                        .getSchema()
                                        .getColumn(columnName)
                                        .getTypeInfo()
                                        .getTypeName(),
                                quoteIdentifier(referenceColumnName)));
            } else if (change instanceof SchemaChange.UpdateColumnType) {
                SchemaChange.UpdateColumnType update = (SchemaChange.UpdateColumnType) change;
                Preconditions.checkArgument(
                        update.fieldNames().length == 1,
                        "Paimon MaxCompute currently does not support updating nested column type.");
                String fieldName = update.fieldNames()[0];
                // The new type is the Paimon type mapped by MaxComputeTypeUtils; the column name
                // is given twice because the name itself does not change.
                runOdpsSql(
                        String.format(
                                "ALTER TABLE %s CHANGE COLUMN %s %s %s;",
                                quoteIdentifier(identifier.getTableName()),
                                quoteIdentifier(fieldName),
                                quoteIdentifier(fieldName),
                                MaxComputeTypeUtils.dataTypeToTypeInfo(update.newDataType())
                                        .getTypeName()));
            } else if (change instanceof SchemaChange.DropColumn) {
                SchemaChange.DropColumn update = (SchemaChange.DropColumn) change;
                Preconditions.checkArgument(
                        update.fieldNames().length == 1,
                        "Paimon MaxCompute currently does not support dropping nested column.");
                String fieldName = update.fieldNames()[0];
                // A column already absent from MaxCompute is not dropped again, so replaying the
                // same change does not fail.
                boolean needsDropping =
                        getExistingOdpsPaimonTable(identifier.getTableName())
                                .getSchema()
                                .containsColumn(fieldName);
                if (needsDropping) {
                    runOdpsSql(
                            String.format(
                                    "ALTER TABLE %s DROP COLUMNS %s;",
                                    quoteIdentifier(identifier.getTableName()),
                                    quoteIdentifier(fieldName)));
                }
            } else if (change instanceof SchemaChange.RenameColumn) {
                SchemaChange.RenameColumn update = (SchemaChange.RenameColumn) change;
                Preconditions.checkArgument(
                        update.fieldNames().length == 1,
                        "Paimon MaxCompute currently does not support renaming nested column.");
                String fieldName = update.fieldNames()[0];
                TableSchema odpsSchema =
                        getExistingOdpsPaimonTable(identifier.getTableName()).getSchema();
                // Same rule as the table rename: skipped only when the old name is gone and the
                // new name already exists.
                boolean needsRenaming =
                        odpsSchema.containsColumn(fieldName)
                                || !odpsSchema.containsColumn(update.newName());
                if (needsRenaming) {
                    runOdpsSql(
                            String.format(
                                    "ALTER TABLE %s CHANGE COLUMN %s RENAME TO %s;",
                                    quoteIdentifier(identifier.getTableName()),
                                    quoteIdentifier(fieldName),
                                    quoteIdentifier(update.newName())));
                }
            } else if (change instanceof SchemaChange.AddColumn) {
                SchemaChange.AddColumn update = (SchemaChange.AddColumn) change;
                Preconditions.checkArgument(
                        update.move() == null
                                || update.move().type().equals(SchemaChange.Move.MoveType.AFTER),
                        "Paimon MaxCompute currently does not support moving one column to the first position.");
                String tableName = identifier.getTableName();
                Preconditions.checkArgument(
                        update.fieldNames().length == 1,
                        "Paimon MaxCompute currently does not support adding nested column.");
                String fieldName = update.fieldNames()[0];
                TypeInfo typeInfo = MaxComputeTypeUtils.dataTypeToTypeInfo(update.dataType());
                // With no description the clause is empty and the statement ends with a spare
                // space; otherwise it becomes COMMENT 'text' with the text escaped.
                String comment = update.description();
                if (comment == null) {
                    comment = "";
                } else {
                    comment = String.format("COMMENT '%s'", escapeSqlString(comment));
                }
                boolean needsAdding = true;
                TableSchema odpsSchema =
                        getExistingOdpsPaimonTable(identifier.getTableName()).getSchema();
                // An existing column of the expected type counts as already added; one of another
                // type throws IllegalStateException, for example an existing string column where
                // bigint is expected.
                if (odpsSchema.containsColumn(fieldName)) {
                    Column odpsColumn = odpsSchema.getColumn(fieldName);
                    Preconditions.checkState(
                            odpsColumn.getTypeInfo().equals(typeInfo),
                            String.format(
                                    "Column %s with type %s already exists in table %s, "
                                            + "however we're expecting type %s",
                                    fieldName,
                                    odpsColumn.getTypeInfo().getTypeName(),
                                    tableName,
                                    typeInfo.getTypeName()));
                    needsAdding = false;
                }

                if (needsAdding) {
                    runOdpsSql(
                            String.format(
                                    "ALTER TABLE %s ADD COLUMNS %s %s %s;",
                                    quoteIdentifier(tableName),
                                    quoteIdentifier(fieldName),
                                    typeInfo.getTypeName(),
                                    comment));
                }

                // The move runs even when the column already existed, so a replayed add still
                // places the column after its reference column.
                if (update.move() != null) {
                    runOdpsSql(
                            String.format(
                                    "ALTER TABLE %s CHANGE COLUMN %s %s %s AFTER %s;",
                                    quoteIdentifier(tableName),
                                    quoteIdentifier(fieldName),
                                    quoteIdentifier(fieldName),
                                    typeInfo.getTypeName(),
                                    quoteIdentifier(update.move().referenceFieldName())));
                }
            } else if (change instanceof SchemaChange.RemoveOption) {
                // don't manage properties here
            } else if (change instanceof SchemaChange.SetOption) {
                // don't manage properties here
            } else {
                // Any other change type stops the loop here; changes earlier in the list have
                // already been executed.
                throw new UnsupportedOperationException(
                        "Paimon MaxCompute currently does not support " + change);
            }
        }
    }

    /** Escapes a value for use inside a single-quoted SQL string literal. */
    private static String escapeSqlString(String value) {
        // Backslashes are doubled before quotes are escaped; in the other order the backslash
        // added for each quote would be doubled too. For example, it's becomes it\'s and a\b
        // becomes a\\b, and null stays null.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /** Quotes a name as a backtick-delimited SQL identifier. */
    private static String quoteIdentifier(String name) {
        // Embedded backticks are doubled, so a`b becomes `a``b`.
        return "`" + name.replace("`", "``") + "`";
    }

    @Override
    public void repairTable(Identifier identifier, FileStoreTable table) {
        // Any checked failure from the repair steps surfaces as a RuntimeException.
        uncheck(() -> repairTableImpl(identifier, table));
    }

    @Override
    public void createPartitions(Identifier identifier, List<Map<String, String>> partitions) {
        setOdpsCurrentSchema(identifier.getDatabaseName());
        // Each map is one partition; an empty list makes no MaxCompute call beyond selecting the
        // schema.
        for (Map<String, String> partition : partitions) {
            PartitionSpec partitionSpec = toPartitionSpec(partition);
            // This handle is fetched by name without the storage handler check that the table
            // operations perform.
            Table table = odps().tables().get(identifier.getTableName());
            uncheck(() -> table.createPartition(partitionSpec, true));
        }
    }

    @Override
    public void dropPartitions(Identifier identifier, List<Map<String, String>> partitions) {
        setOdpsCurrentSchema(identifier.getDatabaseName());
        // Each map is one partition, converted to a spec in the same way as in createPartitions.
        for (Map<String, String> partition : partitions) {
            PartitionSpec partitionSpec = toPartitionSpec(partition);
            Table table = odps().tables().get(identifier.getTableName());
            uncheck(() -> table.deletePartition(partitionSpec, true));
        }
    }

    @Override
    public void alterPartitions(Identifier identifier, List<PartitionStatistics> partitions) {
        // Partition statistics are not synced.
    }

    @Override
    public void markDonePartitions(Identifier identifier, List<Map<String, String>> partitions) {
        // Nothing to mark.
    }

    /**
     * Brings the MaxCompute table in line with the Paimon table: it ensures the table exists,
     * recreates it when needRepairing reports a difference, then registers the partitions found by
     * a scan.
     */
    private void repairTableImpl(Identifier identifier, FileStoreTable table) throws Exception {
        setOdpsCurrentSchema(identifier.getDatabaseName());

        // The stored schema is rebuilt as a Schema so that it goes through the same conversion as
        // createTable and can be compared with it.
        Schema schema = toSchema(table.schema());

        Table odpsTable = getOdpsPaimonTable(identifier.getTableName());
        // A missing table is created and then looked up again, so the repair check below runs
        // against the fresh table.
        if (odpsTable == null) {
            createTable(identifier, schema, table.location());
            odpsTable = getExistingOdpsPaimonTable(identifier.getTableName());
        }

        if (needRepairing(odpsTable, schema)) {
            // Recreate the table with the same name and the current schema.
            dropTable(identifier);
            createTable(identifier, schema, table.location());
            // The handle fetched before the drop and recreate is refreshed from MaxCompute.
            odpsTable.reload();
        }

        // Partitions are registered only when the table has partition keys and the option keeps
        // them in the metastore, matching when getOdpsTableSchema emits partition columns.
        int partitionKeyCount = table.partitionKeys().size();
        // An unpartitioned table, or one not partitioned in the metastore, has no partitions to
        // register.
        if (partitionKeyCount == 0
                || !CoreOptions.fromMap(table.options()).partitionedTableInMetastore()) {
            return;
        }

        InnerTableScan scan = table.newScan();
        CoreOptions options = new CoreOptions(table.options());
        // Turns each partition row into a key-to-value map, using the table's default partition
        // name and its legacy naming option.
        InternalRowPartitionComputer partitionComputer =
                new InternalRowPartitionComputer(
                        options.partitionDefaultName(),
                        table.schema().logicalPartitionType(),
                        table.partitionKeys().toArray(new String[0]),
                        options.legacyPartitionName());

        // Every partition the scan lists is registered through createPartitions, in the schema
        // already selected above.
        createPartitions(
                identifier,
                scan.listPartitions().stream()
                        .map(partitionComputer::generatePartValues)
                        .collect(Collectors.toList()));
    }

    /**
     * True when the MaxCompute schema differs from the one createTable would build now, or when
     * the table's jar resources do not match USING_CUSTOM_JAR.
     */
    private boolean needRepairing(Table odpsTable, Schema paimonSchema) {
        // Check table schema
        if (!odpsTable.getSchema().equals(getOdpsTableSchema(paimonSchema))) {
            return true;
        }

        // Check jar resources
        String resources = odpsTable.getResources();
        boolean usingCustomJar = Options.fromMap(paimonSchema.options()).get(USING_CUSTOM_JAR);
        if (!usingCustomJar) {
            return !StringUtils.isNullOrWhitespaceOnly(resources);
        }
        if (resources == null) {
            return true;
        }
        // Only the last path segment is compared, so resources ending in
        // dir/paimon_maxcompute_connector.jar match JAR_NAME, while null resources always need
        // repair when the custom jar is on.
        String[] splits = resources.split("/");
        String jarName = splits[splits.length - 1].trim();
        return !JAR_NAME.equals(jarName);
    }

    private PartitionSpec toPartitionSpec(Map<String, String> partitionMap) {
        // Entries are joined as key=value separated by commas in the map's iteration order, so
        // {dt=x, hr=1} becomes dt=x,hr=1.
        String partitionString =
                partitionMap.entrySet().stream()
                        .map(e -> String.format("%s=%s", e.getKey(), e.getValue()))
                        .collect(Collectors.joining(","));
        return new PartitionSpec(partitionString);
    }

    @Override
    public void close() throws Exception {}

    /**
     * The first call builds the client from the supplier, and later calls return that same
     * instance.
     */
    protected Odps odps() {
        if (odps == null) {
            this.odps = odpsSupplier.get();
        }
        return odps;
    }

    private Schema toSchema(org.apache.paimon.schema.TableSchema tableSchema) {
        return new Schema(
                tableSchema.fields(),
                tableSchema.partitionKeys(),
                tableSchema.primaryKeys(),
                tableSchema.options(),
                tableSchema.comment());
    }

    @Nullable
    private Table getOdpsPaimonTable(String paimonTableName) {
        // Returns null only when no table of that name exists in the current schema; an existing
        // non-Paimon table throws from getExistingOdpsPaimonTable.
        if (uncheck(() -> odps().tables().exists(paimonTableName))) {
            return getExistingOdpsPaimonTable(paimonTableName);
        }

        return null;
    }

    private Table getExistingOdpsPaimonTable(String paimonTableName) {
        Table odpsTable = odps().tables().get(paimonTableName);
        // Every path that alters, drops or recreates a table goes through this check, so a
        // non-Paimon table is never changed.
        Preconditions.checkArgument(
                STORAGE_HANDLER.equals(odpsTable.getStorageHandler()),
                "Odps table "
                        + paimonTableName
                        + " is not a Paimon table. Operation is aborted to avoid unexpected data loss.");
        return odpsTable;
    }

    protected void runOdpsSql(String sql) {
        // Submits the statement on the current client and blocks until it succeeds; any failure
        // becomes a RuntimeException, so callers run their statements strictly one after another.
        uncheck(() -> SQLTask.run(odps(), sql).waitForSuccess());
    }

    /**
     * Called at the start of each table operation with the Paimon database name; it must select
     * the MaxCompute namespace that holds that database's tables.
     */
    protected abstract void setOdpsCurrentSchema(String databaseName);

    /** Convert paimon schema to odps TableSchema. */
    private TableSchema getOdpsTableSchema(Schema schema) {
        // Partition keys are kept only when the table is partitioned in the metastore; otherwise
        // the partition fields become ordinary columns.
        List<String> partitionKeys = new ArrayList<>();
        CoreOptions coreOptions = CoreOptions.fromMap(schema.options());
        if (coreOptions.partitionedTableInMetastore()) {
            partitionKeys.addAll(schema.partitionKeys());
        }

        Column[] partitionColumns = new Column[partitionKeys.size()];
        TableSchema odpsTableSchema = new TableSchema();
        for (DataField field : schema.fields()) {
            Column column =
                    new Column(
                            field.name(),
                            MaxComputeTypeUtils.dataTypeToTypeInfo(field.type()),
                            field.description());
            // Partition columns are placed by their position in the key list, not the field list:
            // fields (a, dt, hr) with keys (hr, dt) give data column a and partition columns hr,
            // dt.
            int index = partitionKeys.indexOf(field.name());
            if (index != -1) {
                partitionColumns[index] = column;
            } else {
                odpsTableSchema.addColumn(column);
            }
        }

        for (Column partition : partitionColumns) {
            odpsTableSchema.addPartitionColumn(partition);
        }

        // The tag field becomes an extra string partition column, allowed only when the schema has
        // no partition keys.
        if (coreOptions.tagToPartitionField() != null) {
            Preconditions.checkArgument(
                    schema.partitionKeys().isEmpty(),
                    "Partition table can not use timeTravelToPartitionField.");
            odpsTableSchema.addPartitionColumn(
                    new Column(
                            coreOptions.tagToPartitionField(),
                            TypeInfoFactory.STRING,
                            "Tag to partition field"));
        }

        return odpsTableSchema;
    }

    /** Runnable that can throw exception to run. */
    protected interface RunnableWithException {
        void run() throws Exception;
    }

    /** Runs the runnable, rethrowing any exception as a {@link RuntimeException}. */
    protected static void uncheck(RunnableWithException runnable) {
        try {
            runnable.run();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls the callable, rethrowing any exception as a {@link RuntimeException}. */
    protected static <T> T uncheck(Callable<T> callable) {
        try {
            return callable.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private String getOdpsLocation(Path path) {
        // Only the dfs and oss schemes are accepted; any other scheme throws
        // UnsupportedOperationException.
        switch (path.toUri().getScheme()) {
            case "dfs":
                return path.toString();
            case "oss":
                String accessKeyId = OssUtils.getAccessKeyId(options);
                String accessKeySecret = OssUtils.getAccessKeySecret(options);
                // Keys are used only when no role is configured and at least one key is set; in
                // that case both must be present or IllegalArgumentException is thrown.
                if (!options.containsKey(ROLEARN_KEY)
                        && (accessKeyId != null || accessKeySecret != null)) {
                    if (accessKeyId != null && accessKeySecret != null) {
                        // RoleArn is not given, try reading AK/SK from catalog properties
                        return String.format(
                                "oss://%s:%s@%s/%s%s",
                                OssUtils.getAccessKeyId(options),
                                OssUtils.getAccessKeySecret(options),
                                OssUtils.getEndpoint(options),
                                OssUtils.getBucket(path),
                                OssUtils.getPath(path));
                    } else {
                        throw new IllegalArgumentException(
                                "You should specify OSS access key and secret both.");
                    }
                } else {
                    // Reached when a role is configured or neither key is set, giving an endpoint,
                    // bucket and path location with no credentials.
                    return String.format(
                            "oss://%s/%s%s",
                            OssUtils.getEndpoint(options),
                            OssUtils.getBucket(path),
                            OssUtils.getPath(path));
                }
            default:
                throw new UnsupportedOperationException(
                        "Unsupported file system " + path.toUri().getScheme());
        }
    }

    private Map<String, String> getSerdeProperties(Path path) {
        Map<String, String> properties = new HashMap<>();
        // The role is passed through as a table property whenever it is set in the catalog
        // options.
        if (options.containsKey(ROLEARN_KEY)) {
            properties.put("odps.properties.rolearn", options.get(ROLEARN_KEY));
        }

        // For OSS paths, the bucket and endpoint are joined as bucket.endpoint under the network
        // property.
        if ("oss".equals(path.toUri().getScheme())) {
            properties.put(
                    "hive.tbl-property.odps.external.subproc.network.white",
                    String.format(
                            "%s.%s",
                            OssUtils.getBucket(path), OssUtils.getEndpoint(this.options)));
        }
        return properties;
    }
}
