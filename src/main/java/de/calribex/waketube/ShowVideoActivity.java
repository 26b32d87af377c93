/*
 * Alarm screen that plays a video found for the search string passed in its starting intent.
 * onCreate takes a wake lock, and a background task then looks up the video, which showVideo
 * streams in the VideoView; when it ends, the activity starts itself again with the same search
 * string and finishes. A missing URL or playback error opens a dialog while the default ringtone
 * loops until it is dismissed, but a playback error on Wi-Fi hands the video to the YouTube app
 * instead. Ads are requested on the first window focus change, and back or stop return to the main
 * screen.
 */
package de.calribex.waketube;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteFullException;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import de.weldenex.journeyman.GATracker;

public class ShowVideoActivity extends Activity {

	/**
	 * Message id for hideContentHandler, which hides the view for any message; the id lets
	 * showVideoInfoView cancel a pending hide.
	 */
	private static final int HIDE_VIDEO_INFO_VIEW = 0;
	/**
	 * Written on the background thread in getVideo and read on the UI thread after onPostExecute;
	 * showVideo treats null like an empty URL.
	 */
	private YouTubeController.Video video;

	private AdView adView;
	/**
	 * Set before the ad request so later focus changes do not request ads again.
	 */
	private boolean adsLoaded;
	private MediaController mediaController;
	public static final String SEARCH_STRING = "search_string";
	private String searchString;
	private VideoView videoView;
	private PowerManager.WakeLock wakeLock;
	private View informationView;
	private Ringtone mRingtone;
	/**
	 * Loop flag for playRingtone; the dialog buttons clear it to end the ringtone loop.
	 */
	private boolean shouldPlayRingtone;
	/**
	 * True between onPause and onResume. It keeps the ringtone loop from restarting the sound and
	 * makes a missing video finish silently.
	 */
	private boolean paused;
	/**
	 * Created in initVideoInfoView; it hides informationView on whatever message arrives.
	 */
	private Handler hideContentHandler;
	private GATracker tracker;

	/**
	 * Brings the main screen to the top before the default back handling finishes this activity.
	 */
	@Override
	public void onBackPressed() {
		goToMain();
		super.onBackPressed();
	}

	/**
	 * The flag makes ads load on the first focus change only, whether focus was gained or lost.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (!adsLoaded) {
			initializeAds();
			Log.d(getClass().getSimpleName(), "Loading Ads");
		}
	}

	/**
	 * Shows a loading overlay and looks up the video off the UI thread. The overlay is removed
	 * only when the player reports it is prepared, not when the lookup ends.
	 */
	private void getVideo() {
		addLoadingView(R.id.group_content, getString(R.string.text_loading_video));
		Task getVideoUrl = new Task() {

			@Override
			protected Void doInBackground(Void... params) {
				YouTubeController ytc = new YouTubeController();
				video = ytc.getURL(searchString);
				return null;
			}

			// Skipped once finishing, so a lookup that returns after the user left starts no
			// playback or dialog.
			protected void onPostExecute(Void result) {
				if (!isFinishing()) {
					Log.d(getClass().getSimpleName(), "Got next video");
					showVideo();
					super.onPostExecute(result);
				}
			}
		};
		getVideoUrl.execute();
	}

	private void getWakeLock() {
		PowerManager pm = (PowerManager) getApplicationContext()
				.getSystemService(Context.POWER_SERVICE); // power manager
		// The two flags are separate bits, so adding them equals OR-ing them; together they keep
		// the screen on and turn it on.
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
				+ PowerManager.ACQUIRE_CAUSES_WAKEUP, "My Tag");

		// onDestroy releases the lock, or the timeout frees it after 15 minutes, whichever comes
		// first.
		wakeLock.acquire(15 * 60 * 1000L /* 15 minutes */);

	}

	/**
	 * CLEAR_TOP reuses an existing main activity and drops activities above it; the transition
	 * animation is suppressed above API level Donut.
	 */
	private void goToMain() {
		Intent showMain = new Intent(getApplicationContext(), WakeTubeActivity.class);
		showMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(showMain);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
			overridePendingTransition(0, 0);
		}

	}

	/**
	 * While paused the activity just finishes, with no sound or dialog. Otherwise the ringtone
	 * loops behind a network error dialog, and both OK and cancel stop the sound, end the loop,
	 * return to main and finish.
	 */
	private void handleEmptyVideoUrl() {
		if (!isFinishing()) {
			if (paused) {
				finish();
			} else {
				playRingtone();

				AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
				errorDialog.setMessage(R.string.network_error);
				errorDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mRingtone != null) {
							mRingtone.stop();
						}
						shouldPlayRingtone = false;
						dialog.dismiss();
						goToMain();
						finish();
					}
				});
				errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (mRingtone != null) {
							mRingtone.stop();
						}
						shouldPlayRingtone = false;
						dialog.dismiss();
						goToMain();
						finish();

					}
				});
				errorDialog.show();
			}
		}
	}

	/**
	 * The message follows connectivity: no connection gives the no-network text, Wi-Fi skips the
	 * dialog and opens the video externally, and any other connection gives the general text.
	 */
	private void handleVideoError() {
		if (!isFinishing()) {
			AlertDialog.Builder videoErrorDialog = new AlertDialog.Builder(this);
			if (!NetworkStatus.hasDataConnection(getApplicationContext())) {
				videoErrorDialog.setMessage(R.string.video_error_no_network_connection);
			} else {
				if (NetworkStatus.hasWifiConnection(getApplicationContext())) {
					tracker.trackView("video_error_on_wifi");
					// Leaves without ringtone or dialog once the external player has been
					// launched.
					showVideoInOriginalYouTubeApp();
					finish();
					return;
				} else {
					videoErrorDialog.setMessage(R.string.video_error_general);
				}
			}

			playRingtone();
			videoErrorDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (mRingtone != null) {
						mRingtone.stop();
					}
					shouldPlayRingtone = false;
					dialog.dismiss();
					goToMain();
					finish();
				}
			});
			videoErrorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (mRingtone != null) {
						mRingtone.stop();
					}
					shouldPlayRingtone = false;
					dialog.dismiss();
					goToMain();
					finish();

				}
			});
			videoErrorDialog.show();
		}
	}

	/**
	 * If creating the ad view throws SQLiteFullException, adView stays null and no ad is
	 * requested.
	 */
	private void initAdmobAds() {
		try {
			adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		} catch (SQLiteFullException e) {
			Log.e(getClass().getSimpleName(), "sqlite full");
		}
		if (adView != null) {
			LinearLayout layout = (LinearLayout) findViewById(R.id.admob_target_layout);
			layout.addView(adView);

			AdRequest r = new AdRequest();
			r.addKeyword("Video");
			r.addKeyword("Youtube");
			r.addKeyword("funny vid");
			r.addKeyword("lustige Videos");
			r.addKeyword("Fun");
			r.addKeyword("alarm clock");
			r.addKeyword("Wecker");
			r.addKeyword("musik");
			r.addKeyword("music");
			// The alarm's own search string and a localized keyword resource are added to the
			// fixed keywords.
			r.addKeyword(searchString);
			r.addKeyword(getResources().getString(R.string.ad_keywords));
			adView.loadAd(r);
		}
	}

	private void initializeAds() {
		adsLoaded = true;
		initAdmobAds();
	}

	/**
	 * Plays the system default ringtone on the ring stream; getRingtone can return null, and then
	 * nothing plays.
	 */
	private void initRingtone() {
		mRingtone = RingtoneManager.getRingtone(ShowVideoActivity.this,
				Settings.System.DEFAULT_RINGTONE_URI);
		if (mRingtone != null) {
			mRingtone.setStreamType(AudioManager.STREAM_RING);
			mRingtone.play();
		}
	}

	/**
	 * Needs a non-null video; only showVideo calls it, after that check. Each call creates a fresh
	 * hide handler.
	 */
	private void initVideoInfoView() {
		informationView = findViewById(R.id.video_information_view);
		hideContentHandler = new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				informationView.setVisibility(View.GONE);
			}
		};
		
		TextView title = (TextView) findViewById(R.id.video_title);
		title.setText(video.title);

		findViewById(R.id.youtube_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showVideoInOriginalYouTubeApp();
			}
		});

	}

	/**
	 * Every 5 s, a ringtone that has ended is started again while the screen is not paused, for
	 * as long as shouldPlayRingtone stays true. Clearing the flag ends the loop at the next tick.
	 */
	private void playRingtone() {
		shouldPlayRingtone = true;
		// Starts the sound at once; the loop only restarts it after it has stopped.
		initRingtone();
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (shouldPlayRingtone) {
					if (!paused && (mRingtone == null || !mRingtone.isPlaying())) {
						initRingtone();
					}
					// Rescheduling goes on even while paused, so the sound resumes within 5 s
					// after onResume.
					sendEmptyMessageDelayed(0, 5000);
				}
			}
		}.sendEmptyMessageDelayed(0, 5000);
	}

	/**
	 * Last fallback when neither the YouTube app nor any viewer for the stream URL exists; OK only
	 * finishes, without returning to main.
	 */
	private void showNoYouTubeErrorDialog() {
		AlertDialog.Builder noYouTubeAppDialog = new AlertDialog.Builder(this);
		noYouTubeAppDialog.setTitle(R.string.no_youtube_app_title);
		noYouTubeAppDialog.setMessage(R.string.no_youtube_app_msg);
		noYouTubeAppDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		noYouTubeAppDialog.show();
	}

	/**
	 * Hands the video's URL to the VideoView and starts playback; the loading overlay stays until
	 * onPrepared removes it.
	 */
	private void showVideo() {

		// An empty default URL is treated the same as no result.
		if (video == null || "".equals(video.content.defaultUrl)) {
			handleEmptyVideoUrl();
			return;
		} else {
			Log.d(getClass().getSimpleName(), "Got next video " + video.content.defaultUrl);
		}
		Uri uri = Uri.parse(video.content.defaultUrl);
		if (uri == null) {
			handleEmptyVideoUrl();
			return;
		}

		videoView.setVideoURI(uri);

		if (mediaController == null) {
			mediaController = new MediaController(this);
		}
		// The controller starts hidden; a tap on the content area shows it together with the info
		// view.
		mediaController.setVisibility(View.GONE);
		videoView.setMediaController(mediaController);
		initVideoInfoView();
		showVideoInfoView();
		findViewById(R.id.group_content).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isFinishing()) {
					mediaController.setVisibility(View.VISIBLE);
					mediaController.show();
					showVideoInfoView();
				}
			}
		});
		videoView.requestFocus();
		videoView.start();
	}

	/**
	 * Restarts the 3 s hide timer, so after taps at 0 s and 2 s the view hides at 5 s, not 3 s.
	 */
	private void showVideoInfoView() {
		informationView.setVisibility(View.VISIBLE);
		informationView.bringToFront();

		// Removing the pending message first keeps an earlier timer from hiding the view too soon.
		hideContentHandler.removeMessages(HIDE_VIDEO_INFO_VIEW);
		hideContentHandler.sendEmptyMessageDelayed(HIDE_VIDEO_INFO_VIEW, 3000);
	}

	/**
	 * Tries the vnd.youtube scheme, then any viewer for the stream URL, then an error dialog; each
	 * launch throws ActivityNotFoundException when no app handles its intent.
	 */
	private void showVideoInOriginalYouTubeApp() {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + video.id));
		i.putExtra("VIDEO_ID", video.id);
		try {
			startActivity(i);
			tracker.trackView("/original_youttube_app_started");
		} catch (ActivityNotFoundException ex) {
			tracker.trackView("/original_youttube_app_not_found");

			try {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(video.content.defaultUrl));
				startActivity(intent);
				tracker.trackView("/video_app_not_found");
			} catch (ActivityNotFoundException e) {
				showNoYouTubeErrorDialog();
			}
		}
	}

	/**
	 * Adds the progress layout to the group only once; later calls just update the message, and a
	 * null message leaves the text unchanged.
	 */
	protected void addLoadingView(int groupLayoutId, String message) {
		ViewGroup group = (ViewGroup) findViewById(groupLayoutId);

		View progressLayout = group.findViewById(R.id.group_loading);
		if (progressLayout == null) {
			progressLayout = getLayoutInflater().inflate(R.layout.progress_bar, group, false);
			// Absorbs taps so they do not reach the group's own click handler while loading.
			progressLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// just consume
				}
			});
			group.addView(progressLayout);
		}
		if (message != null) {
			TextView messageView = (TextView) progressLayout.findViewById(R.id.txt_message);
			messageView.setText(message);
		}
	}

	/**
	 * Starting intent for a search string; the completion listener uses it to chain the next
	 * video.
	 */
	public static Intent playVideoIntent(Context c, String searchString) {
		Intent myStarterIntent = new Intent(c, ShowVideoActivity.class);
		myStarterIntent.putExtra(ShowVideoActivity.SEARCH_STRING, searchString);
		return myStarterIntent;
	}

	/**
	 * The completion listener is attached only after the player is prepared. The error listener
	 * always returns true, marking errors as handled so VideoView shows no dialog of its own.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.showvideo);
		tracker = new GATracker(getApplicationContext(), getString(R.string.analytics_tracking_id));
		tracker.trackView("/showVideo");
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		videoView = (VideoView) findViewById(R.id.video_view);
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				removeLoadingView(R.id.group_content);
				videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						Log.d(getClass().getSimpleName(), "Video ended");
						if (!isFinishing()) {
							// A fresh instance with the same search string looks up a video again
							// and keeps the alarm running.
							startActivity(ShowVideoActivity.playVideoIntent(
									getApplicationContext(), searchString));
							finish();
						}
					}
				});
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if (!isFinishing()) {
					Log.d(getClass().getSimpleName(), "Video error");
					handleVideoError();
				}
				return true;
			}
		});

		findViewById(R.id.btn_stop_alarm).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goToMain();
				finish();
			}
		});
		// Read before getVideo so the background task sees the search string.
		searchString = getIntent().getStringExtra(SEARCH_STRING);

		getWakeLock();
		getVideo();
	}

	/**
	 * The isHeld check matters because the 15-minute timeout may already have freed the lock, and
	 * releasing it again would throw.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	/**
	 * Pauses playback and silences the ringtone, and the paused flag stops the loop from
	 * restarting it; the tracker session ends here and starts again in onResume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
		if (videoView != null && videoView.isPlaying()) {
			videoView.pause();
		}
		if (mRingtone != null) {
			mRingtone.stop();
		}
		if (tracker != null) {
			tracker.stop();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		if (tracker != null) {
			tracker.restart();
		}

	}

	/**
	 * Does nothing when no overlay is present.
	 */
	protected void removeLoadingView(int groupLayoutId) {
		ViewGroup group = (ViewGroup) findViewById(groupLayoutId);

		View progressLayout = group.findViewById(R.id.group_loading);
		if (progressLayout != null) {
			group.removeView(progressLayout);
		}
	}

}
