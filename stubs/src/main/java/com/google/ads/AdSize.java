/*
 * Unlike the SDK's AdSize.BANNER, this one carries no width or height.
 */
package com.google.ads;

/**
 * Stand-in for the ad SDK's banner sizes: only the one the app asks for.
 */
public class AdSize {

	public static final AdSize BANNER = new AdSize();
}
