/*
 * Builds a search URL from the feed address and the encoded words; the FEED_PROPERTY system
 * property can replace the address. It reads the whole JSON answer over HTTP and turns one random
 * item of data.items into a Video holding its id, its title and the stream URL under content key
 * "1". Every network or parsing failure is logged and gives null, the same result as finding
 * nothing.
 */
package de.calribex.waketube;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.util.Log;

/**
 * Finds a video for the search words on the video search feed.
 */
public class YouTubeController {

	/** The system property that points the app at another feed, such as one on this machine. */
	public static final String FEED_PROPERTY = "waketube.feed";
	private static final String FEED = "https://gdata.youtube.com/feeds/api/videos";

	public static class Video {
		public String id;
		public String title;
		public Content content = new Content();
	}

	public static class Content {
		public String defaultUrl;
	}

	/**
	 * Returns one of the videos found, picked at random, so that a new search for the same words
	 * plays another. Null when the search fails or finds nothing; defaultUrl is "" for a video
	 * without a mobile stream.
	 */
	public Video getURL(String searchString) {
		try {
			// Example: "funny cat" is encoded as funny+cat, so the request ends in
			// ?q=funny+cat&v=2&alt=jsonc&format=1.
			URL url = new URL(System.getProperty(FEED_PROPERTY, FEED) + "?q="
					+ URLEncoder.encode(searchString, "UTF-8") + "&v=2&alt=jsonc&format=1");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[4096];
			for (int read; (read = in.read(buffer)) != -1;) {
				answer.write(buffer, 0, read);
			}
			in.close();

			JSONArray items = new JSONObject(answer.toString("UTF-8")).getJSONObject("data")
					.optJSONArray("items");
			if (items == null || items.length() == 0) {
				return null;
			}
			// nextInt gives an index from 0 to length minus 1, so with three items each is picked
			// one time in three.
			JSONObject item = items.getJSONObject(new Random().nextInt(items.length()));
			Video video = new Video();
			video.id = item.getString("id");
			video.title = item.getString("title");
			JSONObject content = item.optJSONObject("content");
			// A missing content object and a missing key "1" both leave defaultUrl as "".
			video.content.defaultUrl = content == null ? "" : content.optString("1");
			return video;
		} catch (IOException | JSONException e) {
			Log.e(getClass().getSimpleName(), "Video search failed", e);
		}
		return null;
	}
}
