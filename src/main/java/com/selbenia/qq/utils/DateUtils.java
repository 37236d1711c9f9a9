/*
 * Turns epoch milliseconds and "yyyy-MM-dd HH:mm:ss" strings into date text and Chinese
 * relative-age labels. The static date-only format backs toDate, toString and toTime, while the
 * other methods build their own SimpleDateFormat on each call. Parse failures give "" or 0 instead
 * of throwing.
 */
package com.selbenia.qq.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
	/**
	 * Date-only pattern, shared by toDate, toString and toTime and used in the default time zone.
	 */
	private static  SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd");

	public static String toDate(long time){
		return format.format(new Date(time));
	}

	public static String toString(long count) {
		String result=new String();
		// count is an epoch time in milliseconds and delta is the age in whole seconds. For 2 days
		// 5 hours, delta = 190800, which is above 86400, so the result is "2 天前".
		long delta=(System.currentTimeMillis()-count)/1000;
		// Ages over 3 days (259200 s) show the plain date. An age of exactly 60 s gives "60 秒前",
		// and a future or current time (delta <= 0) gives "1 分钟前".
		if(delta>60*60*24*3)
			result =  format.format(new Date(count));
		else if(delta>60*60*24)
			result =  delta/(60*60*24)+" 天前";
		else if(delta>60*60)
			result =  delta/(60*60)+" 小时前";
		else if(delta>60)
			result =  delta/(60)+" 分钟前";
		else if(delta>0)
			result =  delta+" 秒前";
		else
			result= "1 分钟前";
		return result;
	}
	public static String toTime(long time){
		return format.format(new Date(time));
	}
	/*
	 * 获取系统时间
	 */
	public static String getStringDate() {
	Date currentTime = new Date();
	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	String dateString = formatter.format(currentTime);
	return dateString;
	}	/*
     *将long 类型的时间格式化为yyyy-MM-dd HH:mm:ss型
	 */
	public static String longDateToStr(long dateDate) {
	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	String dateString = formatter.format(dateDate);
	return dateString;
	}/*
     *   传入String 型格式的时间 格式yyyy-MM-dd HH:mm:ss 的时间
     *返回 X天前 X小时前 X分钟前
*/
	public static String getTwoDay(String sj1,String sj2) {
		SimpleDateFormat myFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long day=0;
		long hour=0;
		long minute=0;
		String s="";
		try {
			Date date= myFormatter.parse(sj1);

			Date mydate= myFormatter.parse(sj2);

			// sj1 is the later time. Integer division truncates, so a 90-minute gap gives day 0,
			// hour 1 and minute 90.
			day=(date.getTime()-mydate.getTime())/(24*60*60*1000);
			hour=(date.getTime()-mydate.getTime())/(60*60*1000);
			minute=(date.getTime()-mydate.getTime())/(60*1000);
		} catch (Exception e) {
			return s;
		}
		// Days are checked first because a 2-day gap also has hour = 48. Under one minute the
		// label is "1分钟前" instead of 0.
		if(day>0){
			s+=day+"天前";
		}else if(hour>0){
			s+=hour+"小时前";
		}else if(minute==0){
			s+=minute+1+"分钟前";
		}else{
			s+=minute+"分钟前";
		}
		return s;
	}/*
     *   传入String 型格式的时间 格式yyyy-MM-dd HH:mm:ss 的时间
     *返回 X天前 X小时前 X分钟前
*/
	 public static String getTimeGap(String sj2) {
		SimpleDateFormat myFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long day=0;
		long hour=0;
		long minute=0;
		String s="";
		try {
			Date date= new Date();

			Date mydate= myFormatter.parse(sj2);

			// Same rules as getTwoDay, with the current time as the later end; a time 3 h 10 min
			// ago gives "3小时前".
			day=(date.getTime()-mydate.getTime())/(24*60*60*1000);
			hour=(date.getTime()-mydate.getTime())/(60*60*1000);
			minute=(date.getTime()-mydate.getTime())/(60*1000);
		} catch (Exception e) {
			return s;
		}
		if(day>0){
			s+=day+"天前";
		}else if(hour>0){
			s+=hour+"小时前";
		}else if(minute==0){
			s+=minute+1+"分钟前";
		}else{
			s+=minute+"分钟前";
		}
		return s;
	}
    /*
     *   传入String 型格式的时间 格式 yyyy:MM:dd HH:mm:ss 的时间
     *返回转换成的毫秒
     */
    public static long DatatoMills(String tdate){
        Calendar c = null;
        long mills = 0L;
        try{
            c=Calendar.getInstance();
            // This pattern puts colons between year, month and day, so a dash-separated string
            // like those from longDateToStr fails to parse; the error is printed and 0 is
            // returned.
            c.setTime(new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(tdate));
            mills = c.getTimeInMillis();
        }catch(ParseException e){
            e.printStackTrace();
        }
        return mills;
    }

    /*
     *   传入毫秒型格式的时间
     *返回toString   yyyy:MM:dd HH:mm:ss 格式的时间
     */
    public static String MillstoDate(long time){
        String tdate ="";
        try{
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
            // format(Object) takes the boxed long as a Number of epoch milliseconds.
            tdate = sdf.format(time);
        }catch(Exception e){
            e.printStackTrace();
        }
        return tdate;
    }
    /*
     *   传入毫秒型格式的时间
     *返回toString   yyyy年MM月dd日 格式的时间
     */
    public static String MillstoDateType2(long time){
        String tdate ="";
        try{
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
            tdate = sdf.format(time);
        }catch(Exception e){
            e.printStackTrace();
        }
        return tdate;
    }
}
