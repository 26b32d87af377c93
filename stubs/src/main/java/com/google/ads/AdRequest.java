package com.google.ads;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the ad SDK's request: it only gathers the keywords that the banner shows.
 */
public class AdRequest {

	final Set<String> keywords = new LinkedHashSet<String>();

	public void addKeyword(String keyword) {
		keywords.add(keyword);
	}
}
