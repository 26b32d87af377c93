/*
 * Lays out the main screen and fills the words field and time picker from the stored settings. On
 * the set-alarm button it passes the picked time and the typed words to the same
 * WakeTubeAlarmSettings object, which onCreate made and the click listener keeps.
 */
package de.calribex.waketube;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TimePicker;

/**
 * The main screen: the user enters the search words and the time, and sets the alarm.
 */
public class WakeTubeActivity extends Activity {

	private EditText searchWords;
	private TimePicker timePicker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);
		searchWords = (EditText) findViewById(R.id.search_words);
		timePicker = (TimePicker) findViewById(R.id.time_picker);

		// Shows what is stored, so the screen opened again shows the alarm that is set.
		final WakeTubeAlarmSettings alarmSettings = new WakeTubeAlarmSettings(this);
		searchWords.setText(alarmSettings.getSearchString());
		timePicker.setCurrentHour(alarmSettings.getHour());
		timePicker.setCurrentMinute(alarmSettings.getMinute());

		findViewById(R.id.btn_set_alarm).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The order is needed: setNextAlarm turns the hour and minute set here into the
				// trigger time, and saveSettings stores these fields and arms the alarm at that
				// trigger.
				alarmSettings.setTime(timePicker.getCurrentHour(), timePicker.getCurrentMinute());
				alarmSettings.setNextAlarm();
				alarmSettings.saveSettings(WakeTubeActivity.this, searchWords.getText().toString(),
						true);
			}
		});
	}

}
