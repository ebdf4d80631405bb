/*
 * STAND-IN for the Samsung device API (com.samsung.util), which only the handsets have. It plays
 * nothing: it prints what it is asked to play or stop, so a run or a test can see the request.
 */
package com.samsung.util;

public class AudioClip {
	private final String name;

	public AudioClip(int type, String name) {
		this.name = name;
	}

	public void play(int loops, int volume) {
		System.out.println("[device] play " + name + " loops " + loops + " volume " + volume);
	}

	public void stop() {
		System.out.println("[device] stop " + name);
	}
}
