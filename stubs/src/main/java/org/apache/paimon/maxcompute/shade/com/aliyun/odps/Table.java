/* Stand-in for the MaxCompute SDK's Table: a handle on one table of a schema, read when used. */
package org.apache.paimon.maxcompute.shade.com.aliyun.odps;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/** A table of a schema, looked up by name on each call. */
public class Table {

    /** What the service keeps of a table. */
    static class Data {
        TableSchema schema;
        String location;
        String storageHandler;
        String resources;
        Map<String, String> serdeProperties;
        String comment;
        Long life;
        final Set<PartitionSpec> partitions = ConcurrentHashMap.newKeySet();
    }

    private final Odps odps;
    private final String schema;
    private final String name;

    Table(Odps odps, String schema, String name) {
        this.odps = odps;
        this.schema = schema;
        this.name = name;
    }

    private Data data() throws OdpsException {
        Data data = odps.tables(odps.getDefaultProject(), schema).get(name);
        if (data == null) {
            throw new OdpsException("Table not found: " + schema + "." + name);
        }
        return data;
    }

    private Data loaded() {
        try {
            return data();
        } catch (OdpsException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * reload() here only checks that the table still exists and keeps nothing, because every
     * getter below reads the shared state again on each call. The SDK's Table instead keeps what
     * it loaded until the next reload(), so changes made through another client show up here
     * without one.
     */
    public void reload() throws OdpsException {
        data();
    }

    public TableSchema getSchema() {
        return loaded().schema;
    }

    public String getStorageHandler() {
        return loaded().storageHandler;
    }

    /** The jars named in the table's USING clause, comma separated; null without one. */
    public String getResources() {
        return loaded().resources;
    }

    public String getLocation() {
        return loaded().location;
    }

    public Map<String, String> getSerDeProperties() {
        return loaded().serdeProperties;
    }

    public Long getLife() {
        return loaded().life;
    }

    public boolean hasPartition(PartitionSpec spec) throws OdpsException {
        return data().partitions.contains(spec);
    }

    public void createPartition(PartitionSpec spec, boolean ifNotExists) throws OdpsException {
        Data data = checked(spec);
        if (!data.partitions.add(spec) && !ifNotExists) {
            throw new OdpsException("Partition already exists: " + spec);
        }
    }

    public void deletePartition(PartitionSpec spec, boolean ifExists) throws OdpsException {
        Data data = checked(spec);
        if (!data.partitions.remove(spec) && !ifExists) {
            throw new OdpsException("Partition not found: " + spec);
        }
    }

    /** The spec must name exactly the table's partition columns. */
    private Data checked(PartitionSpec spec) throws OdpsException {
        Data data = data();
        Set<String> columns =
                data.schema.getPartitionColumns().stream()
                        .map(Column::getName)
                        .collect(Collectors.toSet());
        if (!columns.equals(spec.keys())) {
            throw new OdpsException(
                    "Partition spec " + spec + " does not match the partition columns of " + name);
        }
        return data;
    }
}
