/* Stand-in for the MaxCompute SDK's SQLTask: submits one SQL statement to the (stand-in) service. */
package org.apache.paimon.maxcompute.shade.com.aliyun.odps.task;

import org.apache.paimon.maxcompute.shade.com.aliyun.odps.Instance;
import org.apache.paimon.maxcompute.shade.com.aliyun.odps.Odps;
import org.apache.paimon.maxcompute.shade.com.aliyun.odps.OdpsException;

/** Runs SQL in the client's project and current schema. */
public class SQLTask {

    public static Instance run(Odps odps, String sql) throws OdpsException {
        // Runs the statement before returning, where the SDK only submits it.
        return new Instance(odps, sql);
    }
}
