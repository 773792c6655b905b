/*
 * Whitespace tests for strings: trim strips spaces, tabs and newlines, so null, "" and " \t" are
 * all blank, and isNotBlank is the plain negation.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.metastore.util;

public class StringUtils {

    /**
     * Null, empty or whitespace only.
     */
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }
}
