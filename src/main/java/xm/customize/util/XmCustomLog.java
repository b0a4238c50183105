/*
 * Wraps a java.util.logging Logger that writes to a console handler and to a dated file handler,
 * and rolls the file over when the day changes. Call initLogger first; the other methods use the
 * logger and handlers it sets up. CheckLogFile compares the day of the calendar it is given with
 * the day of the open file and calls changeLogFile when they differ. changeLogFile swaps the file
 * handler and then deletes log files older than the retention window. The log overloads either
 * send text straight to the logger or first add SQL state, error code or stack-trace text to it.
 */
package xm.customize.util;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import xm.customize.XmCustomizeConst;

public class XmCustomLog {

	private Logger logger;
	private FileHandler fh;
	private ConsoleHandler ch;
	private Calendar logfiledate;
	private Calendar cur_date;
	public boolean logfilechange = false;
	private final String newLine = System.getProperty("line.separator");

	public void initLogger(String name) throws IOException {
		
		logger = Logger.getLogger(name);
		Date date = new Date();
		logfiledate = Calendar.getInstance();
		cur_date= Calendar.getInstance();
		// Turning off parent handlers keeps the root logger's console handler from printing each
		// record a second time.
		logger.setUseParentHandlers(false);
		try {
			logfiledate.setTime(date);
			// Append mode lets a restart on the same day add to that day's file instead of
			// overwriting it.
			fh = new FileHandler(XmCustomLogFormatter.getLogFileName(date),true);
			fh.setFormatter(new XmCustomLogFormatter());
			// The file handler drops records below WARNING, so info messages are not written to
			// the file.
			fh.setLevel(Level.WARNING);
			logger.addHandler(fh);
		} catch (IOException e) {
			// Even when the file handler cannot be opened, the method goes on and attaches the
			// console handler.
			logger.log(Level.WARNING, "Formatter Assign Failed", e);
		}
		ch = new ConsoleHandler();
		ch.setFormatter(new XmCustomLogFormatter());
		logger.addHandler(ch);
	}
	
	public void log(String msg) {
		logger.info(msg);
	}

	public void close() {
		logger.removeHandler(fh);
		logger.removeHandler(ch);
		fh.close();
	}
	
	public synchronized void changeLogFile(Date date) {

		try {
			logger.removeHandler(fh);
			// The old handler is detached and closed before the new one opens, so records already
			// logged stay in the previous day's file.
			fh.close();
			fh = new FileHandler(XmCustomLogFormatter.getLogFileName(date), true);
			fh.setFormatter(new XmCustomLogFormatter());
			fh.setLevel(Level.WARNING);
			logger.addHandler(fh);
			removeLogFile(date);
		} catch (IOException e) {
			logger.log(Level.WARNING, "Formatter Assign Failed", e);
		}
	}

	// Deletes expired log files day by day, starting at the retention limit, until a day has no file.
	private void removeLogFile(Date date) {

		boolean deleted = false;
		// An example: a rollover on day 20 first checks the file dated day 9, then day 8, and so
		// on, stopping at the first day with no file.
		int retention_days = 11;
		do {
			long diff = XmCustomizeConst.ONE_DAY * retention_days;
			long log_time = date.getTime() - diff;
			String log_file = XmCustomLogFormatter.getLogFileName(new Date(log_time));
			File old_log = new File(log_file);
			try {
				if (old_log.exists()) {
					old_log.delete();
					deleted = true;
				} else {
					deleted = false;
				}
			} catch (Exception e) {
			}
			// This is the lock file that FileHandler creates next to the log, and it is removed
			// whether or not the log itself existed.
			File old_log_lck = new File(log_file + ".lck");
			try {
				if (old_log_lck.exists()) {
					old_log_lck.delete();
				}
			} catch (Exception e) {
			}
			retention_days += 1;
		} while (deleted);
	}

	public void log(Level lv, boolean flag, String msg) {
		// When flag is false the level is ignored and the message is logged at INFO through the
		// synchronized info method.
		if(flag) {
			log(lv,msg);
		} else {
			info(msg);
		}
	}

	public void log(Level lv, boolean flag, String msg, String sqlstate, int errcode) {
		// When flag is set the message is logged at WARNING with the SQL state and error code
		// appended, and otherwise nothing is logged.
		if(!flag) {
			return;
		}
		log(Level.WARNING, msg + " SQLState: " + sqlstate + " ErrorCode: " + errcode);
	}

	public void log(Level lv, String msg) {
		logger.log(lv,msg);
	}
	
	public void log(Level lv, String msg, Exception e) {
		StringBuffer error_msg = new StringBuffer();
		error_msg.append(msg);
		
		if(e != null) {
			// Each stack frame becomes its own indented line, because XmCustomLogFormatter prints
			// only the formatted message and never the attached throwable.
			error_msg.append(newLine + e.getClass() + ": " + e.getMessage());
			StackTraceElement[] elements = e.getStackTrace();
			StackTraceElement element = null;
			for(int i=0,le=elements.length; i<le ; i++) {
				element = elements[i];
				error_msg.append(newLine + "     " + element.getClassName() + "." + element.getMethodName() + "(" + element.getFileName() + ":" + element.getLineNumber() + ")");
			}
		}
		logger.log(lv, error_msg.toString(), e);
	}

	public void log(Level lv, String msg, String sqlstate, int errcode) {
		logger.log(lv,msg + " SQLState: " + sqlstate + " ErrorCode: " + errcode);
	}

	public synchronized void info(String msg) {
		logger.info(msg);
	}
	public synchronized void CheckLogFile(Calendar cur_data) {

		if (cur_data != null) {
			// The calendar is cloned so later changes by the caller do not move the stored date,
			// and a null argument reuses the date stored before.
			cur_date = (Calendar) cur_data.clone();
		}
		// Only the day of the year is compared: for example, a file from day 45 checked on day 46
		// triggers a rollover.
		if((cur_date.get(Calendar.DAY_OF_YEAR) - logfiledate.get(Calendar.DAY_OF_YEAR)) != 0){
			logfiledate = cur_date;
			changeLogFile(logfiledate.getTime());
		}
	}
}
