/*
 * Sends tagged messages to Android logcat through a level filter and appends each one as a
 * timestamped line to a text file in external storage. The public e() passes its level to log().
 * log() picks the logcat method from the message level and MYLOG_TYPE, then hands the same message
 * to writeLogtoFile() while the file switch is on. The flags and formats are static, so every
 * caller shares one configuration and one output file.
 */
package com.garnelix.pair;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

//注：这个类需要使用到sd卡读写权限

public class MyLog {
    private static Boolean MYLOG_SWITCH = true; // 日志文件总开关
    private static Boolean MYLOG_WRITE_TO_FILE = true;// 日志写入文件开关
    /**
     * Checked against each call's level in log(): with 'd' both 'd' and 'i' messages reach logcat,
     * with 'e' or 'w' only that one level does.
     */
    private static char MYLOG_TYPE = 'v';// 输入日志类型，w代表只输出告警信息等，v代表输出所有信息
    private static String MYLOG_PATH_SDCARD_DIR = "/sdcard/";// 日志文件在sdcard中的路径
    private static int SDCARD_LOG_FILE_SAVE_DAYS = 0;// sd卡中日志文件的最多保存天数
    private static String MYLOGFILEName = "PairTestLog.txt";// 本类输出的日志文件名称
    private static SimpleDateFormat myLogSdf = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");// 日志的输出格式
    private static SimpleDateFormat logfile = new SimpleDateFormat(
            "yyyy-MM-dd");// 日志文件格式


    public static void e(String tag, String text) {
        log(tag, text, 'e');
    }

    private static void log(String tag, String msg, char level) {

        if (MYLOG_SWITCH) {
            // Only the first matching level goes to logcat; anything that matches no branch,
            // such as 'i' when MYLOG_TYPE is 'w' or 'e', is filtered out.
            if ('e' == level && ('e' == MYLOG_TYPE || 'v' == MYLOG_TYPE)) {
                Log.e(tag, msg);
            } else if ('w' == level && ('w' == MYLOG_TYPE || 'v' == MYLOG_TYPE)) {
                Log.w(tag, msg);
            } else if ('d' == level && ('d' == MYLOG_TYPE || 'v' == MYLOG_TYPE)) {
                Log.d(tag, msg);
            } else if ('i' == level && ('d' == MYLOG_TYPE || 'v' == MYLOG_TYPE)) {
                Log.i(tag, msg);
            } else if ('v' == level && 'v' == MYLOG_TYPE) {
                Log.v(tag, msg);
            }
            // The file gets every message while both switches are on, including ones the level
            // filter kept out of logcat.
            if (MYLOG_WRITE_TO_FILE)
                writeLogtoFile(String.valueOf(level), tag, msg);
        }
    }


    /**
     * Each call opens the file in append mode, writes one line and closes it again, so lines from
     * earlier runs stay in the file.
     */
    private static void writeLogtoFile(String mylogtype, String tag, String text) {// 新建或打开日志文件
        Date nowtime = new Date();
        String needWriteFiel = myLogSdf.format(nowtime);
        // The line is the formatted time, the level letter, the tag and the text, joined by four
        // spaces.
        String needWriteMessage = needWriteFiel + "    " + mylogtype + "    "
                + tag + "    " + text;
        File sdDir = Environment.getExternalStorageDirectory();// 获取跟目录
			
            // The file sits directly in the external storage root returned above, under the fixed
            // name MYLOGFILEName.
            File file = new File(sdDir.toString(), MYLOGFILEName);
			
            try (FileWriter filerWriter = new FileWriter(file, true);// 后面这个参数代表是不是要接上文件中原来的数据，不进行覆盖
                 BufferedWriter bufWriter = new BufferedWriter(filerWriter)) {
                bufWriter.write(needWriteMessage);
                bufWriter.newLine();
            } catch (IOException e) {
                // A write failure is only printed: the caller is not told, and logcat output for
                // this message has already happened.
                e.printStackTrace();
            }
        
    }	
}
