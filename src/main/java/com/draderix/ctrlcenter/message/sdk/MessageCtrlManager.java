/*
 * Gives the process one shared entry point to the messaging API and forwards every call unchanged
 * to a MessageCtrlManagerProxy, which owns the service binding and all callback state. The proxy
 * is built on the first getInstance call and starts binding to the service at once.
 */
package com.draderix.ctrlcenter.message.sdk;

import android.content.Context;

import com.draderix.ctrlcenter.message.aidl.Message;

public class MessageCtrlManager implements IMessageCtrlManager{
	
	private Context mContext = null;
	private MessageCtrlManagerProxy mMessageCtrlManagerProxy = null;
	private static MessageCtrlManager sInstance = null;

	private MessageCtrlManager(Context context) {
		// Keeps only the application context, so the long-lived singleton does not hold on to the
		// caller's activity or service.
		mContext = context.getApplicationContext();
		mMessageCtrlManagerProxy = new MessageCtrlManagerProxy(mContext);
	}
	
	public static MessageCtrlManager getInstance(Context context){
		// Once the instance exists, the context passed to later calls is not used.
		if (sInstance != null) {
			return sInstance;
		}
		sInstance = new MessageCtrlManager(context);
		return sInstance;
	}

	@Override
	public void registerMessageCallBack(MessageEventCallBack msgCallBack) {
		
		mMessageCtrlManagerProxy.registerMessageCallBack(msgCallBack);
	}

	@Override
	public void unregisterMessageCallBack(MessageEventCallBack msgCallBack) {
		mMessageCtrlManagerProxy.unregisterMessageCallBack(msgCallBack);
	}

	@Override
	public boolean postMessage(Message mesage, MessageResultCallBack msgCallBack) {
		return mMessageCtrlManagerProxy.postMessage(mesage,msgCallBack);
	}

	@Override
	public boolean postMessage(Message mesage) {
		return mMessageCtrlManagerProxy.postMessage(mesage);
	}

	@Override
	public void removeMessage(Message mesage) {
		mMessageCtrlManagerProxy.removeMessage(mesage);
	}

	@Override
	public void registerMessageResultCallBack(String messageId,MessageResultCallBack msgCallBack) {
		mMessageCtrlManagerProxy.registerMessageResultCallBack(messageId,msgCallBack);
	}

	@Override
	public void unregisterMessageResultCallBack(MessageResultCallBack msgCallBack) {
		mMessageCtrlManagerProxy.unregisterMessageResultCallBack(msgCallBack);
	}

	@Override
	public void unregisterMessageResultCallBack(String messageId) {
		mMessageCtrlManagerProxy.unregisterMessageResultCallBack(messageId);
	}
}
