/*
 * A catalog factory registered under the identifier "dlf"; create passes the context unchanged to
 * DlfCatalogUtils.createDlfCatalog and returns its catalog.
 */
package org.apache.paimon.dlf;

import org.apache.paimon.catalog.Catalog;
import org.apache.paimon.catalog.CatalogContext;
import org.apache.paimon.catalog.CatalogFactory;

public class DlfCatalogFactory implements CatalogFactory {

    private static final String IDENTIFIER = "dlf";

    @Override
    public String identifier() {
        return IDENTIFIER;
    }

    @Override
    public Catalog create(CatalogContext context) {
        return DlfCatalogUtils.createDlfCatalog(context);
    }
}
