package com.lanvino.common.customelements.internal;

import com.bumptech.glide.Glide;
import com.lanvino.common.modules.BriaGraph;

/**
 * The pictures (avatars) that the app loads through Glide, from the network or from contacts.
 */
public final class RemoteBitmapUtils {

	private RemoteBitmapUtils() {
	}

	/**
	 * Drops the pictures kept in memory (call on the main thread) and, with clearDisk, those kept on
	 * disk (on a background thread).
	 */
	public static void clear(boolean clearDisk) {
		Glide glide = Glide.get(BriaGraph.application);
		glide.clearMemory();
		if (clearDisk) {
			new Thread(glide::clearDiskCache, "RemoteBitmapUtils-clear").start();
		}
	}
}
