/*
 * Forwards verbose, warning and debug log calls to the matching SysLog writer, passing on only the
 * message and ignoring the tag.
 */
package fr.welralin.webrtcclient;

import valrarix._engine30.SysLog;

public class Log {
    public static void v(String tag, String message) {
        SysLog.writeV(message);
    }

    public static void w(String tag, String message) {
        SysLog.writeW(message);
    }

    public static void d(String tag, String message) {
        SysLog.writeD(message);
    }
}
