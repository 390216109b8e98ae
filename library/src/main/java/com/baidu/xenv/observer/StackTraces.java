/*
 * Turns a Throwable's stack trace into a string. It returns "" for null input, for any failure,
 * and for any error whose chain of causes contains an UnknownHostException.
 */
package com.baidu.xenv.observer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;

public class StackTraces {
    public static int errorCode;

    static {
        new ThreadLocal<>();
    }

    public static String getStackTraceString(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        // Follows getCause until it reaches null; for example, an IOException that wraps an
        // UnknownHostException gives "".
        Throwable cause = throwable;
        while (cause != null) {
            try {
                if (cause instanceof UnknownHostException) {
                    return "";
                }
                cause = cause.getCause();
            } catch (Throwable t) {
                return "";
            }
        }
        StringWriter stringWriter = null;
        try {
            stringWriter = new StringWriter();
            // printStackTrace writes the whole trace, causes included, into the StringWriter.
            // Closing a StringWriter has no effect, but close still declares IOException, which is
            // why it is caught.
            throwable.printStackTrace(new PrintWriter(stringWriter));
            String trace = stringWriter.toString();
            try {
                stringWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return trace;
        } catch (Throwable t) {
            if (stringWriter != null) {
                try {
                    stringWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return "";
        }
    }
}
