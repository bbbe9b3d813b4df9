/*
 * Keeps a process-wide cache of downloaded friend avatars, keyed by the friend key from
 * FriendUtils.getFriendKey and holding each avatar's URL and bitmap. savePabAvatar2Cache stores an
 * entry only once a friend has both a URL and a loaded bitmap. loadAvatarFromCache hands the
 * bitmap back to a friend object that has none yet, but only while its avatar URL is unchanged.
 * The map is a ConcurrentHashMap, so its operations can be called from different threads.
 */
package com.lanvino.common.util.genband;

import android.text.TextUtils;

import com.lanvino.common.controller.contacts.genband.GenbandFriendDataObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PabAvatarCache {

	private static Map<String, PabAvatarInfo> mPabAvatarsCacheMap = new ConcurrentHashMap<String, PabAvatarInfo>();

	public static void clearCache() {
		mPabAvatarsCacheMap.clear();
	}

	public static void putAll(ConcurrentHashMap<String, PabAvatarInfo> friendsAvatars) {
		mPabAvatarsCacheMap.putAll(friendsAvatars);
	}
	
	/**
	 * Removes cached avatars whose friend key is not in the given map
	 */
	public static void removeRedundantFromCache(ConcurrentHashMap<String, GenbandFriendDataObject> freindsMap) {
		// Keys are gathered first and removed in a second pass, so the map is not changed while
		// its key set is being walked.
		ArrayList<String> removedItems = new ArrayList<>();

		for (String friendKey: mPabAvatarsCacheMap.keySet()) {
			if (!freindsMap.containsKey(friendKey)) {
				removedItems.add(friendKey);
			}
		}

		for (String removedKey : removedItems){
			mPabAvatarsCacheMap.remove(removedKey);
		}
	}
	
	public static boolean loadAvatarFromCache(GenbandFriendDataObject friendDataObject) {

		if(friendDataObject == null) {
			return false;
		}
		// The key includes the current SIP account's user and domain, so entries saved under
		// another account are not found.
		String friendKey = FriendUtils.getFriendKey(friendDataObject);
		PabAvatarInfo pabAvatarInfo = mPabAvatarsCacheMap.get(friendKey);
		if (pabAvatarInfo != null) {
			// reuse the cached bitmap only if none is loaded and the avatar URL is unchanged
			if(friendDataObject.getLoadedPhotoBitmap() == null && !TextUtils.isEmpty(friendDataObject.getAvatarUrl())) {
				if (TextUtils.equals(pabAvatarInfo.getAvatarUrl(), friendDataObject.getAvatarUrl())) {
					friendDataObject.setPhotoBitmap(pabAvatarInfo.getAvatar());
					return true;
				}
			}
		}
		return false;
	}

	public static boolean savePabAvatar2Cache(GenbandFriendDataObject friendDataObject) {

		if(friendDataObject == null) {
			return false;
		}

		// Entries without a URL could never pass the URL comparison in loadAvatarFromCache, so
		// they are not stored.
		if (!TextUtils.isEmpty(friendDataObject.getAvatarUrl())
				&& friendDataObject.getLoadedPhotoBitmap() != null) {
			mPabAvatarsCacheMap.put(FriendUtils.getFriendKey(friendDataObject), new PabAvatarInfo(friendDataObject));
			return true;
		}
		return false;
	}
}
