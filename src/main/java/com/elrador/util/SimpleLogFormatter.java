package com.elrador.util;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Writes only the message of each record, ended with CRLF.
 */
public class SimpleLogFormatter extends Formatter {

    @Override
    public String format(LogRecord record) {
        return record.getMessage() + "\r\n";
    }
}
