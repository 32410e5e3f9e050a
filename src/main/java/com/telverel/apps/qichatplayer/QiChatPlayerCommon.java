package com.telverel.apps.qichatplayer;

/**
 * Static holder that QiChatPlayer.changeLogSetting writes. It holds one value for the whole
 * process.
 */
class QiChatPlayerCommon {
	// Logging switch forwarded to the service through changeNativeLogSetting().
	static boolean logEnabled = false;
}
