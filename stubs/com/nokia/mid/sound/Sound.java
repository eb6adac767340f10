/*
 * Stand-in for the phone maker's sound API, which no registry serves. The phone's speaker is a
 * device and is not rebuilt: a sound made from data is always ready to play (state 1), and play
 * makes no noise.
 */
package com.nokia.mid.sound;

public class Sound {

	public Sound(byte[] data, int type) {
	}

	public void setGain(int gain) {
	}

	public int getState() {
		return 1;
	}

	public void play(int loops) {
	}
}
