/*
 * Formats, parses and compares dates, times and durations, building a new SimpleDateFormat in each
 * call so no formatter state is shared between calls. Most methods are independent static helpers.
 * getWeekTime, getDateWeek and the two getTimeFormatText methods rely on dateToWeek to index the
 * week_idx string array, and the latter two also call getToday to decide whether a date is on the
 * current day. Some methods catch exceptions and return "" or 0. Those that parse with a
 * ParsePosition get null on bad input, which then surfaces as a NullPointerException.
 */
package com.nt.utils;

import android.content.Context;

import com.nt.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * 描述：日期时间工具类
 */
public class DateUtils {

    /**
     * Millisecond units. formatDate22unit compares durations against minute, hour and day.
     */
    private static final long minute = 60 * 1000;// 1分钟
    private static final long hour = 60 * minute;// 1小时
    private static final long day = 24 * hour;// 1天
    private static final long month = 31 * day;// 月
    private static final long year = 12 * month;// 年


    /**
     * 日期字符串 ——> Date
     */
    public static Date strToDate(String strDate) {
        // The pattern has only clock fields, so the parsed Date falls on 1970-01-01 with the given
        // time in the default zone.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        Date strtodate = null;
        try {
            strtodate = formatter.parse(strDate);
        } catch (ParseException e) {
            System.out.println(strDate + "不能转为 Date");
            e.printStackTrace();
        }
        // Null when the text could not be parsed.
        return strtodate;
    }

    /**
     * 输入两个参数 String1 String2
     * <p/>
     * String类型转换为date类型，比较两个时间谁早
     */
    public static int compareDate(String s1, String s2) {
        // Returns 1 when s1 is the later day, -1 when it is earlier, and 0 when they are equal;
        // for example "2020-01-02" against "2020-01-01" gives 1. A parse failure also returns 0,
        // so 0 alone does not prove the days are equal.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Date dt1 = null;
        try {
            dt1 = df.parse(s1);
            Date dt2 = df.parse(s2);
            if (dt1.getTime() > dt2.getTime()) {
                System.out.println("dt1 在dt2前");
                return 1;
            } else if (dt1.getTime() < dt2.getTime()) {
                System.out.println("dt1在dt2后");
                return -1;
            } else {
                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Date ——> 日期字符串
     */
    public static String dateToStr(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        try {
            // Any exception here, such as one from a null date, is caught and turned into "".
            return formatter.format(date);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 日期字符串 ——> 日期字符串
     */
    public static String strToDateEx(String strDate) {
        // Expects six packed digits; for example "093015" becomes "09:30:15". The hour, minute and
        // second getters read the parsed value in the default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("HHmmss");
        java.util.Date strtodate = null;
        try {
            strtodate = formatter.parse(strDate);
            return String.format("%02d:%02d:%02d", strtodate.getHours(),
                    strtodate.getMinutes(), strtodate.getSeconds());
        } catch (ParseException e) {
            System.out.println(strDate + "不能转为 Date");
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 返回系统当前时间（MMddHHmmss）
     */
    public static String getTimeStamp() {
        Date date = new Date();
        // Ten digits with no year, for example 1015172930, so values repeat from year to year.
        SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss");
        return format.format(date);
    }

    /**
     * 获取周时间字符串
     */
    public static String getWeekTime(Context context, String time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date date = sdf.parse(time);
            // The date text must be at least 10 characters long, or substring throws and the catch
            // returns "". dateToWeek gives 1 for Sunday through 7 for Saturday, so subtracting 1
            // indexes week_idx from Sunday, and the array needs at least seven entries.
            return time.substring(0, 10) + " "
                    + context.getResources().getStringArray(R.array.week_idx)[(DateUtils.dateToWeek(date) - 1)];
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 获取系统当前时间（20161015172930）
     */
    public static String getTimeNow() {
        // Fourteen digits from year to second, the same fields as getTime but without separators.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        try {
            return sdf.format(new Date());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 根据Date获取某日日期时间（2016-10-15 17:29:30）
     */
    public static String getDataTime(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            return sdf.format(date);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 获取系统当前时间（2016-10-15 17:29:30）
     */
    public static String getTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            return sdf.format(new Date());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 获取系统当前月-日（10-15）
     */
    public static String getMonthAndDay() {
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
        try {
            return sdf.format(new Date());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 获取系统当前时-分（17:29）
     */
    public static String getHuorAndMinute() {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        try {
            return sdf.format(new Date());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 获取系统当前年月日（2016-10-15）
     */
    public static String getToday() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            return sdf.format(new Date());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 获取系统当前年月（2016-10）
     */
    public static String getMonth() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
        try {
            return sdf.format(new Date());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 获取一小时前的月-日-时（10-15-17）
     */
    public static String getMonthDay() {
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-HH");
        try {
            // Subtracts one hour in milliseconds, and format accepts the resulting Long as a
            // Number. At 00:30 on 10-15 this yields 10-14-23.
            return sdf.format(System.currentTimeMillis() - 1000 * 60 * 60);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 获取系统当前小时分钟秒
     */
    public static String getTimeHour() {
        // The output uses the same HHmmss layout that strToDateEx parses.
        SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
        try {
            return sdf.format(new Date());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 判断 Date 是一周中的哪一天
     */
    public static int dateToWeek(Date date) {
        int dayInWeek = 0;
        Calendar cal = Calendar.getInstance();  //获得一个日历的实例
        cal.setTime(date);                      //初始化日历
        // Calendar numbers the days 1 for Sunday through 7 for Saturday, and callers subtract 1
        // from this to index arrays.
        int week = cal.get(Calendar.DAY_OF_WEEK);
        if (week >= 1 && week <= 7) {
            dayInWeek = week;
        }
        return dayInWeek;
    }

    /**
     * 判断两天是否为同一周
     */
    public static boolean isSameWeek(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return false;
        }
        Calendar cal1;
        Calendar cal2;

        // 获取星期天对应的Calendar对象
        cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        // Moves to the Sunday of date1's week as the Calendar for the default locale defines that
        // week, then clears the time so the window starts at midnight.
        cal1.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        cal1.set(Calendar.HOUR_OF_DAY, 0);
        cal1.set(Calendar.MINUTE, 0);
        cal1.set(Calendar.SECOND, 0);
        cal1.set(Calendar.MILLISECOND, 0);

        // 获取下星期天对应的Calendar对象
        cal2 = Calendar.getInstance();
        cal2.setTime(cal1.getTime());
        // The window end is exactly seven days later and is exclusive.
        cal2.add(Calendar.DATE, 7);

        Calendar c = Calendar.getInstance();
        c.setTime(date2);
        // A half-open range, so a date2 equal to the start counts as the same week and one equal
        // to the end does not. For example, with date1 on a Wednesday, a date2 on the Saturday of
        // that week returns true.
        return !c.before(cal1) && c.before(cal2);
    }

    /**
     * Shows a duration in its two largest units, and an exact minute, hour or day shows a single
     * unit. For example, 90,000 ms gives 1分钟30秒 and 3,723,000 ms gives 1小时2分钟. A negative value
     * falls into the seconds branch.
     */
    public static String formatDate22unit(long time) {
        String str = "";

        if (time < minute) {
            str = (time / 1000) + "秒";
        } else if (time == minute) {
            str = "1分钟";
        } else if (time < hour) {
            str = (time / minute) + "分钟" + ((time % minute) / 1000) + "秒";
        } else if (time == hour) {
            str = "1小时";
        } else if (time < day) {
            str = (time / hour) + "小时" + ((time % hour) / minute) + "分钟";
        } else if (time == day) {
            str = "1天";
        } else if (time > day) {
            // Only days and hours are kept; for example, 90,000,000 ms gives 1天1小时 and the
            // leftover minutes are dropped.
            str = (time / day) + "天" + ((time % day) / hour) + "小时";
        }

        return str;
    }

    public static long strToDateLong(String strDate) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ParsePosition pos = new ParsePosition(0);
        // Parsing with a ParsePosition returns null instead of throwing, so unparseable text fails
        // here with a NullPointerException.
        return formatter.parse(strDate, pos).getTime();
    }

    public static String getWeek(Date date) {
        String week_str = "";
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Uses fixed Chinese weekday names rather than the week_idx resource.
        if (cal.get(Calendar.DAY_OF_WEEK) == 1) {
            week_str = "星期日";
        }
        if (cal.get(Calendar.DAY_OF_WEEK) == 2) {
            week_str = "星期一";
        }
        if (cal.get(Calendar.DAY_OF_WEEK) == 3) {
            week_str = "星期二";
        }
        if (cal.get(Calendar.DAY_OF_WEEK) == 4) {
            week_str = "星期三";
        }
        if (cal.get(Calendar.DAY_OF_WEEK) == 5) {
            week_str = "星期四";
        }
        if (cal.get(Calendar.DAY_OF_WEEK) == 6) {
            week_str = "星期五";
        }
        if (cal.get(Calendar.DAY_OF_WEEK) == 7) {
            week_str = "星期六";
        }
        return week_str;
    }


    public static String formatDate(String currentTime) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日");
        // The input is decimal seconds since the epoch and is scaled to milliseconds. Non-numeric
        // text throws NumberFormatException to the caller.
        String date = dateFormat.format(new Date(Long
                .parseLong(currentTime) * 1000));
        return date;
    }

    /*
     * 将时间戳转换为时间
     */
    public static String formatDate(long currentTime) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // This overload takes milliseconds, not the seconds used by the String version.
        String date = dateFormat.format(new Date(currentTime));
        return date;
    }

    public static String formatDate(long currentTime,String strFormat) {
        // An invalid pattern throws IllegalArgumentException from this constructor, outside the
        // try, so it reaches the caller. Only formatting errors give "".
        SimpleDateFormat dateFormat = new SimpleDateFormat(strFormat);
        String strDate="";
        try {
            strDate = dateFormat.format(new Date(currentTime));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strDate;
    }

    /**
     * 根据Date获取周时间字符串
     */
    public static String getDateWeek(Context context, Date date) {
        if (date == null) {
            return null;
        }
        // Uses the same Sunday-first indexing of week_idx as getWeekTime.
        return context.getResources().getStringArray(R.array.week_idx)[(dateToWeek(date) - 1)];
    }

    /**
     * 获取时间简略格式
     */
    public static String getTimeFormatTextEx(Context context, Date date) {
        if (date == null) {
            return null;
        }
        String[] weekText = context.getResources().getStringArray(R.array.week_idx);
        int weekmsg = dateToWeek(date);
        // The date is compared to today through its yyyy-MM-dd text. Today gives HH:mm, and any
        // other day, past or future, gives just the weekday name.
        if (!getToday().equals(new SimpleDateFormat("yyyy-MM-dd").format(date))) {
            return weekText[(weekmsg - 1)];
        } else {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm");
            return format.format(date);
        }
    }

    /**
     * 获取时间详细格式
     */
    public static String getTimeFormatText(Context context, Date date) {
        if (date == null) {
            return null;
        }
        String[] weekText = context.getResources().getStringArray(R.array.week_idx);
        int weekmsg = dateToWeek(date);
        // For days other than today the weekday is followed by the time, for example a weekday
        // name then " 14:05".
        if (!getToday().equals(new SimpleDateFormat("yyyy-MM-dd").format(date))) {
            SimpleDateFormat timeAnddate = new SimpleDateFormat("HH:mm");
            return weekText[(weekmsg - 1)] + " " + timeAnddate.format(date);
        } else {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm");
            return format.format(date);
        }
    }

    /**
     * 两个时间之间的距离
     */
    public static String twoDateDistance(Date startDate, Date endDate) {
        if (startDate == null || endDate == null) {
            return null;
        }
        // The difference is end minus start, so a negative difference lands in the seconds branch.
        // For example, 90 minutes is 5,400,000 ms and gives 1小时前.
        long timeLong = endDate.getTime() - startDate.getTime();
        if (timeLong < 1 * 60 * 1000) {

            return timeLong / 1000 + "秒前";
        } else if (timeLong < 60 * 60 * 1000) {

            timeLong = timeLong / 1000 / 60;
            return timeLong + "分钟前";
        } else if (timeLong < 24 * 60 * 60 * 1000) {

            timeLong = timeLong / 60 / 60 / 1000;
            return timeLong + "小时前";
        } else if (timeLong < 7 * 24 * 60 * 60 * 1000) {

            timeLong = timeLong / 1000 / 60 / 60 / 24;
            return timeLong + "天前";
        } else if (timeLong < 4L * 7 * 24 * 60 * 60 * 1000) {

            // Reached only for 7 to 27 days, so this prints 1 to 3 weeks.
            timeLong = timeLong / 1000 / 60 / 60 / 24 / 7;
            return timeLong + "周前";
        } else {

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Durations of four weeks or more print the start date in a fixed GMT+08:00 zone,
            // whatever the device zone.
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
            return sdf.format(startDate);
        }
    }

    /**
     * 输入两个参数 String1 String2
     * <p/>
     * 日期字符串类型转换为date类型，比较两个时间是否同一天
     */
    public static boolean compare2Day(String s1, String s2) {

        String pattern = "yyyy-MM-dd";
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        ParsePosition pos1 = new ParsePosition(0);
        // Only the leading date is parsed and the rest of the text is ignored, so "2020-01-01
        // 10:00" and "2020-01-01" are the same day. Unparseable text gives null and a
        // NullPointerException at the format call.
        Date date1 = (Date) format.parse(s1.trim(), pos1);
        ParsePosition pos2 = new ParsePosition(0);
        Date date2 = (Date) format.parse(s2.trim(), pos2);
        return format.format(date1).equals(format.format(date2));

    }

    /**
     * 输入两个参数 String1 String2
     * <p/>
     * 字符串类型转换为date类型，计算两个时间间隔多少天
     */
    public static int distance2Day(String s1, String s2) {

        String pattern = "yyyy-MM-dd";
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        ParsePosition pos1 = new ParsePosition(0);
        Date date1 = (Date) format.parse(s1.trim(), pos1);
        ParsePosition pos2 = new ParsePosition(0);
        Date date2 = (Date) format.parse(s2.trim(), pos2);

        // Whole days from s1 to s2, truncated toward zero, and negative when s2 is earlier. For
        // example, "2020-01-01" to "2020-01-03" gives 2.
        long l = (date2.getTime() - date1.getTime()) / (24 * 3600 * 1000);
        return (int) l;
    }

    /**
     * 判断年份字符串是否不小于1
     */
    public static boolean compare2CurrentYear(String s1) {
        // Non-numeric input throws NumberFormatException. Any year of 1 or more returns true.
        int s = Integer.parseInt(s1);

        Calendar calendar = Calendar.getInstance();

        int minYear = 1;

        if (minYear - s > 0) {
            return false;
        } else {
            return true;
        }

    }

    /**
     * 阿拉伯数字月 ——> 中文月
     */
    public static String formatMonth(String month) {
        // Only the zero-padded values "01" to "12" are converted. Anything else, such as "1", is
        // returned unchanged, and null returns null.
        if ("01".equals(month)) {
            month = "一月";
        } else if ("02".equals(month)) {
            month = "二月";
        } else if ("03".equals(month)) {
            month = "三月";
        } else if ("04".equals(month)) {
            month = "四月";
        } else if ("05".equals(month)) {
            month = "五月";
        } else if ("06".equals(month)) {
            month = "六月";
        } else if ("07".equals(month)) {
            month = "七月";
        } else if ("08".equals(month)) {
            month = "八月";
        } else if ("09".equals(month)) {
            month = "九月";
        } else if ("10".equals(month)) {
            month = "十月";
        } else if ("11".equals(month)) {
            month = "十一月";

        } else if ("12".equals(month)) {
            month = "十二月";
        }
        return month;
    }

    /**
     * 时间显示为今天、昨天、前天或日期
     */
    public static String getFormatDate(String mTime) {
        String timeDate = "";
        String date = mTime;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ParsePosition pos = new ParsePosition(0);
        // Null if mTime does not match the pattern, which fails later with a NullPointerException.
        Date strtodate = formatter.parse(date, pos);

        String temp = "";
        Date date_current = new Date();
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date_current);
        calendar.add(calendar.DATE, 1);// 把日期往后增加一天,整数往后推,负数往前移动
        // Now plus one day; the format and parse below drop the time, so yesterday_date ends up as
        // midnight at the start of tomorrow.
        date_current = calendar.getTime();// 这个时间就是日期往后推一天的结果
        SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd");
        temp = formatter1.format(date_current);
        Date yesterday_date = new Date();
        try {
            yesterday_date = formatter1.parse(temp);
        } catch (java.text.ParseException e) {
            e.printStackTrace();
        }

        // Counts whole days back from that midnight with truncation. For example, today at 10:00
        // is 14 hours back and gives 0, so 今天. Yesterday at 10:00 is 38 hours back and gives 1, so
        // 昨天. The day before at 10:00 is 62 hours back and gives 2, so 前天.
        if (((yesterday_date.getTime() - strtodate.getTime()) / (1000 * 60 * 60 * 24)) <= 0) {
            timeDate = "今天";
        } else if ((yesterday_date.getTime() - strtodate.getTime()) / (1000 * 60 * 60 * 24) <= 1) {
            timeDate = "昨天";
        } else if ((yesterday_date.getTime() - strtodate.getTime()) / (1000 * 60 * 60 * 24) <= 2) {
            timeDate = "前天";
        } else {
            SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd");
            timeDate = formatter2.format(strtodate);
        }

        return timeDate;
    }

    /**
     * 判断消息时间
     */
    public static String getInterval(String mTime) {

        Date date;// 需要处理的时间
        String temp = "";
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ParsePosition pos = new ParsePosition(0);
        date = formatter.parse(mTime, pos);

        // A time in the future makes this negative and is shown as 刚刚.
        long time = System.currentTimeMillis() - date.getTime();

        if (time / 1000 < 10) {
            temp = "刚刚";
        } else if ((time / 1000 < 60) && (time / 1000 >= 10)) {
            // Within this branch the modulo equals the plain second count.
            temp = ((int) ((time % (1000 * 60)) / 1000)) + "秒前";
        } else if ((time / (60 * 1000) < 60) && (time / (60 * 1000) >= 1)) {
            temp = ((int) ((time % (1000 * 60 * 60)) / (60 * 1000))) + "分钟前";
        } else if ((time / (60 * 60 * 1000) < 24) && (time / (60 * 60 * 1000) >= 1)) {
            temp = ((int) (time / (60 * 60 * 1000))) + "小时前";
        } else {
            // 24 hours or more is shown as whole days; for example, 50 hours gives 2天前.
            temp = (time / (60 * 60 * 1000) / 24) + "天前";
        }

        return temp;

    }

    /*
     * 音频时长转换 （秒转换时分秒）
     */
    public static String getAudioLong(long audoLong) {
        // The input is seconds. For example, 3725 gives mm=62 and ss=5, which then becomes hh=1
        // and mm=2, so 1小时2分钟5秒. Zero units are left out, so 3600 gives 1小时 and 0 gives "".
        int mm = (int) (audoLong / 60);
        int ss = (int) (audoLong % 60);
        int hh = 0;
        if (mm >= 60) {
            hh = mm / 60;
            mm = mm % 60;
        }
        String distanceTime = "";
        if (hh > 0) {
            distanceTime = hh + "小时";
        }
        if (mm > 0) {
            distanceTime = distanceTime + mm + "分钟";
        }
        if (ss > 0) {
            distanceTime = distanceTime + ss + "秒";
        }
        return distanceTime;

    }

}
