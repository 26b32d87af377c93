/*
 * On any broadcast it receives, reloads the stored alarm settings, schedules the next alarm, then
 * saves the settings back with the stored search string and false.
 */
package de.calribex.waketube;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCallReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent in) {
		
		WakeTubeAlarmSettings alarmSettings = new WakeTubeAlarmSettings(context); 
		String searchString = alarmSettings.getSearchString();
		alarmSettings.setNextAlarm();
		alarmSettings.saveSettings(context, searchString, false);
	}
	
}
