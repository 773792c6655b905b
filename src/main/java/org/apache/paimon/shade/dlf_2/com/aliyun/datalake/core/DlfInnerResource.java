/*
 * Serializable description of a catalog, database or table, carrying UUIDs and names. Its type is
 * derived from which UUIDs are set. Instances are made only through the builder, which requires a
 * non-blank catalog UUID and writes the private fields directly.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core;

import java.io.Serializable;

import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.metastore.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DlfInnerResource implements Serializable {
    private static final Logger LOG = LoggerFactory.getLogger(DlfInnerResource.class);
    private static final long serialVersionUID = 3244625996425465031L;
    private String catalogUuid;

    private String catalogName;

    private String databaseUuid;

    private String databaseName;

    private String tableUuid;

    private String tableName;

    /**
     * Defaults to true unless the builder sets it. It is not included in toString.
     */
    private boolean useUuid = true;


    public static Builder builder() {
        return new Builder();
    }

    public String getCatalogUuid() {
        return catalogUuid;
    }

    public String getDatabaseUuid() {
        return databaseUuid;
    }

    public String getTableUuid() {
        return tableUuid;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getTableName() {
        return tableName;
    }

    public boolean isUseUuid() {
        return useUuid;
    }

    /**
     * The most specific non-blank UUID decides the type. A non-blank tableUuid gives TABLE even
     * when databaseUuid is blank. Names never affect the result. IdentifierUtil uses this result
     * to decide how many UUIDs go into a token key.
     */
    public DlfResourceType getResourceType() {
        if (StringUtils.isNotBlank(this.tableUuid)) {
            return DlfResourceType.TABLE;
        } else if (StringUtils.isNotBlank(this.databaseUuid)) {
            return DlfResourceType.DATABASE;
        } else {
            return DlfResourceType.CATALOG;
        }
    }

    @Override
    public String toString() {
        return "DlfInnerResource{" +
                "catalogUuid='" + catalogUuid + '\'' +
                ", catalogName='" + catalogName + '\'' +
                ", databaseUuid='" + databaseUuid + '\'' +
                ", databaseName='" + databaseName + '\'' +
                ", tableUuid='" + tableUuid + '\'' +
                ", tableName='" + tableName + '\'' +
                '}';
    }


    /**
     * Fields are written in place on one resource, and build returns that same object each time.
     */
    public static final class Builder {
        private final DlfInnerResource resource;

        private Builder() {
            resource = new DlfInnerResource();
        }

        public Builder catalogUuid(String catalogUuid) {
            resource.catalogUuid = catalogUuid;
            return this;
        }

        public Builder databaseUuid(String databaseUuid) {
            resource.databaseUuid = databaseUuid;
            return this;
        }

        public Builder tableUuid(String tableUuid) {
            resource.tableUuid = tableUuid;
            return this;
        }

        public Builder catalogName(String catalogName) {
            resource.catalogName = catalogName;
            return this;
        }

        public Builder databaseName(String databaseName) {
            resource.databaseName = databaseName;
            return this;
        }

        public Builder tableName(String tableName) {
            resource.tableName = tableName;
            return this;
        }

        public Builder useUuid(boolean useUuid) {
            resource.useUuid = useUuid;
            return this;
        }

        /**
         * Only catalogUuid is checked. Missing database or table UUIDs just lower the resource
         * type.
         */
        public DlfInnerResource build() {
            if (StringUtils.isBlank(resource.getCatalogUuid())) {
                throw new IllegalArgumentException("catalogUuid is blank");
            }
            return resource;
        }
    }
}
