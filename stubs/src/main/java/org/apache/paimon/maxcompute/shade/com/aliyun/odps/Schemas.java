/* Stand-in for the MaxCompute SDK's Schemas: the schemas of the client's project. */
package org.apache.paimon.maxcompute.shade.com.aliyun.odps;

/** Schemas of the client's default project. */
public class Schemas {

    private final Odps odps;

    Schemas(Odps odps) {
        this.odps = odps;
    }

    public boolean exists(String name) throws OdpsException {
        return odps.project(odps.getDefaultProject()).containsKey(name);
    }
}
