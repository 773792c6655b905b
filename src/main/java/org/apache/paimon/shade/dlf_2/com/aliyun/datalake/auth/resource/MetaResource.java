/*
 * A tagged union of three resource parts: resourceType holds a ResourceType name as a plain
 * string, and the matching part is read through the getter for that level. Nothing here checks
 * that the tag and the set part agree, and all setters chain.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.resource;

/**
 * A catalog, database or table, as its ResourceType name says; the part of that type is set.
 */
public class MetaResource {
    /**
     * For a table, for example "TABLE" with a TableResource giving the database and table; the
     * other two parts need not be set.
     */
    private String resourceType;
    private CatalogResource catalogResource;
    private DatabaseResource databaseResource;
    private TableResource tableResource;

    public String getResourceType() {
        return resourceType;
    }

    public MetaResource setResourceType(String resourceType) {
        this.resourceType = resourceType;
        return this;
    }

    public CatalogResource getCatalogResource() {
        return catalogResource;
    }

    public MetaResource setCatalogResource(CatalogResource catalogResource) {
        this.catalogResource = catalogResource;
        return this;
    }

    public DatabaseResource getDatabaseResource() {
        return databaseResource;
    }

    public MetaResource setDatabaseResource(DatabaseResource databaseResource) {
        this.databaseResource = databaseResource;
        return this;
    }

    public TableResource getTableResource() {
        return tableResource;
    }

    public MetaResource setTableResource(TableResource tableResource) {
        this.tableResource = tableResource;
        return this;
    }
}
