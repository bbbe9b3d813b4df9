package com.lanvino.common.controller.ssm;

/**
 * Simplified service messages: announcements from the service provider, flagged to the user until
 * read.
 */
public interface ISsmController {
	boolean areSimplifiedServiceMessagesEnabled();

	/**
	 * @return false while the latest announcement is unread
	 */
	boolean isAnnouncementRead();

	/** Checks for new messages soon. */
	void scheduleCheck();

	/** Drops pending checks. */
	void cancelAllOperations();
}
