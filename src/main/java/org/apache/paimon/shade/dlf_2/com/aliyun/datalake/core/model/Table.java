/*
 * Holds a table's parameters map by reference, as Database does, with no copy on the way in or
 * out.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.model;

import java.util.Map;

public class Table {
    private final Map<String, String> parameters;

    public Table(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }
}
