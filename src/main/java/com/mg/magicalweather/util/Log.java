/*
 * Copies log messages into a text file appended in the root of external storage. Every method
 * first calls initFileLogging, which opens the shared writer only once; each message gets a CRLF
 * ending and is flushed at once, and write errors are swallowed.
 */
package com.mg.magicalweather.util;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.IllegalFormatException;

public class Log {
	private static BufferedWriter logging;
	/**
	 * Cleared on the first call whatever the outcome, so if both opens fail the writer stays null
	 * and file logging stays off for the process.
	 */
	private static boolean firstInit = true;
	
	private static boolean initFileLogging() {
		if (firstInit) {
			String filename = Environment.getExternalStorageDirectory() + "/AlertsProLog.txt";
			firstInit = false;
			try {
				logging = new BufferedWriter(new FileWriter(filename, true));
			} catch (IOException e) {
				try {
					// try to create a new file
					logging = new BufferedWriter(new FileWriter(filename, false));
				} catch (IOException e2) {
				}
			}
		}
		return logging != null;
	}

	/**
	 * Goes only to the file, not logcat; the tag is unused.
	 */
	public static void v(String tag, String txt) {
		if (initFileLogging()) {
			try {
				logging.write(txt+"\r\n");
				logging.flush();
			} catch (IOException e) {
			}
		}
	}
	
	public static void e(String tag, String txt) {
		android.util.Log.e(tag, txt);
		
		if (initFileLogging()) {
			try {
				logging.write(txt+"\r\n");
				logging.flush();
			} catch (IOException e) {
			}
		}
	}
	
	public static void e(String tag, String txt, Exception e) {
		android.util.Log.e(tag, txt, e);
		
		if (initFileLogging()) {
			try {
				logging.write(txt+"\r\n");
				logging.flush();
			} catch (IOException io) {
			}
		}
	}
	
	/**
	 * Formatted twice; a bad format drops the message silently.
	 */
	public static void e(String tag, String format, Object... args) {
		try {
			android.util.Log.e(tag, String.format(format, args));
			if (initFileLogging()) {
				try {
					logging.write(String.format(format, args) + "\r\n");
					logging.flush();
				} catch (IOException e) {
				}
			}
		} catch (IllegalFormatException e) {
		}
	}
}
