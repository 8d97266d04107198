/*
 * Turns a millisecond time into a short display string that grows more detailed the further the
 * time is from now. It shows the time only for today, a prefix for the day before, a weekday name
 * within the same week, month and day within the same year, and the full date otherwise.
 * formatTime compares the time's calendar fields with the current ones in the default time zone,
 * then picks one of the helper formatters.
 */
package com.velbetro.langren.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * @Description: 时间格式化
 */
public class TimeFormatter {

    /**
     * Indexed by DAY_OF_WEEK minus 1, because Calendar numbers Sunday as 1 through Saturday as 7.
     */
    private static String[] WEEK_DAYS = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};

    public static String formatTime(long time) {
        Calendar currentCal = Calendar.getInstance();
        Calendar messageCal = Calendar.getInstance();
        messageCal.setTimeInMillis(time);

        String period = "";
        int hour = messageCal.get(Calendar.HOUR_OF_DAY);
        // Hour 12 exactly gets its own word, while hours 13 to 17 share another.
        if (hour >= 0 && hour < 6) {
            period = "凌晨";
        } else if (hour >= 6 && hour < 12) {
            period = "早上";
        } else if (hour == 12) {
            period = "中午";
        } else if (hour > 12 && hour < 18) {
            period = "下午";
        } else if (hour >= 18) {
            period = "晚上";
        }

        // The period word is spliced into the pattern. SimpleDateFormat treats only ASCII letters
        // as fields, so the Chinese characters pass through as literal text.
        String dateFormatThisYear = "M月d日 " + period + "HH:mm";
        String dateFormatOtherYear = "yyyy年M月d日 " + period + "HH:mm";

        String timeString = "";

        //当前年份是否一致
        boolean sameYear = currentCal.get(Calendar.YEAR) == messageCal.get(Calendar.YEAR);
        //当前月份是否一致
        if (sameYear) {
            boolean sameMonth = currentCal.get(Calendar.MONTH) == messageCal.get(Calendar.MONTH);
            if (sameMonth) {
                int currentDate = currentCal.get(Calendar.DATE);
                int messageDate = messageCal.get(Calendar.DATE);
                // Day differences are taken only within the same month. A time on the last day of
                // the previous month therefore gets the month and day format, not the previous-day
                // prefix. A later day this month gives a negative difference and also goes to the
                // default branch.
                switch (currentDate - messageDate) {
                    //当天
                    case 0:
                        timeString = formatHourMinute(time);
                        break;
                    //昨天
                    case 1:
                        timeString = "昨天 " + formatHourMinute(time);
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        //在同一星期
                        if (messageCal.get(Calendar.WEEK_OF_MONTH) == currentCal.get(Calendar.WEEK_OF_MONTH)) {
                            //星期天比较特殊
                            if (messageCal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                                // A Tuesday gives DAY_OF_WEEK 3 and so WEEK_DAYS[2], followed
                                // directly by HH:mm with no space.
                                timeString = WEEK_DAYS[messageCal.get(Calendar.DAY_OF_WEEK) - 1] + formatHourMinute(time);
                            } else {
                                timeString = formatDate(time, dateFormatThisYear);
                            }
                        } else {
                            timeString = formatDate(time, dateFormatThisYear);
                        }
                        break;
                    default:
                        timeString = formatDate(time, dateFormatThisYear);
                }
            } else {
                timeString = formatDate(time, dateFormatThisYear);
            }
        } else {
            timeString = formatDateWithPattern(time, dateFormatOtherYear);
        }
        return timeString;
    }

    /**
     * 当天的显示时间格式
     */
    public static String formatHourMinute(long time) {
        // A new SimpleDateFormat is built on every call, so no formatter instance is shared
        // between threads.
        return new SimpleDateFormat("HH:mm").format(new Date(time));
    }

    public static String formatDate(long time, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        return format.format(new Date(time));
    }

    public static String formatDateWithPattern(long time, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        return format.format(new Date(time));
    }
}
