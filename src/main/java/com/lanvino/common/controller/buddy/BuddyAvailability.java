package com.lanvino.common.controller.buddy;

/**
 * Which buddies a list shows.
 */
public enum BuddyAvailability {
    All,
    Online
}
