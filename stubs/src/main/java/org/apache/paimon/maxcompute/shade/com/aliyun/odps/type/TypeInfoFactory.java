/* Stand-in for the MaxCompute SDK's TypeInfoFactory: MaxCompute's types by name. */
package org.apache.paimon.maxcompute.shade.com.aliyun.odps.type;

import java.util.List;

/** MaxCompute's types. */
public class TypeInfoFactory {

    public static final TypeInfo BOOLEAN = new TypeInfo("BOOLEAN");
    public static final TypeInfo TINYINT = new TypeInfo("TINYINT");
    public static final TypeInfo SMALLINT = new TypeInfo("SMALLINT");
    public static final TypeInfo INT = new TypeInfo("INT");
    public static final TypeInfo BIGINT = new TypeInfo("BIGINT");
    public static final TypeInfo FLOAT = new TypeInfo("FLOAT");
    public static final TypeInfo DOUBLE = new TypeInfo("DOUBLE");
    public static final TypeInfo STRING = new TypeInfo("STRING");
    public static final TypeInfo BINARY = new TypeInfo("BINARY");
    public static final TypeInfo DATE = new TypeInfo("DATE");
    public static final TypeInfo TIMESTAMP = new TypeInfo("TIMESTAMP");
    public static final TypeInfo TIMESTAMP_NTZ = new TypeInfo("TIMESTAMP_NTZ");

    public static TypeInfo getDecimalTypeInfo(int precision, int scale) {
        return new TypeInfo("DECIMAL(" + precision + "," + scale + ")");
    }

    public static TypeInfo getCharTypeInfo(int length) {
        return new TypeInfo("CHAR(" + length + ")");
    }

    public static TypeInfo getVarcharTypeInfo(int length) {
        return new TypeInfo("VARCHAR(" + length + ")");
    }

    public static TypeInfo getArrayTypeInfo(TypeInfo element) {
        return new TypeInfo("ARRAY<" + element.getTypeName() + ">");
    }

    public static TypeInfo getMapTypeInfo(TypeInfo key, TypeInfo value) {
        return new TypeInfo("MAP<" + key.getTypeName() + "," + value.getTypeName() + ">");
    }

    public static TypeInfo getStructTypeInfo(List<String> names, List<TypeInfo> types) {
        StringBuilder sb = new StringBuilder("STRUCT<");
        for (int i = 0; i < names.size(); i++) {
            sb.append(i == 0 ? "" : ",").append(names.get(i)).append(':');
            sb.append(types.get(i).getTypeName());
        }
        return new TypeInfo(sb.append('>').toString());
    }
}
