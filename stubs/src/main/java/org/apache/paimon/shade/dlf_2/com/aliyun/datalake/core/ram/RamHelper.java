/*
 * Stand-in for STS, which names the principal of an access key pair. It knows the keys that the
 * DLF token service stand-in issued, as the user they were issued for, and the pairs listed in the
 * system property dlf.stub.ram.keys ("accessKeyId:accessKeySecret:principalArn" entries split by
 * ';'). It refuses any other pair.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.ram;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.DlfInnerConfig;

public class RamHelper {
    private static final Map<String, String[]> ISSUED = new ConcurrentHashMap<>();
    private final DlfInnerConfig config;

    public RamHelper(DlfInnerConfig config) {
        this.config = config;
    }

    public static void register(String accessKeyId, String accessKeySecret, String principalArn) {
        ISSUED.put(accessKeyId, new String[] {accessKeySecret, principalArn});
    }

    public String getActualPrincipalArn() throws Exception {
        Map<String, String[]> known = new HashMap<>(ISSUED);
        for (String entry : System.getProperty("dlf.stub.ram.keys", "").split(";")) {
            String[] parts = entry.split(":", 3);
            if (parts.length == 3) {
                known.put(parts[0], new String[] {parts[1], parts[2]});
            }
        }
        String[] pair = known.get(config.getAccessKeyId());
        if (pair == null || !pair[0].equals(config.getAccessKeySecret())) {
            throw new Exception("InvalidAccessKeyId: access key " + config.getAccessKeyId() + " is not known");
        }
        return pair[1];
    }
}
