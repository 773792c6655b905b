/* Stand-in for the MaxCompute SDK's PartitionSpec: partition column values such as "dt=1,hr=0". */
package org.apache.paimon.maxcompute.shade.com.aliyun.odps;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Values of the partition columns; equal specs name the same values, in any order. */
public class PartitionSpec {

    private final Map<String, String> values = new LinkedHashMap<>();

    /** Parses "k1=v1,k2=v2". */
    public PartitionSpec(String spec) {
        for (String part : spec.split(",")) {
            String[] kv = part.split("=", 2);
            if (kv.length != 2 || kv[0].trim().isEmpty()) {
                throw new IllegalArgumentException("Invalid partition spec: " + spec);
            }
            values.put(kv[0].trim(), kv[1].trim());
        }
    }

    Set<String> keys() {
        return values.keySet();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PartitionSpec && values.equals(((PartitionSpec) o).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        values.forEach(
                (k, v) -> sb.append(sb.length() == 0 ? "" : ",").append(k).append('=').append(v));
        return sb.toString();
    }
}
