/* Stand-in for the MaxCompute SDK's Tables: the tables of the client's current schema. */
package org.apache.paimon.maxcompute.shade.com.aliyun.odps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Tables of the client's default project, in its current schema. */
public class Tables {

    private final Odps odps;

    Tables(Odps odps) {
        this.odps = odps;
    }

    private Map<String, Table.Data> current() throws OdpsException {
        return odps.tables(odps.getDefaultProject(), odps.getCurrentSchema());
    }

    public boolean exists(String name) throws OdpsException {
        return current().containsKey(name);
    }

    /** A handle on the table; it is looked up when used. */
    public Table get(String name) {
        return new Table(odps, odps.getCurrentSchema(), name);
    }

    public void delete(String name) throws OdpsException {
        if (current().remove(name) == null) {
            throw new OdpsException("Table not found: " + name);
        }
    }

    /** Creates an external table in the current schema of the given project. */
    public void createExternal(
            String projectName,
            String tableName,
            TableSchema schema,
            String location,
            String storageHandler,
            List<String> usingResources,
            Map<String, String> serdeProperties,
            String comment,
            boolean ifNotExists,
            Long lifeCycle,
            Map<String, String> hints,
            Map<String, String> aliases)
            throws OdpsException {
        // Ignores hints and aliases, which the SDK sends along with the create job. The table goes
        // straight into the in-memory schema rather than being created by SQL.
        Table.Data table = new Table.Data();
        table.schema = new TableSchema();
        table.schema.columns.addAll(schema.getColumns());
        table.schema.partitionColumns.addAll(schema.getPartitionColumns());
        table.location = location;
        table.storageHandler = storageHandler;
        table.resources = usingResources == null ? null : String.join(",", usingResources);
        table.serdeProperties = new HashMap<>(serdeProperties);
        table.comment = comment;
        table.life = lifeCycle;
        if (odps.tables(projectName, odps.getCurrentSchema()).putIfAbsent(tableName, table) != null
                && !ifNotExists) {
            throw new OdpsException("Table already exists: " + tableName);
        }
    }
}
