/*
 * Builds DlfCatalog and DlfSyncCatalogSource instances from a catalog context. Both paths resolve
 * the warehouse from the context, get a FileIO for it and check or create its directory, build a
 * HiveConf from the context, and pass the warehouse as a string. The sync variant also receives
 * the targets it mirrors into.
 */
package org.apache.paimon.dlf;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import org.apache.paimon.catalog.CatalogContext;
import org.apache.paimon.catalog.CatalogFactory;
import org.apache.paimon.catalog.MetadataSyncTarget;
import org.apache.paimon.fs.FileIO;
import org.apache.paimon.fs.Path;
import org.apache.paimon.hive.HiveCatalog;

/**
 * Builds DLF catalogs from a catalog context: Paimon's HiveConf of the context (which holds the
 * catalog's options too), the warehouse and its FileIO.
 */
public class DlfCatalogUtils {

    public static DlfCatalog createDlfCatalog(CatalogContext context) {
        // Resolved once and used for both the FileIO and the warehouse string, so both see the
        // same location.
        Path warehouse = CatalogFactory.warehouse(context);
        return new DlfCatalog(
                fileIO(warehouse, context),
                HiveCatalog.createHiveConf(context),
                context,
                warehouse.toString());
    }

    public static DlfSyncCatalogSource createDlfSyncCatalogSource(
            CatalogContext context, List<MetadataSyncTarget> targets) {
        Path warehouse = CatalogFactory.warehouse(context);
        return new DlfSyncCatalogSource(
                fileIO(warehouse, context),
                HiveCatalog.createHiveConf(context),
                context,
                warehouse.toString(),
                targets);
    }

    /**
     * Shared by both builders, so neither creates a catalog before the warehouse directory has
     * been checked or created.
     */
    private static FileIO fileIO(Path warehouse, CatalogContext context) {
        try {
            FileIO fileIO = FileIO.get(warehouse, context);
            fileIO.checkOrMkdirs(warehouse);
            return fileIO;
        } catch (IOException e) {
            // Rethrown unchecked because the public builders declare no checked exceptions.
            throw new UncheckedIOException(e);
        }
    }
}
