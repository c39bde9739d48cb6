/*
 * Converts second counts into readable durations and epoch-millisecond times into English date
 * strings, and reads the device's 12/24-hour clock setting. The two duration methods split a count
 * into hours, minutes and seconds the same way, by taking the remainder after whole hours first.
 * The date methods each build a new SimpleDateFormat with the English locale, so month and weekday
 * names stay English while the default time zone applies.
 */
package com.ixdelor.skywalker.utils;

import android.content.Context;
import android.provider.Settings;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/*
* 时间转换工具
* */

public class ChangeToHour {

    /* 秒换算成时分秒 */
    public static String change(int time) {
        int h = 0;
        int m = 0;
        int s = 0;
        int m1;
        // The remainder after whole hours carries the minutes and seconds; for 3725 seconds it is
        // 125, giving 1 h, 2 m and 5 s.
        m1 = time % 3600;
        if (time >= 3600) { // h
            h = time / 3600;
            if(m1 != 0){
                if(m1>=60){//m1>=60:m
                    m = m1 / 60;
                    if(m1%60 != 0){
                        s = m1 % 60;
                    }
                }else{//s
                    s = m1;
                }

            }
        } else {//m
            // Below one hour there are no hours, so 59 seconds yields "0 h 0 m 59 s".
            m = time / 60;
            if(time%60 != 0){
                s = time % 60;
            }
        }
        return h+" h "+m+" m " +s+" s";
    }

    /* 秒换算成 时:分:秒 */
    public static String changeTomin(int time) {
        // The defaults keep unset fields printed as zeros; minutes and seconds get two digits but
        // hours do not, so 3605 becomes "1:00:05" and 125 becomes "0:02:05".
        String[] num = {"0","00","00"};//h m s
        int h = 0;
        int m = 0;
        int s = 0;
        int m1;
        m1 = time % 3600;
        if (time >= 3600) {
            h = time / 3600;
            if(m1 != 0){
                if(m1>=60){//m1>=60时转成分钟
                    m = m1 / 60;
                    num[1] = (m<10)?"0"+m:""+m;
                    if(m1%60 != 0){
                        s = m1 % 60;
                        num[2] = (s<10)?"0"+s:""+s;
                    }
                }else{//否则直接转为秒
                    s = m1;
                    num[2]=(s<10)?"0"+s:""+s;
                }

            }
        } else {
            m = time / 60;
            num[1] = (m<10)?"0"+m:""+m;
            s = time % 60;
            if( s != 0){
                num[2] = (s<10)?"0"+s:""+s;
            }

        }
        return  ""+h+":"+num[1]+":"+num[2];
    }


    public static String changeTimeToDate(Long time){
        DateFormat df = new SimpleDateFormat("MMM d yyyy", Locale.ENGLISH);
        Date date = new Date(time);
        return df.format(date);
    }
    public static String changeTimeToWeek(Long time){

        // The pattern "E" gives the short weekday name, such as "Mon".
        DateFormat df = new SimpleDateFormat("E", Locale.ENGLISH);
        Date date = new Date(time);
        return df.format(date);
    }

    public static String changeTimeToDetailDate(Long time){
        DateFormat df = new SimpleDateFormat("MMM d, yyyy - HH:mm", Locale.ENGLISH);
        Date date = new Date(time);
        return df.format(date);
    }

    public static String changeTimeToDetailDate2 (Long time){
        // The hour is unpadded and the minutes padded, so 9:05 pm shows as "9:05 PM".
        DateFormat df = new SimpleDateFormat("MMM d, yyyy - h:mm aa", Locale.ENGLISH);
        Date date = new Date(time);
        return df.format(date);
    }

    public static boolean getTime_12_24(Context context){
        String strTimeFormat = android.provider.Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);

        // Only the value "12" returns true; "24", any other value and an unset setting (null) all
        // return false.
        if (strTimeFormat!=null && "24".equals(strTimeFormat))
        {
            return false;
        }else if(strTimeFormat!=null && "12".equals(strTimeFormat)){

            return true;

        }else{
            return  false;
        }

    }

}
