/*
 * A java.util.logging Formatter that renders each record as one CRLF-terminated line: timestamp
 * with zone offset, thread name, level, short logger name and message. A stack trace follows when
 * the record carries a throwable.
 */
package com.elrador.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class LogFormatter extends Formatter {
    /**
     * The Z pattern appends the numeric zone offset, for example +0000.
     */
    private SimpleDateFormat dateFormat =
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");

    @Override
    public String format(LogRecord record) {
        Date date = new Date(record.getMillis());
        StringBuffer buffer = new StringBuffer();

        buffer.append(dateFormat.format(date) + " ");
        // The name comes from the thread calling format, which is not always the thread that
        // created the record.
        buffer.append("[" + Thread.currentThread().getName() + "] ");
        buffer.append("[" + record.getLevel() + "] ");

        String category = record.getLoggerName();
        if (category != null) {
            // Keeps only the last segment: "com.elrador.util.FileUtility" becomes "FileUtility". A
            // name ending in a dot is kept whole.
            int dot = category.lastIndexOf('.');
            if (dot != -1 && dot < category.length() - 1) {
                buffer.append(category.substring(dot + 1));
            } else {
                buffer.append(category);
            }
            buffer.append(" - ");
        }

        buffer.append(record.getMessage());
        buffer.append("\r\n");

        if (null != record.getThrown()) {
            // The trace starts on the same line as "Stacktrace: ".
            buffer.append("Stacktrace: ");

            java.io.StringWriter sw = new java.io.StringWriter();
            java.io.PrintWriter pw = new java.io.PrintWriter(sw);
            record.getThrown().printStackTrace(pw);

            buffer.append(sw.toString());
            buffer.append("\r\n");
        }

        return buffer.toString();
    }
}
