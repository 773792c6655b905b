/*
 * Static helpers read the fs.oss.* keys straight from a raw option map; each returns null when its
 * key is absent. Two more split a Path's URI into its bucket (the URI authority) and the path
 * within the bucket.
 */
package org.apache.paimon.maxcompute;

import java.util.Map;

import org.apache.paimon.fs.Path;

/** Reads the OSS settings that Paimon's OSS file system reads, and splits oss:// paths. */
public class OssUtils {

    public static final String ACCESS_KEY_ID = "fs.oss.accessKeyId";
    public static final String ACCESS_KEY_SECRET = "fs.oss.accessKeySecret";
    public static final String ENDPOINT = "fs.oss.endpoint";

    public static String getAccessKeyId(Map<String, String> options) {
        return options.get(ACCESS_KEY_ID);
    }

    public static String getAccessKeySecret(Map<String, String> options) {
        return options.get(ACCESS_KEY_SECRET);
    }

    public static String getEndpoint(Map<String, String> options) {
        return options.get(ENDPOINT);
    }

    /** The bucket of oss://bucket/a/b: bucket. */
    public static String getBucket(Path path) {
        // A path with no authority, such as /a/b, yields null here.
        return path.toUri().getAuthority();
    }

    /** The path in the bucket of oss://bucket/a/b: /a/b. */
    public static String getPath(Path path) {
        // The result keeps its leading slash, so it is not a bare object key.
        return path.toUri().getPath();
    }
}
