/*
 * The catalog part of a MetaResource whose type is CATALOG, identified by catalog id.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.resource;

public class CatalogResource {
    private String catalogId;

    public String getCatalogId() {
        return catalogId;
    }

    public CatalogResource setCatalogId(String catalogId) {
        this.catalogId = catalogId;
        return this;
    }
}
