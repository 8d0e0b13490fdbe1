/*
 * Appends error entries to one text file in the app's files directory, and the tests read that
 * file back to see what the library logged.
 */
package so.partner.lib.android.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Error log of the library: a text file in the app's private files.
 */
public class FileUtils {

	private static final String TAG = FileUtils.class.getSimpleName();

	public static final String ERROR_LOG_FILE_NAME = "mqtt_error_log.txt";

	private FileUtils() {}

	/**
	 * Appends a dated entry with the throwable's stack trace. Never throws, as it is called from
	 * error paths.
	 */
	public static synchronized void writeMessageToFile(Context context, Throwable throwable) {
		// The append flag of FileWriter keeps earlier entries. Try-with-resources closes the file
		// even when printing fails partway.
		try (PrintWriter writer = new PrintWriter(new FileWriter(new File(context.getFilesDir(), ERROR_LOG_FILE_NAME), true))) {
			// Each entry starts with a line holding the date and the throwable's toString,
			// followed by the stack trace.
			writer.println(new Date() + " : " + throwable);
			throwable.printStackTrace(writer);
		} catch (Exception e) {
			Log.e(TAG, "writeMessageToFile fail", e);
		}
	}
}
