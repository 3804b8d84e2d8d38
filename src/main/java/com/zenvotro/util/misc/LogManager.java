package com.zenvotro.util.misc;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Writes tagged log lines to the console, or to a log file once one is set. A message or error is
 * written when its level (0 for an error without one) is at most the current level; warnings
 * always are.
 */
public class LogManager {
	/** The level of messages logged without one. */
	private static final int DEFAULT_LEVEL = 5;
	private static int level = DEFAULT_LEVEL;
	private static PrintStream out = System.out;

	public static void setLevel(int newLevel) {
		level = newLevel;
	}

	public static void setLogFile(String path) {
		try {
			out = new PrintStream(new FileOutputStream(path, true), true);
		} catch (IOException e) {
			err("LogManager", "Unable to open log file " + path, e);
		}
	}

	public static void log(String tag, String msg) {
		log(DEFAULT_LEVEL, tag, msg);
	}

	public static void log(int msgLevel, String tag, String msg) {
		if (msgLevel <= level)
			out.println("[" + tag + "] " + msg);
	}

	public static void warn(String tag, String msg) {
		out.println("[" + tag + "] WARNING: " + msg);
	}

	public static void err(String tag, String msg) {
		err(0, tag, msg, null);
	}

	public static void err(String tag, String msg, Throwable t) {
		err(0, tag, msg, t);
	}

	public static void err(int msgLevel, String tag, String msg, Throwable t) {
		if (msgLevel <= level)
			out.println("[" + tag + "] ERROR: " + msg + (t == null ? "" : " (" + t + ")"));
	}
}
