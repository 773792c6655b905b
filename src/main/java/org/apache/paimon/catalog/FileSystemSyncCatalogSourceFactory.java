/*
 * Builds a file system catalog that mirrors every metadata change to a list of sync targets. Each
 * overridden write method first lets FileSystemCatalog do the work, then calls the matching
 * ...InTargets default of SyncCatalogSource, which walks the shared target list in order. Repair
 * calls go only to the targets, since the file system is the source they are rebuilt from. Closing
 * closes the file system catalog and then every target. The catalog loader builds a new instance
 * over the same warehouse, options and target list, so catalogs opened elsewhere keep syncing.
 */
package org.apache.paimon.catalog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.paimon.fs.FileIO;
import org.apache.paimon.fs.Path;
import org.apache.paimon.options.Options;
import org.apache.paimon.partition.PartitionStatistics;
import org.apache.paimon.schema.Schema;
import org.apache.paimon.schema.SchemaChange;
import org.apache.paimon.table.FileStoreTable;

/** Creates a file system catalog that mirrors its changes to sync targets. */
public class FileSystemSyncCatalogSourceFactory {

    /**
     * Only the context's options are kept; the catalog uses the given target list itself, in its
     * order, as its targets() result.
     */
    public SyncCatalogSource create(
            FileIO fileIO,
            Path warehouse,
            CatalogContext context,
            List<MetadataSyncTarget> targets) {
        return new FileSystemSyncCatalogSource(fileIO, warehouse, context.options(), targets);
    }

    /**
     * Each change goes to the file system first and is then mirrored to every target. If the file
     * system change throws, no target is touched; if a target throws, later targets are skipped.
     */
    private static class FileSystemSyncCatalogSource extends FileSystemCatalog
            implements SyncCatalogSource {

        /**
         * Kept so that catalogLoader can rebuild an equal catalog on the same warehouse.
         */
        private final Path warehouse;
        /**
         * Order matters: targets are called in list order, and one that throws stops those after
         * it.
         */
        private final List<MetadataSyncTarget> targets;

        private FileSystemSyncCatalogSource(
                FileIO fileIO, Path warehouse, Options options, List<MetadataSyncTarget> targets) {
            super(fileIO, warehouse, options);
            this.warehouse = warehouse;
            this.targets = targets;
        }

        @Override
        public List<MetadataSyncTarget> targets() {
            return targets;
        }

        @Override
        public void createDatabase(
                String name, boolean ignoreIfExists, Map<String, String> properties)
                throws DatabaseAlreadyExistException {
            super.createDatabase(name, ignoreIfExists, properties);
            // Runs only when the file system call returned, including when ignoreIfExists let an
            // existing database pass, so targets are also asked to create it then.
            createDatabaseInTargets(name);
        }

        @Override
        public void dropDatabase(String name, boolean ignoreIfNotExists, boolean cascade)
                throws DatabaseNotExistException, DatabaseNotEmptyException {
            // listTables throws DatabaseNotExistException for a missing database even when
            // ignoreIfNotExists is set, so the catch covers both that lookup and the drop; when
            // the exception is swallowed, no target is touched.
            try {
                // The tables can only be listed before the drop.
                List<String> tables = listTables(name);
                super.dropDatabase(name, ignoreIfNotExists, cascade);
                dropDatabaseInTargets(name, tables);
            } catch (DatabaseNotExistException e) {
                if (!ignoreIfNotExists) {
                    throw e;
                }
            }
        }

        @Override
        public void dropTable(Identifier identifier, boolean ignoreIfNotExists)
                throws TableNotExistException {
            super.dropTable(identifier, ignoreIfNotExists);
            // Targets are asked to drop the table even when ignoreIfNotExists let a missing table
            // pass in the file system.
            dropTableInTargets(identifier);
        }

        @Override
        public void createTable(Identifier identifier, Schema schema, boolean ignoreIfExists)
                throws TableAlreadyExistException, DatabaseNotExistException {
            super.createTable(identifier, schema, ignoreIfExists);
            // Must follow the create: createTableInTargets reads the new table's schema and
            // location back from this catalog.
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
                throws TableNotExistException, ColumnAlreadyExistException,
                        ColumnNotExistException {
            super.alterTable(identifier, changes, ignoreIfNotExists);
            alterTableInTargets(identifier, changes);
        }

        @Override
        public void createPartitions(Identifier identifier, List<Map<String, String>> partitions)
                throws TableNotExistException {
            super.createPartitions(identifier, partitions);
            createPartitionsInTargets(identifier, partitions);
        }

        @Override
        public void dropPartitions(Identifier identifier, List<Map<String, String>> partitions)
                throws TableNotExistException {
            super.dropPartitions(identifier, partitions);
            dropPartitionsInTargets(identifier, partitions);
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

        /** The file system holds the truth: only the targets are repaired, after a check. */
        @Override
        public void repairDatabase(String databaseName) {
            // The database is looked up in the file system before any target is asked to repair
            // it, so a missing database fails before targets change.
            uncheck(() -> getDatabase(databaseName));
            targets.forEach(target -> target.repairDatabase(databaseName));
        }

        @Override
        public void repairTable(Identifier identifier) throws TableNotExistException {
            // The table is loaded again for each target; with no targets nothing is loaded and no
            // TableNotExistException is thrown. A missing table throws before the first target is
            // repaired.
            for (MetadataSyncTarget target : targets) {
                target.repairTable(identifier, (FileStoreTable) getTable(identifier));
            }
        }

        /** Closes every target; their failures are suppressed exceptions of one. */
        @Override
        public void close() throws Exception {
            super.close();
            // Every target is tried even after an earlier one failed, so one failing target does
            // not leave the rest open.
            List<Exception> exceptions = new ArrayList<>();
            for (MetadataSyncTarget target : targets) {
                try {
                    target.close();
                } catch (Exception e) {
                    exceptions.add(e);
                }
            }
            // Example: two of three targets fail to close; one exception is thrown carrying both
            // failures as suppressed exceptions.
            if (!exceptions.isEmpty()) {
                Exception e = new Exception("Failed to close sync catalog.");
                exceptions.forEach(e::addSuppressed);
                throw e;
            }
        }

        /** Loads an equal catalog on the same targets, so tables' commits reach them too. */
        @Override
        public CatalogLoader catalogLoader() {
            // fileIO and catalogOptions come from the file system catalog superclass.
            return loader(fileIO, warehouse, catalogOptions, targets);
        }

        private static CatalogLoader loader(
                FileIO fileIO, Path warehouse, Options options, List<MetadataSyncTarget> targets) {
            // Built in a static method so the lambda captures only these four values and not the
            // enclosing catalog instance.
            return () -> new FileSystemSyncCatalogSource(fileIO, warehouse, options, targets);
        }
    }
}
