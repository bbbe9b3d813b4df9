package com.lanvino.common.controller.presence;

import android.graphics.drawable.Drawable;
import android.util.Pair;

/**
 * Finds the presence of a person shown in a list, by the person's unique identifier.
 */
public interface IPresenceMatcher {
    /** Null when nothing with presence matches the id. */
    BuddyPresence getPresence(String id);

    /** The presence icon and the text to show beside it (the note, or the status for offline-like ones). */
    Pair<Drawable, String> getPresenceResources(String id);
}
