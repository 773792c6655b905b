/*
 * Names a catalog, a database within it or a table within that database, identified by catalog
 * instance id and lower-cased names. Resources are built through the Builder, either directly or
 * by parsing JSON in fromJson. The Builder requires a catalog id and turns blank database and
 * table names into null. getResourceType reports the level from whichever names are left. equals
 * and hashCode both rest on the three fields, so resources can serve as map keys.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.common;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.common.exception.InvalidCredentialsException;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.DlfResourceType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * the resource for dlf, include catalog, database, table
 */
public class DlfResource implements Serializable {
    private static final Logger LOG = LoggerFactory.getLogger(DlfResource.class);
    private static final long serialVersionUID = 5462970364732867135L;
    /**
     * Mapped to the capitalised JSON keys for Jackson binding; fromJson reads the same keys by
     * hand.
     */
    @JsonProperty("CatalogInstanceId")
    private String catalogInstanceId;
    @JsonProperty("DatabaseName")
    private String databaseName;
    @JsonProperty("TableName")
    private String tableName;

    public DlfResource() {
    }

    public String getCatalogInstanceId() {
        return catalogInstanceId;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Hashes the dotted join of the three fields, so a null field becomes the text "null". For
     * example, catalog "c" with no database or table hashes "c.null.null". Resources that are
     * equal under equals yield the same string and hence the same hash.
     */
    @Override
    public int hashCode() {
        return (catalogInstanceId + "." + databaseName + "." + tableName).hashCode();
    }

    /**
     * Compares all three fields with null-safe StringUtils.equals, so two nulls match. Because the
     * Builder lower-cases names, resources built from "Sales" and "sales" are equal.
     */
    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        } else if (other instanceof DlfResource) {
            final DlfResource otherResource = (DlfResource) other;
            return StringUtils.equals(catalogInstanceId, otherResource.catalogInstanceId) &&
                    StringUtils.equals(databaseName, otherResource.databaseName) &&
                    StringUtils.equals(tableName, otherResource.tableName);
        } else {
            return false;
        }
    }

    @JsonIgnore
    public DlfResourceType getResourceType() {
        if (StringUtils.isNotBlank(tableName)) {
            return DlfResourceType.TABLE;
        } else if (StringUtils.isNotBlank(databaseName)) {
            return DlfResourceType.DATABASE;
        } else {
            return DlfResourceType.CATALOG;
        }
    }

    @Override
    public String toString() {
        return "DlfResource{" +
                "catalogInstanceId='" + catalogInstanceId + '\'' +
                ", databaseName='" + databaseName + '\'' +
                ", tableName='" + tableName + '\'' +
                '}';
    }

    /**
     * Missing keys leave the matching field null. A blank or missing "CatalogInstanceId" makes
     * build() throw IllegalArgumentException, which is caught and rethrown below as
     * InvalidCredentialsException, like any JSON parse error.
     */
    public static DlfResource fromJson(String resourceJson) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode root = mapper.readTree(resourceJson);

            Builder builder = DlfResource.builder();

            if (root.has("CatalogInstanceId")) {
                builder.catalogInstanceId(root.get("CatalogInstanceId").asText());
            }
            if (root.has("DatabaseName")) {
                builder.databaseName(root.get("DatabaseName").asText());
            }
            if (root.has("TableName")) {
                builder.tableName(root.get("TableName").asText());
            }

            return builder.build();
        } catch (Exception e) {
            LOG.error("Error parsing resource json ", e);
            throw new InvalidCredentialsException("Error parsing resource json ", e);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The private constructor means instances come only from DlfResource.builder(). Like the token
     * builder, it mutates and returns a single DlfResource.
     */
    public static final class Builder {
        private DlfResource resource;

        private Builder() {
            resource = new DlfResource();
        }


        public Builder catalogInstanceId(String catalogInstanceId) {
            resource.catalogInstanceId = catalogInstanceId;
            return this;
        }

        /**
         * Lower-cases a non-null name so that lookups and equality ignore case; null is stored as
         * null.
         */
        public Builder databaseName(String databaseName) {
            if (databaseName != null) {
                resource.databaseName = databaseName.toLowerCase();
            } else {
                resource.databaseName = null;
            }
            return this;
        }

        public Builder tableName(String tableName) {
            if (tableName != null) {
                resource.tableName = tableName.toLowerCase();
            } else {
                resource.tableName = null;
            }
            return this;
        }

        /**
         * A blank catalog id is rejected. Blank database or table names are normalised to null, so
         * getResourceType and equals never see an empty or whitespace-only name.
         */
        public DlfResource build() {
            if (StringUtils.isBlank(resource.getCatalogInstanceId())) {
                throw new IllegalArgumentException("catalogInstanceId is blank");
            }
            if (StringUtils.isBlank(resource.getDatabaseName())) {
                resource.databaseName = null;
            }
            if (StringUtils.isBlank(resource.getTableName())) {
                resource.tableName = null;
            }
            return resource;
        }
    }
}
