/*
 * Sends each log line to logcat while isDebug is on, and appends it to a file for the current day
 * while saving is on. The two switches are independent, and the date for the file name comes from
 * the same clock reading as the line's timestamp. cleanLogFile removes older day files by
 * comparing names.
 */
package com.valtator.aipen.sdk.comm.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

/**
 * The SDK's log: to logcat while isDebug is on, and to the day's file log_yyyyMMdd.txt under
 * CACHE_DIR while saving is on.
 */
public class LogUtils {

    public static final String TAG = "NQPenSDK";
    public static final String CACHE_DIR =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/valtator/aipen/log";

    /**
     * Controls logcat output only; writing to the file depends on saveLog alone.
     */
    public static boolean isDebug = true;
    /**
     * Volatile so that a switch set on one thread is seen by save on the logging threads.
     */
    private static volatile boolean saveLog = false;

    public static void setSaveLogSwitch(boolean save) {
        saveLog = save;
    }

    /**
     * save itself never checks this permission; without it, creating the file fails and the line
     * is dropped.
     */
    public static boolean checkPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Deletes the log files dated before today plus days (init passes -5: older than five days).
     */
    public static void cleanLogFile(int days) {
        Calendar cutoff = Calendar.getInstance();
        cutoff.add(Calendar.DAY_OF_YEAR, days);
        // Fixed-width yyyyMMdd names sort in the same order as their dates, so comparing strings
        // compares days; with -5, the file from exactly five days back equals oldest and is kept.
        String oldest = "log_" + TimeUtils.convertTime("yyyyMMdd", cutoff.getTimeInMillis()) + ".txt";
        File[] files = new File(CACHE_DIR).listFiles();
        // listFiles returns null when the folder does not exist yet, which means there is nothing
        // to clean.
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            // Files whose names are not exactly log_ plus eight digits plus .txt are never
            // deleted.
            if (name.matches("log_\\d{8}\\.txt") && name.compareTo(oldest) < 0) {
                file.delete();
            }
        }
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (isDebug) {
            Log.d(tag, msg);
        }
        save("D", tag, msg);
    }

    public static void i(String tag, String msg) {
        if (isDebug) {
            Log.i(tag, msg);
        }
        save("I", tag, msg);
    }

    public static void e(String tag, String msg) {
        if (isDebug) {
            Log.e(tag, msg);
        }
        save("E", tag, msg);
    }

    /**
     * Synchronized so that lines from different threads do not interleave inside the file.
     */
    private static synchronized void save(String level, String tag, String msg) {
        if (!saveLog) {
            return;
        }
        Date now = new Date();
        // One Date is used for both the file name and the timestamp, so a line written at midnight
        // goes to the file of the day it is stamped with.
        File file = FileUtils.createNewFile(CACHE_DIR + "/log_" + TimeUtils.format("yyyyMMdd", now) + ".txt");
        if (file == null) {
            return;
        }
        // Appending opens and closes the file for each line, so nothing stays buffered if the
        // process dies.
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(TimeUtils.format("HH:mm:ss.SSS", now) + " " + level + "/" + tag + ": " + msg + "\n");
        } catch (IOException ignored) {
            // a log line that cannot be written is dropped
        }
    }
}
