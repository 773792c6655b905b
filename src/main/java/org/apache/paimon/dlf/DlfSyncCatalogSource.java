/*
 * Extends the DLF Hive catalog so that each metadata change is first made through the parent class
 * and then passed to a list of sync targets through the SyncCatalogSource helper methods. An
 * exception from the parent call stops the method before any target is reached, so targets only
 * hear of changes the metastore accepted. Partition drops reach the targets only for partitions
 * the metastore no longer holds. Partitions created during a table repair are not passed on,
 * because each target repairs the table afterwards. The loader it builds carries the same targets
 * list.
 */
package org.apache.paimon.dlf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.paimon.catalog.CatalogContext;
import org.apache.paimon.catalog.Identifier;
import org.apache.paimon.catalog.MetadataSyncTarget;
import org.apache.paimon.catalog.SyncCatalogSource;
import org.apache.paimon.fs.FileIO;
import org.apache.paimon.hive.SerializableHiveConf;
import org.apache.paimon.partition.PartitionStatistics;
import org.apache.paimon.schema.Schema;
import org.apache.paimon.schema.SchemaChange;
import org.apache.paimon.schema.TableSchema;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.paimon.table.FileStoreTable;

public class DlfSyncCatalogSource extends DlfCatalog implements SyncCatalogSource {

    /**
     * Kept for catalogLoader, which wraps it in a SerializableHiveConf.
     */
    private final HiveConf hiveConf;

    /**
     * The same list instance is returned by targets() and passed to any loader this catalog
     * builds.
     */
    private final List<MetadataSyncTarget> targets;

    /**
     * Set while the metastore repairs a table: the partitions it creates then are not mirrored,
     * since each target's own repair recreates its table first and then registers them.
     */
    private boolean repairingMetastore;

    public DlfSyncCatalogSource(
            FileIO fileIO,
            HiveConf hiveConf,
            CatalogContext context,
            String warehouse,
            List<MetadataSyncTarget> targets) {
        super(fileIO, hiveConf, context, warehouse);
        this.hiveConf = hiveConf;
        this.targets = targets;
    }

    @Override
    public List<MetadataSyncTarget> targets() {
        return targets;
    }

    @Override
    public void createDatabase(String name, boolean ignoreIfExists, Map<String, String> properties)
            throws DatabaseAlreadyExistException {
        super.createDatabase(name, ignoreIfExists, properties);
        createDatabaseInTargets(name);
    }

    @Override
    public void dropDatabase(String name, boolean ignoreIfNotExists, boolean cascade)
            throws DatabaseNotExistException, DatabaseNotEmptyException {
        // Tables are listed before the drop because they cannot be listed once the database is
        // gone, and dropDatabaseInTargets needs their names.
        try {
            List<String> tables = listTables(name);
            super.dropDatabase(name, ignoreIfNotExists, cascade);
            dropDatabaseInTargets(name, tables);
        } catch (DatabaseNotExistException e) {
            // With ignoreIfNotExists true, a missing database changes neither the metastore nor
            // the targets; the exception can come from listTables before the parent is called.
            if (!ignoreIfNotExists) {
                throw e;
            }
        }
    }

    @Override
    public void dropTable(Identifier identifier, boolean ignoreIfNotExists)
            throws TableNotExistException {
        super.dropTable(identifier, ignoreIfNotExists);
        dropTableInTargets(identifier);
    }

    @Override
    public void createTable(Identifier identifier, Schema schema, boolean ignoreIfExists)
            throws TableAlreadyExistException, DatabaseNotExistException {
        super.createTable(identifier, schema, ignoreIfExists);
        createTableInTargets(identifier);
    }

    @Override
    public void renameTable(Identifier fromTable, Identifier toTable, boolean ignoreIfNotExists)
            throws TableNotExistException, TableAlreadyExistException {
        super.renameTable(fromTable, toTable, ignoreIfNotExists);
        renameTableInTargets(fromTable, toTable);
    }

    @Override
    public void alterTable(
            Identifier identifier, List<SchemaChange> changes, boolean ignoreIfNotExists)
            throws TableNotExistException, ColumnAlreadyExistException, ColumnNotExistException {
        super.alterTable(identifier, changes, ignoreIfNotExists);
        alterTableInTargets(identifier, changes);
    }

    @Override
    public void createPartitions(Identifier identifier, List<Map<String, String>> partitions)
            throws TableNotExistException {
        // The parent runs even while repairingMetastore is set; only the step that passes
        // partitions to the targets is skipped.
        super.createPartitions(identifier, partitions);
        if (!repairingMetastore) {
            createPartitionsInTargets(identifier, partitions);
        }
    }

    @Override
    public void dropPartitions(Identifier identifier, List<Map<String, String>> partitions)
            throws TableNotExistException {
        super.dropPartitions(identifier, partitions);

        // only drop partitions in the targets that no longer exist in the metastore
        List<Map<String, String>> toDrop = new ArrayList<>();
        // The schema gives the partition key order that getPartition expects for its value list.
        TableSchema tableSchema = loadTableSchema(identifier);
        for (Map<String, String> partition : partitions) {
            // For keys (dt, hr) and the partition {hr=3, dt=x} this gives [x, 3]; a key missing
            // from the map becomes null.
            List<String> partitionValues =
                    tableSchema.partitionKeys().stream()
                            .map(partition::get)
                            .collect(Collectors.toList());
            // If getPartition returns, the partition still exists in the metastore and is left out
            // of toDrop.
            try {
                getHmsClient()
                        .getPartition(
                                identifier.getDatabaseName(),
                                identifier.getTableName(),
                                partitionValues);
            } catch (NoSuchObjectException e) {
                // Only NoSuchObjectException counts as the partition being gone.
                toDrop.add(partition);
            } catch (Exception e) {
                // Any other metastore error is rethrown unchecked before any target is asked to
                // drop a partition.
                throw new RuntimeException(e);
            }
        }

        // Runs even when toDrop is empty.
        dropPartitionsInTargets(identifier, toDrop);
    }

    @Override
    public void alterPartitions(Identifier identifier, List<PartitionStatistics> partitions)
            throws TableNotExistException {
        super.alterPartitions(identifier, partitions);
        alterPartitionsInTargets(identifier, partitions);
    }

    @Override
    public void markDonePartitions(Identifier identifier, List<Map<String, String>> partitions)
            throws TableNotExistException {
        super.markDonePartitions(identifier, partitions);
        markDonePartitionsInTargets(identifier, partitions);
    }

    @Override
    public void close() throws Exception {
        super.close();

        // Every target gets a close call even after an earlier one fails; the failures are
        // collected here.
        List<Exception> exceptions = new ArrayList<>();
        for (MetadataSyncTarget target : targets) {
            try {
                target.close();
            } catch (Exception e) {
                exceptions.add(e);
            }
        }
        if (!exceptions.isEmpty()) {
            // Each failure is attached as a suppressed exception, so the caller sees all of them
            // in one throw.
            Exception e = new Exception("Failed to close sync catalog.");
            exceptions.forEach(e::addSuppressed);
            throw e;
        }
    }

    @Override
    public void repairDatabase(String databaseName) {
        super.repairDatabase(databaseName);
        // Targets repair in list order after the metastore; an exception from one target stops the
        // ones after it.
        for (MetadataSyncTarget target : targets) {
            target.repairDatabase(databaseName);
        }
    }

    @Override
    public void repairTable(Identifier identifier) throws TableNotExistException {
        // The finally block clears the flag even when the repair fails, so later createPartitions
        // calls pass partitions to the targets again.
        repairingMetastore = true;
        try {
            super.repairTable(identifier);
        } finally {
            repairingMetastore = false;
        }
        for (MetadataSyncTarget target : targets) {
            // getTable runs again for each target after the metastore repair, and its result is
            // cast to FileStoreTable.
            target.repairTable(identifier, (FileStoreTable) getTable(identifier));
        }
    }

    @Override
    public DlfSyncCatalogSourceLoader catalogLoader() {
        // warehouse() and a serializable copy of the HiveConf let the loader build an equivalent
        // catalog; the targets list is passed as the same reference.
        return new DlfSyncCatalogSourceLoader(
                fileIO, new SerializableHiveConf(hiveConf), context, warehouse(), targets);
    }
}
