/*
 * Mirrors catalog changes into sync targets through default methods that an implementing catalog
 * calls after its own change succeeded. Each method iterates targets(), so the implementation
 * decides which targets and in what order; most pass the change's arguments straight through.
 */
package org.apache.paimon.catalog;

import java.util.List;
import java.util.Map;

import org.apache.paimon.partition.PartitionStatistics;
import org.apache.paimon.schema.SchemaChange;
import org.apache.paimon.table.FileStoreTable;

/**
 * A catalog that mirrors its changes to sync targets. Each ...InTargets method hands a change that
 * the catalog has made to every target, in order; a target that throws stops the rest.
 */
public interface SyncCatalogSource extends Catalog {

    /**
     * Read on every ...InTargets call; the shown defaults do not copy or cache it.
     */
    List<MetadataSyncTarget> targets();

    default void createDatabaseInTargets(String name) {
        targets().forEach(target -> target.createDatabase(name));
    }

    /** Drops the listed tables of the database, then the database. */
    default void dropDatabaseInTargets(String name, List<String> tables) {
        // Each target gets its tables dropped and then its database, before the next target
        // starts. Example: tables a and b with two targets give t1.dropTable(a), t1.dropTable(b),
        // t1.dropDatabase, then the same for t2.
        for (MetadataSyncTarget target : targets()) {
            tables.forEach(table -> target.dropTable(Identifier.create(name, table)));
            target.dropDatabase(name);
        }
    }

    /** Reads the new table's schema and location back from the catalog. */
    default void createTableInTargets(Identifier identifier) {
        FileStoreTable table;
        // The table must exist by now, since the catalog just created it; a TableNotExistException
        // is rethrown unchecked, as the default declares no checked exceptions.
        try {
            table = (FileStoreTable) getTable(identifier);
        } catch (TableNotExistException e) {
            throw new RuntimeException(e);
        }
        // The table is read once, and every target gets its schema and location, the location
        // being where the catalog placed it.
        targets().forEach(
                target -> target.createTable(identifier, table.schema().toSchema(), table.location()));
    }

    default void dropTableInTargets(Identifier identifier) {
        targets().forEach(target -> target.dropTable(identifier));
    }

    default void renameTableInTargets(Identifier fromTable, Identifier toTable) {
        // Called after the catalog renamed the table, so the old identifier no longer resolves in
        // the catalog.
        targets().forEach(target -> target.renameTable(fromTable, toTable));
    }

    default void alterTableInTargets(Identifier identifier, List<SchemaChange> changes) {
        targets().forEach(target -> target.alterTable(identifier, changes));
    }

    default void createPartitionsInTargets(
            Identifier identifier, List<Map<String, String>> partitions) {
        targets().forEach(target -> target.createPartitions(identifier, partitions));
    }

    default void dropPartitionsInTargets(
            Identifier identifier, List<Map<String, String>> partitions) {
        targets().forEach(target -> target.dropPartitions(identifier, partitions));
    }

    default void alterPartitionsInTargets(
            Identifier identifier, List<PartitionStatistics> partitions) {
        targets().forEach(target -> target.alterPartitions(identifier, partitions));
    }

    default void markDonePartitionsInTargets(
            Identifier identifier, List<Map<String, String>> partitions) {
        targets().forEach(target -> target.markDonePartitions(identifier, partitions));
    }
}
