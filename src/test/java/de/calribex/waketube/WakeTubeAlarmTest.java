/*
 * Robolectric tests of arming the alarm: through the main screen's button, through the boot
 * broadcast, and through WakeTubeAlarmSettings directly. Each one reads the alarm recorded by the
 * shadow AlarmManager and the intent inside its pending intent. nextAlarmFor both stores settings
 * and takes the armed alarm back off the shadow, which lets the boot test start with stored words
 * and nothing armed.
 */
package de.calribex.waketube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TimePicker;

@RunWith(RobolectricTestRunner.class)
public class WakeTubeAlarmTest {

	/**
	 * Milliseconds per minute, used for the bounds in nextAlarmIsLaterTodayWhileAheadElseTomorrow.
	 */
	private static final long MINUTE = 60 * 1000L;
	private final Application context = RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));

	/** Asserts that the next alarm is armed and opens the video for the words. */
	private ShadowAlarmManager.ScheduledAlarm assertArmedFor(String searchString) {
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// getSavedIntent gives the intent the pending intent was built from, so its component and
		// extras can be checked.
		Intent opens = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(ShowVideoActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals(searchString, opens.getStringExtra(ShowVideoActivity.SEARCH_STRING));
		return alarm;
	}

	@Test
	public void setAlarmArmsNextAlarmForWordsAndScreenShowsThemAgain() {
		WakeTubeActivity activity = Robolectric.buildActivity(WakeTubeActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.search_words)).setText("funny cat");
		TimePicker time = (TimePicker) activity.findViewById(R.id.time_picker);
		time.setCurrentHour(6);
		time.setCurrentMinute(30);
		activity.findViewById(R.id.btn_set_alarm).performClick();

		Calendar alarm = Calendar.getInstance();
		// Only hour and minute are compared, since the date is today or tomorrow depending on when
		// the test runs.
		alarm.setTimeInMillis(assertArmedFor("funny cat").getTriggerAtMs());
		assertEquals(6, alarm.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, alarm.get(Calendar.MINUTE));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Alarm set for"));

		// A second activity has to read back what the first one saved to preferences.
		activity = Robolectric.buildActivity(WakeTubeActivity.class).setup().get();
		assertEquals("funny cat",
				((EditText) activity.findViewById(R.id.search_words)).getText().toString());
		time = (TimePicker) activity.findViewById(R.id.time_picker);
		assertEquals(6, (int) time.getCurrentHour());
		assertEquals(30, (int) time.getCurrentMinute());
	}

	@Test
	public void bootArmsAlarmAgainWithStoredWords() {
		// Stores the words and a time; taking the armed alarm off stands for the reboot clearing it.
		nextAlarmFor(15);

		// The broadcast is handled on the main looper, so idle must run before the check; a toast
		// count of zero shows saveSettings ran with showToast false.
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertArmedFor("birds");
		assertEquals(0, ShadowToast.shownToastCount());
	}

	/** Arms the alarm for the time of day the given minutes from now, and returns how far ahead it is. */
	private long nextAlarmFor(int minutesFromNow) {
		Calendar time = Calendar.getInstance();
		// The hour and day roll over as needed, e.g. 23:30 plus 61 minutes gives 00:31 with the
		// next day's date.
		time.add(Calendar.MINUTE, minutesFromNow);
		WakeTubeAlarmSettings settings = new WakeTubeAlarmSettings(context);
		settings.setTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
		settings.setNextAlarm();
		settings.saveSettings(context, "birds", false);
		// getNextScheduledAlarm also removes the alarm from the shadow's list, which the boot test
		// relies on.
		return alarms.getNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
	}

	@Test
	public void nextAlarmIsLaterTodayWhileAheadElseTomorrow() {
		long ahead = nextAlarmFor(61);
		// Example: now is 10:00:20; plus 61 minutes is 11:01:20, and with seconds dropped the
		// trigger is 11:01:00, 60 min 40 s away; the lower bound of 59 allows for a minute
		// boundary passing between calls.
		assertTrue(ahead > 59 * MINUTE && ahead <= 61 * MINUTE);
		long past = nextAlarmFor(-61);
		// Example: now is 10:00:20; minus 61 minutes gives 08:59, which has passed, so the trigger
		// is 08:59 tomorrow, 24 h minus 61 min 20 s away, inside the bounds.
		assertTrue(past > (24 * 60 - 62) * MINUTE && past <= (24 * 60 - 60) * MINUTE);
	}
}
