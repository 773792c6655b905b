/*
 * Stand-in for the MaxCompute SDK's client and for the MaxCompute service behind it. The service's
 * state (schemas, their tables, columns, partitions and properties) is kept in memory for the whole
 * JVM, one project per endpoint and project name, so every client of one project sees the same
 * tables. Each project has the schema "default".
 */
package org.apache.paimon.maxcompute.shade.com.aliyun.odps;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.paimon.maxcompute.shade.com.aliyun.odps.account.AliyunAccount;

/** A MaxCompute client: a project and a current schema on one endpoint. */
public class Odps {

    public static final String DEFAULT_SCHEMA = "default";

    /** endpoint/project -> schema -> table name -> table. */
    private static final Map<String, Map<String, Map<String, Table.Data>>> PROJECTS =
            new ConcurrentHashMap<>();

    private final AliyunAccount account;
    private String endpoint;
    private String defaultProject;
    private String currentSchema;

    public Odps(AliyunAccount account) {
        this.account = account;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public void setDefaultProject(String defaultProject) {
        this.defaultProject = defaultProject;
    }

    public String getDefaultProject() {
        return defaultProject;
    }

    /** Schema that unqualified table names resolve in; null is "default". */
    public void setCurrentSchema(String currentSchema) {
        this.currentSchema = currentSchema;
    }

    public String getCurrentSchema() {
        return currentSchema == null ? DEFAULT_SCHEMA : currentSchema;
    }

    public Tables tables() {
        return new Tables(this);
    }

    public Schemas schemas() {
        return new Schemas(this);
    }

    /** The schemas of a project of this endpoint. */
    Map<String, Map<String, Table.Data>> project(String project) {
        return PROJECTS.computeIfAbsent(
                endpoint + "/" + project,
                k -> {
                    Map<String, Map<String, Table.Data>> schemas = new ConcurrentHashMap<>();
                    schemas.put(DEFAULT_SCHEMA, new ConcurrentHashMap<>());
                    return schemas;
                });
    }

    /** The tables of a schema of a project; fails when the schema is missing. */
    Map<String, Table.Data> tables(String project, String schema) throws OdpsException {
        Map<String, Table.Data> tables = project(project).get(schema);
        if (tables == null) {
            throw new OdpsException("Schema not found: " + project + "." + schema);
        }
        return tables;
    }
}
