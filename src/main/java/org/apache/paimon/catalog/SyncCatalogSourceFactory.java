/*
 * Creates a sync catalog source from a catalog context and the targets to mirror into.
 */
package org.apache.paimon.catalog;

import java.util.List;

import org.apache.paimon.factories.Factory;

/** Creates a {@link SyncCatalogSource}; found by its identifier through Paimon's FactoryUtil. */
public interface SyncCatalogSourceFactory extends Factory {

    SyncCatalogSource create(CatalogContext context, List<MetadataSyncTarget> targets);
}
