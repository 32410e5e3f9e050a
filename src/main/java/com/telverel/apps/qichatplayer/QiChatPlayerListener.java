/*
 * Callbacks through which QiChatPlayer reports connection, load success and its negative error
 * codes.
 */
package com.telverel.apps.qichatplayer;

import java.util.EventListener;

public interface QiChatPlayerListener extends EventListener {
	
	public void onQiChatPlayerServiceConnected();
	
	public void onLoadCompleted();
		    
	public void onError (int error);
	
}
