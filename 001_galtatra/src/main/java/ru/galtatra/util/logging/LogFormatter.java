/*
 * Formats each log record as one line: a timestamp of two-digit day.month.year
 * hour:minute:second.millisecond, a space, the record's message and, if a throwable is attached,
 * either its full stack trace on following lines or just its message.
 */
package ru.galtatra.util.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class LogFormatter extends Formatter {

		private boolean fullFormat = false;
		public void setFullFormat(boolean value) {
			fullFormat = value;
		}

		@Override
		public String format(LogRecord record) {

			java.util.Formatter fmt = new java.util.Formatter();
			Calendar dt = Calendar.getInstance();
			dt.setTimeInMillis(record.getMillis());

			fmt.format("%td.%tm.%ty %tH:%tM:%tS.%tL ", dt, dt, dt, dt, dt, dt, dt);

			StringWriter sw = null;
			Throwable thrown = record.getThrown();

			if (thrown != null) {
				sw = new StringWriter();
				if (fullFormat) {
					try (PrintWriter pw = new PrintWriter(sw)) {
						pw.println();
						thrown.printStackTrace(pw);
					}
				} else if (thrown.getMessage() != null) {
					sw.write(thrown.getMessage());
				}
			}

			String outString = fmt + record.getMessage() + (sw != null ? sw : "") + System.lineSeparator();

			fmt.close();
			return outString;
		}
}
