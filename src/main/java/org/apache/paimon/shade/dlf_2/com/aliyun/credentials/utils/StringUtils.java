/*
 * Null-safe emptiness test: true for null or zero length; whitespace counts as content.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.credentials.utils;

public class StringUtils {

    public static boolean isEmpty(final CharSequence cs) {
        return cs == null || cs.length() == 0;
    }
}
