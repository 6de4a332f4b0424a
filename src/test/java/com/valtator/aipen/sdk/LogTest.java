/*
 * Checks that LogUtils writes the current day's file under its cache directory only while saving
 * is switched on and storage permission is granted. It also checks that init deletes the file
 * dated six days back but keeps the one dated five days back. The dated files are planted first.
 * Lines are then logged without permission, again with permission after init, and once more after
 * saving is switched off, and only then is the day's file read.
 */
package com.valtator.aipen.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.valtator.aipen.sdk.bean.PenMsg;
import com.valtator.aipen.sdk.comm.utils.LogUtils;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Logging: log lines in the day's file, and old files removed by init. */
public class LogTest extends PenTestBase {

    /**
     * Names a day's log file, log_ plus yyyyMMdd plus .txt, for the date daysAgo days before now;
     * 0 gives the file that the current day's lines go to.
     */
    static String logName(int daysAgo) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -daysAgo);
        return "log_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(day.getTime()) + ".txt";
    }

    @Test
    public void savedLogsAndCleanUp() throws Exception {
        File dir = new File(LogUtils.CACHE_DIR);
        dir.mkdirs();
        File old = new File(dir, logName(6));
        File recent = new File(dir, logName(5));
        File today = new File(dir, logName(0));
        assertTrue(old.createNewFile() && recent.createNewFile());
        today.delete();

        sdk.logSwitch(app, true, true);
        LogUtils.d("no storage permission");
        assertFalse(today.exists());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        sdk.init(app, NQPenSDK.CONN_TYPE.SERIAL, initListener);
        assertFalse(old.exists());
        assertTrue(recent.exists());
        LogUtils.e("PenTag", "pen lost");
        PenMsg lost = new PenMsg();
        lost.penMsgType = 4;
        sdk.sendPenBtMsg(lost);
        idle();
        sdk.logSwitch(app, true, false);
        LogUtils.d("saving off");

        String text = new String(Files.readAllBytes(today.toPath()));
        assertTrue(text, text.contains("E/PenTag: pen lost\n"));
        assertTrue(text, text.contains("PEN_DISCONNECTED"));
        assertFalse(text, text.contains("saving off") || text.contains("no storage permission"));
    }
}
