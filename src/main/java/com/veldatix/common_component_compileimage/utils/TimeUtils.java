/*
 * Formats the current time, or a given epoch-millisecond value, through a new SimpleDateFormat on
 * each call, which uses the default locale and time zone. It also turns durations in seconds or
 * milliseconds into "mm:ss" text or a Chinese minutes-and-seconds phrase, and turns a timestamp
 * into a Chinese weekday name. No state is shared between the methods.
 */
package com.veldatix.common_component_compileimage.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {
    /**
     * 获取当前系统时间
     */
    public static String getCurrentTime() {
        String  time = "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        time = sdf.format(new Date(System.currentTimeMillis())); // 2012-10-03 16:32:03
        return time;
    }
    /**
     * 获取当前系统日期
     */
    public static String getCurrentDay() {
        String  time = "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        time = sdf.format(new Date(System.currentTimeMillis())); // 2012-10-03
        return time;
    }
    /**
     * 获取当前系统时间 自定义格式
     */
    public static String getCurrentTime(String formatStr) {
        String  time = "";
        SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
        time = sdf.format(new Date(System.currentTimeMillis()));
        return time;
    }

    /**
     * time is epoch milliseconds, and formatStr follows the SimpleDateFormat pattern syntax.
     */
    public static String translateTime(long time, String formatStr) {
        String dateStr = "";
        SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
        dateStr = sdf.format(new Date(time));
        return dateStr;
    }

    public static String dateToWeek(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String[] weekDays = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(time));

        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting one indexes the Sunday-first name
        // table from 0 to 6.
        int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
        if (w < 0)
            w = 0;
        return weekDays[w];
    }

    /**
     * 将秒数格式化为 分:秒
     * @param timestampString 秒数
     * @return 返回结果 如："05:09"
     */
    public static String translateTime(long timestampString){
        StringBuffer mformat = new StringBuffer();
        long second = timestampString % 60;
        long minutes = timestampString / 60;

        if(minutes < 10){
            mformat.append("0" + minutes);
        }else{
            mformat.append(minutes);
        }

        mformat.append(":");
        if(second < 10){
            mformat.append("0" + second);
        }else{
            mformat.append(second);
        }
        return mformat.toString();
    }

    public static String ms2HMS(long _ms) {
        // Integer division drops the leftover milliseconds, so 65999 becomes 65 seconds and then
        // "01:05". Hours are never split out.
        _ms /= 1000;
        long minute = _ms / 60;
        long second = _ms % 60;

        String minuteText = String.valueOf(minute);
        if (minute < 10) minuteText = "0" + minuteText;

        String secondText = String.valueOf(second);
        if (second < 10) secondText = "0" + secondText;

        return minuteText + ":" + secondText;
    }

    public static String secToTime(int time) {
        String timeStr = null;
        Integer minute = time / 60;
        Integer second = time % 60;
        // A zero part is left out. For example, 0 gives "0秒", 60 gives "1分钟" and 125 gives
        // "2分钟5秒".
        if(minute == 0){
            timeStr = second + "秒";
        }else if(second == 0){
            timeStr = minute + "分钟";
        }else {
            timeStr = minute + "分钟" + second + "秒";
        }
        return timeStr;
    }
}
