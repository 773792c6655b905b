/* Stand-in for the MaxCompute SDK's Column: a column's name, type and comment. */
package org.apache.paimon.maxcompute.shade.com.aliyun.odps;

import java.util.Objects;

import org.apache.paimon.maxcompute.shade.com.aliyun.odps.type.TypeInfo;

/** A column; equal columns have the same name and type. */
public class Column {

    private final String name;
    private final TypeInfo typeInfo;
    private final String comment;

    public Column(String name, TypeInfo typeInfo, String comment) {
        this.name = name;
        this.typeInfo = typeInfo;
        this.comment = comment;
    }

    public String getName() {
        return name;
    }

    public TypeInfo getTypeInfo() {
        return typeInfo;
    }

    public String getComment() {
        return comment;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Column)) {
            return false;
        }
        Column that = (Column) o;
        return name.equals(that.name) && typeInfo.equals(that.typeInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, typeInfo);
    }

    @Override
    public String toString() {
        return name + " " + typeInfo;
    }
}
