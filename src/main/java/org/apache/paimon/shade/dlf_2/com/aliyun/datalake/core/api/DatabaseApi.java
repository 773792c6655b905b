/*
 * Fetches a catalog's database by name as a ResultModel of Database, which holds only a parameters
 * map. Declares Exception.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.api;

import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.model.Database;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.model.ResultModel;

public interface DatabaseApi {

    ResultModel<Database> getDatabase(String catalogId, String databaseName) throws Exception;
}
