package videofeed;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpServer;

import de.calribex.waketube.YouTubeController;

/**
 * Stand-in for the video search feed that the app was written for, on this machine: it answers
 * the feed's JSON-C search from the catalog stubs/videos.tsv (id, title and mobile stream URL a
 * line) with the videos whose title holds every search word, ignoring case.
 */
public class VideoFeedServer {

	/** Starts the feed on a free port of this machine and points the app at it. */
	public static HttpServer start() throws IOException {
		List<String[]> catalog = new ArrayList<String[]>();
		for (String line : Files.readAllLines(Paths.get("stubs/videos.tsv"))) {
			catalog.add(line.split("\t", -1));
		}
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/feeds/api/videos", exchange -> {
			byte[] body = search(catalog, exchange.getRequestURI().getRawQuery())
					.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.setProperty(YouTubeController.FEED_PROPERTY, "http://localhost:"
				+ server.getAddress().getPort() + "/feeds/api/videos");
		return server;
	}

	private static String search(List<String[]> catalog, String query) {
		String words = "";
		// Only q is read in this stub; v, alt and format are ignored, so entries without a stream
		// URL are still returned, unlike the feed, where format=1 asked for videos with a mobile
		// stream.
		for (String parameter : query.split("&")) {
			if (parameter.startsWith("q=")) {
				words = URLDecoder.decode(parameter.substring(2), StandardCharsets.UTF_8);
			}
		}
		List<Object> items = new ArrayList<Object>();
		for (String[] video : catalog) {
			if (holdsEvery(video[1].toLowerCase(), words.toLowerCase().trim().split("\\s+"))) {
				items.add(Map.of("id", video[0], "title", video[1], "content",
						video[2].isEmpty() ? Map.of() : Map.of("1", video[2])));
			}
		}
		Map<String, Object> data = items.isEmpty() ? Map.of() : Map.of("items", items);
		return new JSONObject(Map.of("data", data)).toString();
	}

	private static boolean holdsEvery(String title, String[] words) {
		for (String word : words) {
			if (!title.contains(word)) {
				return false;
			}
		}
		return true;
	}
}
