/*
 * Formats and converts epoch times: startOfDay and endOfDay take and return seconds, parse2Second
 * accepts either unit, and the format methods take milliseconds. Day boundaries use the device's
 * default time zone through SimpleDateFormat and Calendar, except the quarter-of-day label in
 * format2pretty, which assumes UTC+8. startOfDay and endOfDay share two static formatters.
 */
package com.pelvovik.mobile.common;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtil {

    /**
     * Milliseconds in one day, 24 × 3600 × 1000.
     */
    static final long oneDayTime = 86400000;

    static DateFormat formatStr = new SimpleDateFormat("yyyy/MM/dd");

    static DateFormat formatStr2 = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");

    public static String getGMTDate() {
        SimpleDateFormat formater = new SimpleDateFormat(
                "EEE, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        formater.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formater.format(new Date());

    }

    public static String getLogTime() {
        SimpleDateFormat formater = new SimpleDateFormat(
                "yyyy-MM-dd-HH-mm-ss");
        return formater.format(new Date());

    }

    public static long parse2Second(long time) {
        // Values above 10^12 are taken as milliseconds and divided by 1000; for example
        // 1,500,000,000,000 becomes 1,500,000,000, which is returned unchanged if passed in again.
        return time > 1000000000000L ? time / 1000 : time;
    }

    public static long startOfDay(long st) {
        // The input is seconds. Formatting it to a date string and reparsing it with a fixed clock
        // time gives local midnight, and the result is divided back to seconds. A parse failure
        // returns the current time instead.
        String ds = formatStr.format(st * 1000);
        long l;
        try {
            l = formatStr2.parse(ds + " 00:00:00").getTime();
            l /= 1000;
        } catch (ParseException e) {
            l = new Date().getTime() / 1000;
        }
        return l;
    }

    public static long endOfDay(long st) {
        // Same as startOfDay but anchored at 23:59:59, so the result is one second before the next
        // midnight.
        String ds = formatStr.format(st * 1000);
        long l;
        try {
            l = formatStr2.parse(ds + " 23:59:59").getTime();
            l /= 1000;
        } catch (ParseException e) {
            l = new Date().getTime() / 1000;
        }
        return l;
    }

    public static String format2Short(long create_time) {
        SimpleDateFormat formater = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        // format receives the long as a Number of milliseconds.
        return formater.format(create_time);
    }

    /**
     * Input is in milliseconds. Day gaps are measured from the end of today (the next midnight), so
     * anything from today is within one day. Later times print the end of today instead.
     */
    public static String format2pretty(long create_time) {
        SimpleDateFormat formater = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm");
        long nowTime = new Date().getTime();
        // nowTime becomes 23:59:59.000 of today, in milliseconds.
        nowTime = endOfDay(nowTime / 1000) * 1000;
        String s;

        if (create_time < nowTime) {
            // Adding 1000 measures the gap from the next midnight. Example: a message at 20:00
            // today gives 4 hours, under one day, so today; one at 20:00 yesterday gives 28 hours,
            // so yesterday.
            long subtract = nowTime + 1000 - create_time;

            if (subtract > 3 * oneDayTime) {// 大于3天
                s = formater.format(create_time);
            } else {

                String datePre;

                if (subtract > oneDayTime * 2) {//大于2天
                    datePre = "前天";
                } else if (subtract > oneDayTime) {//大于1天
                    datePre = "昨天";
                } else {
                    datePre = "今天";
                }

                // quarter of the day in UTC+8
                int duration = (int) (((create_time + 8*3600000) % (oneDayTime)) * 4 / (oneDayTime));

                switch (duration) {
                    case 0:
                        datePre += "凌晨";
                        break;
                    case 1:
                        datePre += "上午";
                        break;
                    case 2:
                        datePre += "下午";
                        break;
                    case 3:
                        datePre += "晚上";
                        break;
                }
                L.d("TimeUtil",datePre);
                // The label characters are not ASCII pattern letters, so SimpleDateFormat copies
                // them literally ahead of the hour and minute.
                formater = new SimpleDateFormat(datePre+" HH:mm");
                s = formater.format(create_time);
            }
        } else {
            s = formater.format(nowTime);
        }
        return s;
    }

    /**
     * 根据时间返回类似qq的消息列表时间
     */
    public static String format2String(long time) {
        Date date = new Date(time);
        //设置时间显示格式
        String todySDF = "HH:mm";
        String otherSDF = "M月d日";
        Calendar dateCalendar = Calendar.getInstance();//用来装日期的
        dateCalendar.setTime(date);

        Date now = new Date();
        //实例化一个日期
        Calendar targetCalendar = Calendar.getInstance();//用来装当前日期
        //设置为当前系统时间
        targetCalendar.setTime(now);
        //设置时间为0时
        targetCalendar.set(Calendar.HOUR_OF_DAY, 0);
        targetCalendar.set(Calendar.MINUTE, 0);
        targetCalendar.set(Calendar.SECOND, 0);
        targetCalendar.set(Calendar.MILLISECOND, 0);
        //比较
        String time_str;
        // after is strict, so a time exactly at local midnight prints as month and day, while any
        // later time, a future one included, prints as hours and minutes.
        if (dateCalendar.after(targetCalendar)) {//如果比这个时间大，就是今日的
            //时间戳转换成时间
            SimpleDateFormat sfd = new SimpleDateFormat(todySDF);
            time_str = sfd.format(date);
        } else {//否则显示为月日
            SimpleDateFormat sfd = new SimpleDateFormat(otherSDF);
            time_str = sfd.format(date);
        }
        return time_str;
    }

    public static String format2Day(long time) {
        SimpleDateFormat formater = new SimpleDateFormat(
                "yyyy-MM-dd");
        return formater.format(time);
    }
}
