/*
 * Holds what is known about a discovered peer (name, IP address, pawn color, ping, map size and
 * background), along with static tests that check an operating-system name for known substrings.
 */
package com.belbevik.the_attack;

public class Device {
	
	/**
	 * These are public static and not final, so any code can reassign them.
	 */
	public static int WIN = 1, MAC = 2, LIN = 3;
	private String name;
	private int color;
	private long ping;
	private String ip;
	private int mapSize;
	private int mapBackground;
	
	public Device(String name, String ip, int color, long ping, int mapSize, int mapBackground) {
		this.name = name;
		this.color = color;
		this.ping = ping;
		this.ip = ip;
		this.mapSize = mapSize;
		this.mapBackground = mapBackground;
	}
	
	public String getName() {
		return name;
	}
	public int getColor() {
		return color;
	}
	public long getPing() {
		return ping;
	}
	public String getIp() {
		return ip;
	}

	/**
	 * indexOf is case-sensitive, so callers must pass a lowercase name; "windows" matches here,
	 * but "Windows" does not.
	 */
	public static boolean isWindows(String OS) {
		return (OS.indexOf("win") >= 0);
	}

	public static boolean isMac(String OS) {
		return (OS.indexOf("mac") >= 0);
	}

	public static boolean isUnix(String OS) {
		// "linux" matches through "nux", and any name that contains "aix" also counts as Unix.
		return (OS.indexOf("nix") >= 0 || OS.indexOf("nux") >= 0 || OS.indexOf("aix") >= 0);
	}

	public static boolean isSolaris(String OS) {
		return (OS.indexOf("sunos") >= 0);
	}

	public int getMapBackground() {
		return mapBackground;
	}

	public void setMapBackground(int mapBackground) {
		this.mapBackground = mapBackground;
	}

	public int getMapSize() {
		return mapSize;
	}

	public void setMapSize(int mapSize) {
		this.mapSize = mapSize;
	}

}
