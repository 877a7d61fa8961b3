/*
 * Receives each message delivered to this package, on the proxy's handler thread.
 */
package com.draderix.ctrlcenter.message.sdk;

import com.draderix.ctrlcenter.message.aidl.Message;

public interface MessageEventCallBack {
	public boolean onMessageEvent(Message mesage);
}
