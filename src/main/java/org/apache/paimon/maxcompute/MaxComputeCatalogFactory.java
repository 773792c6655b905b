/*
 * Registers the MaxCompute catalog under the identifier maxcompute. On creation it builds a
 * file-system sync catalog with exactly one sync target, made by MaxComputeSyncTargetFactory from
 * the catalog options.
 */
package org.apache.paimon.maxcompute;

import java.util.Collections;

import org.apache.paimon.catalog.Catalog;
import org.apache.paimon.catalog.CatalogContext;
import org.apache.paimon.catalog.CatalogFactory;
import org.apache.paimon.catalog.FileSystemSyncCatalogSourceFactory;
import org.apache.paimon.fs.FileIO;
import org.apache.paimon.fs.Path;

/** Factory to create a file system sync catalog for MaxCompute externally-managed tables. */
public class MaxComputeCatalogFactory implements CatalogFactory {

    private static final String IDENTIFIER = "maxcompute";

    @Override
    public String identifier() {
        return IDENTIFIER;
    }

    @Override
    public Catalog create(FileIO fileIO, Path warehouse, CatalogContext context) {
        // The full catalog options map goes to the target factory, which lets the target read the
        // role and OSS keys from it.
        return new FileSystemSyncCatalogSourceFactory()
                .create(
                        fileIO,
                        warehouse,
                        context,
                        Collections.singletonList(
                                new MaxComputeSyncTargetFactory().create(context.options().toMap())));
    }
}
