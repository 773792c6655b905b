/*
 * Converts between UTF-8 text and standard Base64 in both directions.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.common.impl;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Base64Util {

    /**
     * UTF-8 text in standard Base64 with the trailing '=' left out.
     */
    public static String encodeBase64WithoutPadding(String text) {
        // For example, "ab" gives "YWI" rather than "YWI=".
        return Base64.getEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Accepts text with or without padding.
     */
    public static String decodeBase64(String encoded) {
        // Malformed input, such as characters outside the standard alphabet, throws
        // IllegalArgumentException.
        return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
    }
}
