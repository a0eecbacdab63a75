/*
 * Logging helpers; logWithThread prefixes a message with the current thread name, as in "(main) ->
 * message", before passing it to log.
 */
package com.zalsano.emerceupdate2voice.scanner;

public class ExecutorLogger {


    public static void logWithThread(String message) {
        log(String.format("(%s) -> %s", Thread.currentThread().getName(), message));
    }

    public static void log(String request) {
    }

    public static String buildMessage(Object value1, String value2, String value3) {
        return "";
    }
}
