/*
 * Holds every constructor argument of DlfSyncCatalogSource, with the Hive configuration in
 * serializable form, and load builds a new catalog from them on each call.
 */
package org.apache.paimon.dlf;

import java.util.List;

import org.apache.paimon.catalog.CatalogContext;
import org.apache.paimon.catalog.CatalogLoader;
import org.apache.paimon.catalog.MetadataSyncTarget;
import org.apache.paimon.fs.FileIO;
import org.apache.paimon.hive.SerializableHiveConf;

/** Loader of {@link DlfSyncCatalogSource}. */
public class DlfSyncCatalogSourceLoader implements CatalogLoader {

    private final FileIO fileIO;
    /**
     * Kept in serializable form; load unwraps it with conf() before calling the constructor.
     */
    private final SerializableHiveConf hiveConf;
    private final CatalogContext context;
    private final String warehouse;
    /**
     * Each call of load passes this same list to the new catalog.
     */
    private final List<MetadataSyncTarget> targets;

    public DlfSyncCatalogSourceLoader(
            FileIO fileIO,
            SerializableHiveConf hiveConf,
            CatalogContext context,
            String warehouse,
            List<MetadataSyncTarget> targets) {
        this.fileIO = fileIO;
        this.hiveConf = hiveConf;
        this.context = context;
        this.warehouse = warehouse;
        this.targets = targets;
    }

    @Override
    public DlfSyncCatalogSource load() {
        return new DlfSyncCatalogSource(fileIO, hiveConf.conf(), context, warehouse, targets);
    }
}
