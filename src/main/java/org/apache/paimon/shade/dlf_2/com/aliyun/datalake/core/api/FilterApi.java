/*
 * Declares nine calls of the auth service: a set, a delete and a get for each of column masks,
 * column filters and row filters, each with its own request type. Set and delete answer with Void,
 * so only the ResultModel's success flag and code tell the outcome. None of the methods declares a
 * checked exception.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.api;

import java.util.List;

import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.DeleteColumnFilterRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.DeleteColumnMaskRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.DeleteRowFilterRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.GetColumnFilterRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.GetColumnMaskRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.GetRowFilterRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.SetColumnFilterRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.SetColumnMaskRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.request.SetRowFilterRequest;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.model.ResultModel;

/**
 * The auth service's column masks, column filters and row filters of a principal on a table.
 */
public interface FilterApi {

    ResultModel<Void> setColumnMask(SetColumnMaskRequest request);

    ResultModel<Void> setColumnFilter(SetColumnFilterRequest request);

    ResultModel<Void> setRowFilter(SetRowFilterRequest request);

    ResultModel<Void> deleteColumnMask(DeleteColumnMaskRequest request);

    ResultModel<Void> deleteColumnFilter(DeleteColumnFilterRequest request);

    ResultModel<Void> deleteRowFilter(DeleteRowFilterRequest request);

    /**
     * Masks and column filters are read back as lists of strings, while getRowFilter returns a
     * single string.
     */
    ResultModel<List<String>> getColumnMask(GetColumnMaskRequest request);

    ResultModel<List<String>> getColumnFilter(GetColumnFilterRequest request);

    ResultModel<String> getRowFilter(GetRowFilterRequest request);
}
