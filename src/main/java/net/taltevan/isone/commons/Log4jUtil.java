/*
 * Writes messages at five levels to the log4j logger named appDevLog, and drops null, empty or
 * whitespace-only messages before they reach the logger.
 */
package net.taltevan.isone.commons;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class Log4jUtil {
	static Logger appDevLog=Logger.getLogger("appDevLog");
	/**
	 * Each method checks StringUtils.isBlank first, so blank text never produces an empty log line
	 * at any level.
	 */
	public static void debug(String info){
		if (StringUtils.isBlank(info)) {
			return;
		}
		appDevLog.debug(info);
	}
	public static void info(String info){
		if (StringUtils.isBlank(info)) {
			return;
		}
		appDevLog.info(info);
	}
	public static void warn(String info){
		if (StringUtils.isBlank(info)) {
			return;
		}
		appDevLog.warn(info);
	}
	public static void error(String info){
		if (StringUtils.isBlank(info)) {
			return;
		}
		appDevLog.error(info);
	}
	public static void fatal(String info){
		if (StringUtils.isBlank(info)) {
			return;
		}
		appDevLog.fatal(info);
	}
}
