/*
 * Forwards verbose, warning and debug messages to the matching SysLog writer, ignoring the tag
 * argument.
 */
package com.telvevex.beanboozled.util;

import valrarix._engine30.SysLog;

public class Log
{
	public static void v(String tag, String msg)
	{
		SysLog.writeV(msg);
	}
	public static void w(String tag, String msg)
	{
		SysLog.writeW(msg);
	}
	public static void d(String tag, String msg)
	{
		SysLog.writeD(msg);
	}
}
