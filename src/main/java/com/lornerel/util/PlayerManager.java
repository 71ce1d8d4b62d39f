/*
 * Lazily builds one AudioPlayerManager on the first call and returns it afterwards; later Context
 * arguments are ignored.
 */
package com.lornerel.util;

import android.content.Context;

public class PlayerManager {
	private static AudioPlayerManager playerManager = null;
	
	public static AudioPlayerManager getAudioPlayer(Context ctx) {
		
		if (playerManager == null) {
			playerManager = new AudioPlayerManager(ctx);
		}
		
		return playerManager;
	}
}
