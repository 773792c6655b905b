/*
 * Turns auth-service error text into readable messages and into failed ResultModel values; the
 * static helpers are independent and share only the compiled CODED pattern.
 */
package org.apache.paimon.shade.dlf_2.com.aliyun.datalake.auth.impl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.paimon.shade.dlf_2.com.aliyun.datalake.core.model.ResultModel;

public class ErrorUtil {
    /**
     * A denial reason, as the auth service writes it: "Code: message".
     */
    private static final Pattern CODED = Pattern.compile("(\\w+): (.*)", Pattern.DOTALL);

    public static String toMessage(String action, String code, String message, String requestId) {
        return String.join(" ", "Action:", action, "ErrorCode:", code, "Message:", message, "RequestId:", requestId);
    }

    /**
     * The reason trimmed; none gives "".
     */
    public static String accessDeniedReasonToMsg(String reason) {
        return reason == null ? "" : reason.trim();
    }

    /**
     * A failed result with the code and message of "Code: message"; text without a code gets the
     * code "" and stays the message.
     */
    public static ResultModel<Void> errorMsgToResult(String msg) {
        // A null msg throws NullPointerException here.
        Matcher matcher = CODED.matcher(msg);
        return matcher.matches() ? new ResultModel<>(false, matcher.group(1), matcher.group(2), null, null)
                : new ResultModel<>(false, "", msg, null, null);
    }
}
