/*
 * Wraps a log4j Logger. Each call joins all of its arguments into one message, and the first
 * Throwable among them is passed to log4j so its stack trace is printed.
 */
package com.dallanex.util;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * 日志工具,基于log4j<br>
 * 各参数拼接为一条日志,参数中的Throwable连同其堆栈一起输出
 */
public class Log4j {
	private final Logger logger;

	/**
	 * 以创建者的类名作为日志名
	 */
	public Log4j() {
		// Frame 0 is this constructor and frame 1 is the code that called new Log4j(), so the
		// logger is named after that class.
		this(new Throwable().getStackTrace()[1].getClassName());
	}

	public Log4j(String name) {
		logger = Logger.getLogger(name);
	}

	/** log4j的TRACE级别 */
	public void all(Object... args) {
		log(Level.TRACE, args);
	}

	public void debug(Object... args) {
		log(Level.DEBUG, args);
	}

	public void info(Object... args) {
		log(Level.INFO, args);
	}

	public void warn(Object... args) {
		log(Level.WARN, args);
	}

	public void error(Object... args) {
		log(Level.ERROR, args);
	}

	private void log(Level level, Object[] args) {
		// This check runs first, so disabled levels skip building the message string.
		if (!logger.isEnabledFor(level)) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		Throwable t = null;
		for (Object o : args) {
			// Only the first Throwable becomes the attached exception, but every argument,
			// including that Throwable, is still appended to the text.
			if (t == null && o instanceof Throwable) {
				t = (Throwable) o;
			}
			sb.append(o);
		}
		logger.log(level, sb.toString(), t);
	}
}
