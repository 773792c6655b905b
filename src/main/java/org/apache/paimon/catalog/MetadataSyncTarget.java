/*
 * Declares the calls a metadata mirror receives, one per catalog change, plus repair calls that
 * rebuild the target's view from the catalog and a close. SyncCatalogSource's defaults call these
 * after the catalog change succeeded, each target in turn.
 */
package org.apache.paimon.catalog;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.paimon.fs.Path;
import org.apache.paimon.partition.PartitionStatistics;
import org.apache.paimon.schema.Schema;
import org.apache.paimon.schema.SchemaChange;
import org.apache.paimon.table.FileStoreTable;

/**
 * A system that mirrors the metadata of a catalog. A {@link SyncCatalogSource} hands it each change
 * after the catalog made it. Catalog loaders ship targets, so they are serializable.
 */
public interface MetadataSyncTarget extends Serializable {

    String name();

    void createDatabase(String name);

    /**
     * SyncCatalogSource calls dropTable for each table it listed before the drop, so a target sees
     * dropDatabase after those tables are gone.
     */
    void dropDatabase(String name);

    /** The table has the given schema and lives at the given location. */
    void createTable(Identifier identifier, Schema schema, Path location);

    void dropTable(Identifier identifier);

    /**
     * Receives both the old and the new identifier.
     */
    void renameTable(Identifier fromTable, Identifier toTable);

    void alterTable(Identifier identifier, List<SchemaChange> changes);

    void createPartitions(Identifier identifier, List<Map<String, String>> partitions);

    void dropPartitions(Identifier identifier, List<Map<String, String>> partitions);

    void alterPartitions(Identifier identifier, List<PartitionStatistics> partitions);

    void markDonePartitions(Identifier identifier, List<Map<String, String>> partitions);

    /** Makes the target's database match the catalog's. */
    void repairDatabase(String databaseName);

    /** Makes the target's table match the catalog's table. */
    void repairTable(Identifier identifier, FileStoreTable table);

    /**
     * FileSystemSyncCatalogSource gathers failures from all targets' close calls into one
     * exception.
     */
    void close() throws Exception;
}
