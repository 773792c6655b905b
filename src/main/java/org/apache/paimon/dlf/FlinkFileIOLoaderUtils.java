/*
 * Builds a new FlinkFileIOLoader on each call; without Flink classes the call throws
 * NoClassDefFoundError.
 */
package org.apache.paimon.dlf;

import org.apache.paimon.flink.FlinkFileIOLoader;
import org.apache.paimon.fs.FileIOLoader;

public class FlinkFileIOLoaderUtils {
    public static FileIOLoader get() {
        return new FlinkFileIOLoader();
    }
}
