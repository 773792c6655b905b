/*
 * Fetches a table by catalog id, database name and table name. The Table answer holds only a
 * parameters map.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.api;

import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.model.ResultModel;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.model.Table;

public interface TableApi {

    ResultModel<Table> getTable(String catalogId, String databaseName, String tableName) throws Exception;
}
