/*
 * Declares the client messaging API: callbacks for incoming messages, posting with an optional
 * result callback keyed by message id, dropping a queued message, and unregistering result
 * callbacks either by instance or by id.
 */
package com.draderix.ctrlcenter.message.sdk;

import com.draderix.ctrlcenter.message.aidl.Message;

public interface IMessageCtrlManager {
	public void registerMessageCallBack(MessageEventCallBack msgCallBack);
	public void unregisterMessageCallBack(MessageEventCallBack msgCallBack);
	public boolean postMessage(Message mesage, MessageResultCallBack msgCallBack);
	public boolean postMessage(Message mesage);
	public void removeMessage(Message mesage);
	public void registerMessageResultCallBack(String messageId,MessageResultCallBack msgCallBack);
	/**
	 * 取消恒心链接结果的回调，调用该接口后，在该回调实例中不再收到对应的消息处理结果
	 */
	public void unregisterMessageResultCallBack(MessageResultCallBack msgCallBack);
	public void unregisterMessageResultCallBack(String messageId);

}
