package com.lanvino.common.util;

/**
 * Hears how sending the log goes. Calls come on the main thread.
 */
public interface ISendLogObserver {
	/** The log archive was uploaded; message is the server's answer. */
	void onSendLogSuccess(String message);

	/** The upload failed; message says why. */
	void onSendLogFailed(String message);

	/** There was no log to send. */
	void onSendLogFailed();

	void onSendLogCanceled();

	void onSendLogArchiveCreated();

	void onSendLogArchiveCreationFailed();
}
