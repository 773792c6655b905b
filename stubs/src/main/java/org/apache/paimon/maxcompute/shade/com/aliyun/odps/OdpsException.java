/* Stand-in for the MaxCompute SDK's OdpsException: a failure reported by the MaxCompute service. */
package org.apache.paimon.maxcompute.shade.com.aliyun.odps;

/** A failed MaxCompute request. */
public class OdpsException extends Exception {

    private static final long serialVersionUID = 1L;

    public OdpsException(String message) {
        super(message);
    }
}
