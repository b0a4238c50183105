/*
 * Turns each log record into one line that starts with a timestamp, and builds the dated relative
 * path of the daily log file. XmCustomLog uses the same path both to open a day's file and to find
 * old files to delete.
 */
package xm.customize.util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class XmCustomLogFormatter extends Formatter {

	/**
	 * This one Date instance is reused on every call, which is why format is synchronized.
	 */
	Date date = new Date();
	private static SimpleDateFormat dateformat;
	private static SimpleDateFormat logfileformat;
	private String lineSeparator = System.getProperty("line.separator");

	@Override
	public synchronized String format(LogRecord record) {
		StringBuffer logtext = new StringBuffer();

		if (dateformat == null) {
			dateformat = new SimpleDateFormat("dd HH:mm:ss.SSS");
		}
		// For example, a record made on the 5th at 14:03:07.250 gives the line "05 14:03:07.250 "
		// followed by the message.
		date.setTime(record.getMillis());

		String logtime = dateformat.format(date);
		logtext.append(logtime + " ");

		String message = formatMessage(record);
		logtext.append(message);
		logtext.append(lineSeparator);
		return logtext.toString();
	}

	public static String getLogFileName(Date log_date) {
		StringBuffer logfilename = new StringBuffer();
		
		if (logfileformat == null) {
			logfileformat = new SimpleDateFormat("yyyyMMdd");
		}
		String datefommat = logfileformat.format(log_date);
		// The path is relative to the working directory and ends in XmCustomize_ plus the
		// eight-digit year, month and day, then .log.
		logfilename.append(".." + File.separator + "custom_log" + File.separator);
		logfilename.append("XmCustomize_");				
		logfilename.append(datefommat).append(".log");
		return logfilename.toString();
	}
}
