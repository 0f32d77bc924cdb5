/*
 * Turns timestamp strings into relative-time text.
 */
package cn.allezo.camera.utils;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 时间的显示
 */
public class TimeFormat {

	/** 把 "yyyy-MM-dd HH:mm:ss" 显示成距现在多久：刚刚、N分钟前、N小时前、N天前；30天以上或看不懂的原样显示 */
	public static String getTimeElapse(String date) {
		try {
			// Parsed in the device's time zone, and integer division truncates: 7199 seconds gives
			// "1小时前". A future date gives a negative value and so "刚刚". A null or malformed date
			// lands in the catch.
			long seconds = (System.currentTimeMillis() - new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(date).getTime()) / 1000;
			if (seconds < 60) {
				return "刚刚";
			} else if (seconds < 3600) {
				return seconds / 60 + "分钟前";
			} else if (seconds < 24 * 3600) {
				return seconds / 3600 + "小时前";
			} else if (seconds < 30 * 24 * 3600) {
				return seconds / (24 * 3600) + "天前";
			}
		} catch (Exception e) {
			// 看不懂的日期原样显示
		}
		return date;
	}
}
