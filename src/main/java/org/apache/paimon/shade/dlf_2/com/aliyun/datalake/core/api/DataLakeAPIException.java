/*
 * Turns a ResultModel into an unchecked exception whose message ErrorUtil builds from the action
 * constant's name and the result's code, message and request id. The payload is not kept.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.api;

import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.impl.ErrorUtil;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.constant.Action;
import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.model.ResultModel;

/**
 * A failed answer of the service to an action, with its code, message and request id.
 */
public class DataLakeAPIException extends RuntimeException {

    public DataLakeAPIException(ResultModel<?> result, Action action) {
        super(ErrorUtil.toMessage(action.name(), result.code, result.message, result.requestId));
    }
}
