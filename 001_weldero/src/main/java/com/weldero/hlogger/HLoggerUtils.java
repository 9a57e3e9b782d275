package com.weldero.hlogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

/**
 * Text forms of throwables, arrays, collections and maps for log messages.
 */
public class HLoggerUtils {

	/**
	 * The stack trace of e as printStackTrace writes it, including causes.
	 */
	public static String ThrowableToString(Throwable e){
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * For example "[a, b]"; null gives "null".
	 */
	public static String arrayToString(Object[] a){
		return Arrays.toString(a);
	}

	public static String ListToString(Collection<?> c){
		return String.valueOf(c);
	}

	public static String MapToString(Map<?, ?> m){
		return String.valueOf(m);
	}
}
