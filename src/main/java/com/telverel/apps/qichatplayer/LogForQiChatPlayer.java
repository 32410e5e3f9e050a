/*
 * Gates calls to android.util.Log behind static per-level switches, all off until setEnabledLevels
 * runs, and shortens tags longer than 23 characters by moving their tail into the message.
 */
package com.telverel.apps.qichatplayer;

import android.util.Log;

class LogForQiChatPlayer {
    /**
     * Static, so levels set through any instance apply to every caller; while a level is false its
     * log method returns before building anything.
     */
    private static boolean debugEnabled = false;
    private static boolean infoEnabled = false;
    private static boolean verboseEnabled = false;
    private static boolean errorEnabled = false;
    private static boolean warningEnabled = false;

    void setEnabledLevels(boolean debug, boolean info, boolean verbose, boolean error, boolean warning) {
        debugEnabled = debug;
        infoEnabled = info;
        verboseEnabled = verbose;
        errorEnabled = error;
        warningEnabled = warning;
    }

    static void logDebug(String tag, String mes) {
        if (!debugEnabled) {
            return;
        }
        String[] tagAndMes = splitTagAndMessage(tag, mes);
        Log.d(tagAndMes[0],tagAndMes[1]);
    }

    static void logWarning(String tag, String mes) {
        if (!warningEnabled) {
            return;
        }
        String[] tagAndMes = splitTagAndMessage(tag, mes);
        Log.w(tagAndMes[0],tagAndMes[1]);
    }

    // Tags longer than the limit are cut and the rest is moved to the front of the message.
    private static String[] splitTagAndMessage(String tag, String mes) {
        final int TAG_LIMIT = 23;
        String[] ret = new String[2];
        if (tag.length() > TAG_LIMIT) {
            // Example: a 30-character tag becomes its first 22 characters plus a dash, and the
            // message becomes a dash, the last 8 characters, " : " and the original message.
            ret[0] = tag.substring(0, TAG_LIMIT - 1) + "-";
            ret[1] = "-" + tag.substring(TAG_LIMIT - 1) + " : " + mes;
        } else {
            ret[0] = tag;
            ret[1] = mes;
        }
        return ret;
    }
}
