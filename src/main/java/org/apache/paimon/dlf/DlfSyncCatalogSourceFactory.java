/*
 * A sync catalog source factory registered under "dlf"; create passes the context and the targets
 * list unchanged to DlfCatalogUtils.createDlfSyncCatalogSource.
 */
package org.apache.paimon.dlf;

import java.util.List;

import org.apache.paimon.catalog.CatalogContext;
import org.apache.paimon.catalog.MetadataSyncTarget;
import org.apache.paimon.catalog.SyncCatalogSource;
import org.apache.paimon.catalog.SyncCatalogSourceFactory;

public class DlfSyncCatalogSourceFactory implements SyncCatalogSourceFactory {

    /**
     * This is the same identifier as DlfCatalogFactory, but it is looked up through the
     * sync-source factory interface.
     */
    private static final String IDENTIFIER = "dlf";

    @Override
    public String identifier() {
        return IDENTIFIER;
    }

    @Override
    public SyncCatalogSource create(CatalogContext context, List<MetadataSyncTarget> targets) {
        return DlfCatalogUtils.createDlfSyncCatalogSource(context, targets);
    }
}
