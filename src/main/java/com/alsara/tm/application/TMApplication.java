/*
 * Installs a process-wide handler that writes the stack trace of each uncaught exception to a
 * private app file, then hands the exception on.
 */
package com.alsara.tm.application;

import android.app.Application;
import android.content.Context;

import java.io.FileNotFoundException;
import java.io.PrintWriter;

public class TMApplication extends Application
{
	private Thread.UncaughtExceptionHandler _unCaughtExceptionHandler =new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			PrintWriter pw=null;
			try {
				 // MODE_PRIVATE overwrites the file, so only the most recent crash is kept.
				 pw = new PrintWriter(openFileOutput("TMuncaught.txt", Context.MODE_PRIVATE));
				 ex.printStackTrace(pw);
				 pw.close();
				} catch (FileNotFoundException e) {
				 e.printStackTrace();
			}
			defaultUEH.uncaughtException(thread, ex);
		}
    };
    
    private Thread.UncaughtExceptionHandler defaultUEH;


    public TMApplication() {
        // The earlier default is saved before it is replaced, so the new handler can forward to it
        // and the normal crash handling still runs.
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(_unCaughtExceptionHandler);
    }

}
