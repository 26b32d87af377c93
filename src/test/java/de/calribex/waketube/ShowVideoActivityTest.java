/*
 * Robolectric tests of the alarm screen. Each test opens the screen with the same intent the armed
 * alarm uses, against the local feed server started once for the class. Before each test the
 * AsyncTask executor is swapped for a paused one, so no search runs until answered runs the queued
 * work and drains the main looper. Each test then drives the video view listeners, buttons and
 * lifecycle by hand and checks the started intents, dialogs, wake lock and views.
 */
package de.calribex.waketube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import videofeed.VideoFeedServer;

@RunWith(RobolectricTestRunner.class)
public class ShowVideoActivityTest {

	/**
	 * Queues background work without running it; runAll later runs it on the test thread.
	 */
	private final PausedExecutorService searches = new PausedExecutorService();

	@BeforeClass
	public static void startFeed() throws IOException {
		// Starting once sets the feed system property for every test; the assertions below depend
		// on what the feed's catalog holds for birds, funny, unicorn and live stream.
		VideoFeedServer.start();
	}

	@Before
	public void holdSearches() {
		// Must run before alarm(), so that the search the screen starts during setup lands in this
		// executor instead of running at once.
		ShadowPausedAsyncTask.overrideExecutor(searches);
	}

	/** Opens the screen as the armed alarm does. */
	private static ActivityController<ShowVideoActivity> alarm(String searchString) {
		// setup drives create, start, resume and visible, so the search is already queued when
		// this returns.
		return Robolectric.buildActivity(ShowVideoActivity.class, ShowVideoActivity
				.playVideoIntent(RuntimeEnvironment.getApplication(), searchString)).setup();
	}

	/** Lets the search run and its answer reach the screen. */
	private ShowVideoActivity answered(ActivityController<ShowVideoActivity> controller) {
		// The background step runs first, because the result reaches the main looper only once
		// that step finishes.
		searches.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	private static ShadowVideoView video(ShowVideoActivity activity) {
		return shadowOf((VideoView) activity.findViewById(R.id.video_view));
	}

	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void assertWentToMain(ShowVideoActivity activity) {
		Intent main = shadowOf(activity).getNextStartedActivity();
		assertEquals(WakeTubeActivity.class.getName(), main.getComponent().getClassName());
		// Comparing the whole flags value means CLEAR_TOP must be the only flag set.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags());
	}

	@Test
	public void alarmWakesScreenAndPlaysVideoFoundForWords() {
		ShowVideoActivity activity = answered(alarm("birds"));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// The URL is the catalog's stream URL for the video found for birds, and the title below
		// comes from the same entry.
		assertEquals("rtsp://localhost/wk03.3gp", video(activity).getVideoURIString());
		assertEquals("Birds singing at sunrise",
				((TextView) activity.findViewById(R.id.video_title)).getText().toString());
		assertNotNull(activity.findViewById(R.id.group_loading));
		// Calling the prepared callback by hand acts as playback starting; findViewById then gives
		// null, so the loading group is removed, not just hidden.
		video(activity).getOnPreparedListener().onPrepared(null);
		assertNull(activity.findViewById(R.id.group_loading));

		View information = activity.findViewById(R.id.video_information_view);
		assertEquals(View.VISIBLE, information.getVisibility());
		// Three seconds of looper time is enough for the information view to hide itself; a tap on
		// the content group shows it again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(View.GONE, information.getVisibility());
		activity.findViewById(R.id.group_content).performClick();
		assertEquals(View.VISIBLE, information.getVisibility());
	}

	@Test
	public void videoEndedPlaysAnotherForSameWords() {
		ShowVideoActivity activity = answered(alarm("funny"));
		video(activity).getOnPreparedListener().onPrepared(null);
		// Completion must restart the screen with the same words, so a fresh search picks another
		// random video, and must finish the current screen.
		video(activity).getOnCompletionListener().onCompletion(null);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShowVideoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("funny", next.getStringExtra(ShowVideoActivity.SEARCH_STRING));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backAndStopAlarmGoToMainScreenAndLetScreenSleep() {
		ActivityController<ShowVideoActivity> controller = alarm("birds");
		ShowVideoActivity activity = answered(controller);
		// getNextStartedActivity takes one intent off the queue each time, so back and stop must
		// each start the main screen once.
		activity.onBackPressed();
		assertWentToMain(activity);
		activity.findViewById(R.id.btn_stop_alarm).performClick();
		assertWentToMain(activity);
		// After the full teardown, the wake lock held since setup must be released.
		controller.pause().stop().destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void youTubeButtonOpensYouTubeAppElseNoAppDialog() {
		ShowVideoActivity activity = answered(alarm("birds"));
		activity.findViewById(R.id.youtube_button).performClick();
		// The intent carries vnd.youtube: followed by the id of the video found for birds.
		assertEquals("vnd.youtube:wk03", shadowOf(activity).getNextStartedActivity().getDataString());

		// With this set, starting an activity that nothing resolves throws, and the screen must
		// answer with the no-app dialog.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		activity.findViewById(R.id.youtube_button).performClick();
		assertEquals(activity.getString(R.string.no_youtube_app_msg), dialogMessage());
	}

	@Test
	public void nothingFoundShowsNetworkErrorRingingWhileShownAndOkGoesToMain() {
		List<MediaPlayer> players = new ArrayList<>();
		// Records every MediaPlayer the screen creates, so the test can check whether any of them
		// is playing.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Robolectric's media player needs media info for the default ringtone source; here a 1000
		// ms duration and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
				Settings.System.DEFAULT_RINGTONE_URI), new ShadowMediaPlayer.MediaInfo(1000, 0));
		RuntimeEnvironment.getApplication().getSystemService(AudioManager.class)
				.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		ActivityController<ShowVideoActivity> controller = alarm("unicorn");
		ShowVideoActivity activity = answered(controller);
		assertEquals(activity.getString(R.string.network_error), dialogMessage());
		assertTrue(players.stream().anyMatch(MediaPlayer::isPlaying));
		// Pausing must stop the ringing within ten seconds of looper time, and resuming must start
		// it again within five.
		controller.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertFalse(players.stream().anyMatch(MediaPlayer::isPlaying));
		controller.resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(players.stream().anyMatch(MediaPlayer::isPlaying));
		// OK on the dialog must open the main screen and finish this one.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertWentToMain(activity);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void videoWithoutStreamIsNoResultAndWhilePausedScreenJustCloses() {
		// When the answer arrives while the screen is paused, the screen must finish and show no
		// dialog.
		ShowVideoActivity paused = answered(alarm("unicorn").pause());
		assertTrue(paused.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// A found video with an empty stream URL must count as no result and bring up the network
		// error.
		answered(alarm("live stream"));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.network_error),
				dialogMessage());
	}

	@Test
	public void playbackErrorFollowsTheConnection() {
		ShowVideoActivity activity = answered(alarm("birds"));
		ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);

		// With Robolectric's default network the error shows the general message; with no network
		// it shows the no-connection message; with a connected Wi-Fi network it opens the video by
		// its id and finishes the screen.
		video(activity).getOnErrorListener().onError(null, 1, 0);
		assertEquals(activity.getString(R.string.video_error_general), dialogMessage());

		shadowOf(connectivity).setActiveNetworkInfo(null);
		video(activity).getOnErrorListener().onError(null, 1, 0);
		assertEquals(activity.getString(R.string.video_error_no_network_connection), dialogMessage());

		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED));
		video(activity).getOnErrorListener().onError(null, 1, 0);
		assertEquals("vnd.youtube:wk03", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void bannerWithKeywordsIsPlacedOnceWindowHasFocus() {
		ShowVideoActivity activity = answered(alarm("birds"));
		// Focus is given twice, yet exactly one child must be added, so the banner is placed only
		// once.
		activity.onWindowFocusChanged(true);
		activity.onWindowFocusChanged(true);
		LinearLayout target = (LinearLayout) activity.findViewById(R.id.admob_target_layout);
		assertEquals(1, target.getChildCount());
		// The banner here shows its request's keywords as text, so they can be read back.
		String keywords = ((TextView) target.getChildAt(0)).getText().toString();
		assertTrue(keywords, keywords.contains("alarm clock") && keywords.contains("birds")
				&& keywords.contains(activity.getString(R.string.ad_keywords)));
	}

	@Test
	public void pageViewReachesTracker() {
		answered(alarm("birds"));
		// The tracker logs page views under this tag when they are dispatched, so the page view
		// must be tracked and dispatched by the time the answer has been handled.
		assertTrue(ShadowLog.getLogsForTag("GoogleAnalyticsTracker").stream()
				.anyMatch(log -> log.msg.endsWith("page view /showVideo")));
	}
}
