/*
 * Runs as a test only to open the app's launcher activity after starting the local feed. It then
 * prints the screen's title and walks the content view depth-first, printing each visible text
 * view's text, or its hint in brackets when the text is empty.
 */
package de.calribex.waketube;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import videofeed.VideoFeedServer;

/**
 * Starts the app in its host here, Robolectric, with the video search stand-in on this machine:
 * opens the launcher's activity as a phone's launcher would, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		VideoFeedServer.start();
		Context context = RuntimeEnvironment.getApplication();
		// The launch intent comes from the manifest, so the activity opened follows the manifest
		// rather than a class named here.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity screen = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		System.out.println(screen.getTitle());
		print(screen.findViewById(android.R.id.content));
	}

	private static void print(View view) {
		// A view that is not VISIBLE is skipped together with all its children, because the early
		// return ends that branch.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		} else if (view instanceof TextView) {
			TextView text = (TextView) view;
			System.out.println(view.getClass().getSimpleName() + ": " + text.getText()
					+ (text.getText().length() == 0 ? "[" + text.getHint() + "]" : ""));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
