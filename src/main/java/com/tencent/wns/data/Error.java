/*
 * Maps WNS result codes to short English texts through one lookup table, and picks the wording for
 * failed logins, where an expired login may use a text from the server config instead.
 */
package com.tencent.wns.data;

import com.tencent.wns.config.ConfigManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Text for the WNS error codes. In this package the name shadows java.lang.Error.
 */
public final class Error {

    /**
     * Filled once by the static block and only read afterwards; several codes share one text, such
     * as 515 and 527 for a read timeout.
     */
    private static final Map<Integer, String> MESSAGES = new HashMap<Integer, String>();

    static {
        MESSAGES.put(0, "success");
        MESSAGES.put(514, "connection reset, reconnecting");
        MESSAGES.put(515, "read timeout");
        MESSAGES.put(517, "bad packet from server");
        MESSAGES.put(519, "network unavailable");
        MESSAGES.put(520, "wns not ready");
        MESSAGES.put(521, "DNS lookup failed");
        MESSAGES.put(522, "invalid parameters");
        MESSAGES.put(525, "login task gave no result");
        MESSAGES.put(526, "packing or decrypting failed, or bad server reply");
        MESSAGES.put(527, "read timeout");
        MESSAGES.put(530, "timeout extended");
        MESSAGES.put(532, "sent, but the connection broke");
        MESSAGES.put(533, "cannot create the account servant");
        MESSAGES.put(539, "success without data");
        MESSAGES.put(548, "config reply");
        MESSAGES.put(554, "TLV decrypt failed");
        MESSAGES.put(555, "TLV decompress failed");
        MESSAGES.put(556, "TLV length mismatch");
        MESSAGES.put(562, "connection could not start");
        MESSAGES.put(571, "score test failed");
        MESSAGES.put(581, "no account info");
        MESSAGES.put(583, "cancelled by logout");
        MESSAGES.put(585, "no B2 ticket in the reply");
        MESSAGES.put(601, "reply could not be decoded");
        MESSAGES.put(606, "access token invalid");
        MESSAGES.put(612, "push dropped: account closed");
        MESSAGES.put(613, "push dropped: guest account");
        MESSAGES.put(614, "push dropped: push disabled");
        MESSAGES.put(1053, "invalid session hash");
        MESSAGES.put(1062, "reconnect required");
        MESSAGES.put(1065, "B2 ticket invalid");
        MESSAGES.put(1903, "login expired");
        MESSAGES.put(1906, "login expired");
        MESSAGES.put(1910, "login expired");
        // This negative code is looked up like the others and counted by getLoginMessage with
        // 1903, 1906 and 1910 as an expired login.
        MESSAGES.put(-1234567, "login expired");
        MESSAGES.put(1907, "push register refused");
        MESSAGES.put(3020, "push register refused");
        MESSAGES.put(1915, "this version is not allowed");
    }

    /**
     * Never null; an unknown code gives "unknown error (code)".
     */
    public static String getErrorMessage(int code) {
        // A code missing from the table, say 999, yields null here and then "unknown error (999)".
        String msg = MESSAGES.get(code);
        return msg != null ? msg : "unknown error (" + code + ")";
    }

    /**
     * Wording for a failed login: the configured "ExpireTimeMsg" for an expired login, otherwise
     * the error message.
     */
    public static String getLoginMessage(int code) {
        // The same four codes carry "login expired" in the table, which is what the caller gets
        // when no configured text exists.
        if (code == 1903 || code == 1906 || code == 1910 || code == -1234567) {
            Object msg = ConfigManager.getInstance().getSetting().getObject("ExpireTimeMsg", null);
            // A missing setting gives the null default, and a non-String value is skipped too;
            // both fall through to the table.
            if (msg instanceof String) {
                return (String) msg;
            }
        }
        return getErrorMessage(code);
    }
}
