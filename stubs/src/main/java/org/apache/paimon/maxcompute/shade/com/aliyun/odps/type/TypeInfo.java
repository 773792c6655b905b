/* Stand-in for the MaxCompute SDK's TypeInfo: a column type, known by its type name. */
package org.apache.paimon.maxcompute.shade.com.aliyun.odps.type;

/** A MaxCompute type such as BIGINT, DECIMAL(10,2) or MAP<STRING,INT>. */
public class TypeInfo {

    private final String typeName;

    /** Takes the name as MaxCompute SQL writes it. */
    public TypeInfo(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeName() {
        return typeName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TypeInfo && typeName.equalsIgnoreCase(((TypeInfo) o).typeName);
    }

    @Override
    public int hashCode() {
        return typeName.toUpperCase().hashCode();
    }

    @Override
    public String toString() {
        return typeName;
    }
}
