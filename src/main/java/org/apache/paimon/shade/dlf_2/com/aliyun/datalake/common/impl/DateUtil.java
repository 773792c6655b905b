/*
 * Parses token-service timestamps into java.util.Date, the type DlfToken stores its expiration and
 * update times in.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.common.impl;

import java.time.Instant;
import java.util.Date;

import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.metastore.util.StringUtils;

public class DateUtil {

    /**
     * The token service writes times in UTC, ISO 8601, such as "2024-05-01T10:00:00Z". Null or
     * blank text gives null; other text throws DateTimeParseException.
     */
    public static Date strToDate(String text) {
        // Fractional seconds, such as "10:00:00.5Z", also parse.
        return StringUtils.isBlank(text) ? null : Date.from(Instant.parse(text));
    }
}
