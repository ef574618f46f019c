/*
 * Static helpers for URL file names, network state, great-circle distance, storage state and
 * timestamp display. formatTimeFriendly picks a relative or shorter form for recent past times and
 * falls back to formatTime's full date for everything else.
 */
package com.talletia.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.talletia.Talletia_i.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Tools {

    /**
     * Radius in metres, so calcDistFromAToB returns metres.
     */
    private static final double EARTH_RADIUS = 6378137.0;
    private static final int DAY_IN_MILLISECONDS = 24 * 3600 * 1000;

    public static String getFileNameFromUrl(String url) {
        // Takes the text after the last slash, e.g. "dir/img.png" gives "img.png". No slash, or a
        // slash only at index 0, gives null; a trailing slash gives an empty string.
        int pos = url.lastIndexOf("/");
        if (pos > 0) {
            return url.substring(pos + 1);
        } else {
            return null;
        }
    }

    public static boolean getConnectNetState(ConnectivityManager conManager) {
        boolean netState = false;
        try {
            // Wi-Fi and mobile also need getNetworkInfo for that type to report CONNECTED; any
            // other active, available type counts as connected. A null manager or any other
            // exception yields false.
            NetworkInfo netInfo = conManager.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isAvailable()) {
                if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    if (android.net.NetworkInfo.State.CONNECTED == conManager.getNetworkInfo(
                        ConnectivityManager.TYPE_WIFI).getState()) {
                        netState = true;
                    }
                } else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    if (android.net.NetworkInfo.State.CONNECTED == conManager.getNetworkInfo(
                        ConnectivityManager.TYPE_MOBILE).getState()) {
                        netState = true;
                    }
                } else {
                    netState = true;
                }
			}
		} catch (Exception e) {
			e.getStackTrace();
			// 异常时说明无网络连接
			netState = false;
		}
		return netState;
	}

	private static double rad(double d) {
		return d * Math.PI / 180.0;
	}

	/**
	 * 计算A B两个定位点间的距离
	 * 
	 * @param lat1
	 * @param lng1
	 * @param lat2
	 * @param lng2
	 * @return
	 */
	public static float calcDistFromAToB(double lat1, double lng1, double lat2, double lng2) {
		double radLat1 = rad(lat1);
		double radLat2 = rad(lat2);
		double a = radLat1 - radLat2;
		double b = rad(lng1) - rad(lng2);
		// Haversine on radians. For two equator points one degree of longitude apart the angle is
		// about 0.017453 rad, which times the radius is about 111319.49 m, kept to four decimals
		// below.
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2)
				* Math.pow(Math.sin(b / 2), 2)));
		s = s * EARTH_RADIUS;
		s = Math.round(s * 10000) / 10000.0;
		return (float) s;
	}

	/**
	 * 判断外部存储是否可用
	 * @return
	 */
	public static boolean isExternalStorageAvailable() {
		String state = Environment.getExternalStorageState();
		return state.equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * 转换时间戳至常用格式，如1970-01-01 00:00:00
	 * @param timestamp
	 * @return
	 */
	public static String formatTime(long timestamp) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		return formatter.format(new Date(timestamp));
	}
	
	public static int getDefaultUserAvatar(int gender) {
	    return (gender == 1) ? R.drawable.ico_default_photo_male : R.drawable.ico_default_photo_female;
	}

	/**
	 * 友好格式时间显示
	 * @param context
	 * @param timestamp
	 * @return
	 */
	public static String formatTimeFriendly(Context context, long timestamp) {
		Calendar now = Calendar.getInstance();
		// Captured before now is moved back to midnight, because the minute delta needs the real
		// current time.
		long nowTimestamp = now.getTimeInMillis();

		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(timestamp);

		// Only past timestamps get friendly forms; future ones fall through to the full format.
		if (now.after(time)) {
			now.set(Calendar.HOUR_OF_DAY, 0);
			now.set(Calendar.MINUTE, 0);
			now.set(Calendar.SECOND, 0);
			now.set(Calendar.MILLISECOND, 0);

			if (now.before(time)) {
				// 今天
				long delta = (nowTimestamp - timestamp);
				long minuteDelta = delta / 1000 / 60;
				if (minuteDelta < 1) {
					return context.getString(R.string.format_time_friendly_right_now);
				} else if (minuteDelta < 60) {
					return context.getResources().getQuantityString(R.plurals.format_time_friendly_minute_value,
							(int) minuteDelta, (int) minuteDelta);
				} else {
					return context.getString(R.string.format_time_friendly_today_value, time.get(Calendar.HOUR_OF_DAY),
							time.get(Calendar.MINUTE));
				}
			}

			// Measured back from today's midnight, so under one day means yesterday; e.g. 23:00
			// the previous evening is one hour back.
			long yesterdayDelta = now.getTimeInMillis() - timestamp;
			if (yesterdayDelta < DAY_IN_MILLISECONDS) {
				// 昨天
				return context.getString(R.string.format_time_friendly_yesterday_value,
						time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
			}

			if (now.get(Calendar.YEAR) == time.get(Calendar.YEAR)) {
				// 今年
				SimpleDateFormat formatter = new SimpleDateFormat(context.getString(R.string.format_time_friendly_this_year), Locale.getDefault());
				return formatter.format(new Date(timestamp));
			}
		}

		return formatTime(timestamp);
	}
}
