/*
 * Reads the words and time of day from a private SharedPreferences file when built, with an empty
 * string and 7:00 until something is stored. Callers change the time with setTime, turn it into an
 * absolute trigger with setNextAlarm, and then call saveSettings. saveSettings writes the words
 * and time back and arms a daily wake-up alarm at that trigger, which opens ShowVideoActivity for
 * the words.
 */
package de.calribex.waketube;

import java.util.Calendar;
import java.util.Date;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.widget.Toast;

/**
 * Keeps the search string and the alarm's time of day, and arms the alarm that opens the video
 * for them.
 */
public class WakeTubeAlarmSettings {

	private static final String PREFERENCES = "wake_tube_alarm";
	private static final String KEY_SEARCH_STRING = "search_string";
	private static final String KEY_HOUR = "hour";
	private static final String KEY_MINUTE = "minute";

	private String searchString;
	private int hour;
	private int minute;
	/**
	 * Trigger time in epoch milliseconds, set only by setNextAlarm, so it must run before
	 * saveSettings.
	 */
	private long nextAlarm;

	public WakeTubeAlarmSettings(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		searchString = preferences.getString(KEY_SEARCH_STRING, "");
		hour = preferences.getInt(KEY_HOUR, 7);
		minute = preferences.getInt(KEY_MINUTE, 0);
	}

	public String getSearchString() {
		return searchString;
	}

	public int getHour() {
		return hour;
	}

	public int getMinute() {
		return minute;
	}

	public void setTime(int hour, int minute) {
		this.hour = hour;
		this.minute = minute;
	}

	/**
	 * The next alarm is the next time the time of day comes round: later today if it is still
	 * ahead, else tomorrow.
	 */
	public void setNextAlarm() {
		Calendar alarm = Calendar.getInstance();
		alarm.set(Calendar.HOUR_OF_DAY, hour);
		alarm.set(Calendar.MINUTE, minute);
		alarm.set(Calendar.SECOND, 0);
		alarm.set(Calendar.MILLISECOND, 0);
		// Example: at 07:30, an alarm for 06:30 lies in the past, so a day is added and it fires
		// at 06:30 tomorrow; a time equal to now also moves to tomorrow.
		if (alarm.getTimeInMillis() <= System.currentTimeMillis()) {
			alarm.add(Calendar.DAY_OF_MONTH, 1);
		}
		nextAlarm = alarm.getTimeInMillis();
	}

	/**
	 * Stores the settings and arms the daily alarm from the next alarm on. Only showToast tells the
	 * user the time; at boot the alarm is armed silently.
	 */
	public void saveSettings(Context context, String searchString, boolean showToast) {
		this.searchString = searchString;
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString(KEY_SEARCH_STRING, searchString).putInt(KEY_HOUR, hour)
				.putInt(KEY_MINUTE, minute).commit();

		// If an earlier save made a matching pending intent, FLAG_UPDATE_CURRENT gives it the new
		// words rather than keeping the old extras.
		PendingIntent showVideo = PendingIntent.getActivity(context, 0,
				ShowVideoActivity.playVideoIntent(context, searchString),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, nextAlarm, AlarmManager.INTERVAL_DAY,
				showVideo);

		if (showToast) {
			// The time is formatted with the device's 12- or 24-hour setting.
			String time = DateFormat.getTimeFormat(context).format(new Date(nextAlarm));
			Toast.makeText(context, context.getString(R.string.alarm_set, time), Toast.LENGTH_LONG)
					.show();
		}
	}
}
