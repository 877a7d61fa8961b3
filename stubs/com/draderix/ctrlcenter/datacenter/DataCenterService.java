/*
 * Stand-in for the data center message service, another app that can't be had.
 * It records each client's MessageCtrl and reply action, hands a posted message to the
 * MessageCtrl of every package in its "to" list, and answers the sender through
 * MessageResultReply: 0 when all got it, else 1 with the packages that did not.
 */
package com.draderix.ctrlcenter.datacenter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.draderix.ctrlcenter.message.aidl.Message;
import com.draderix.ctrlcenter.message.aidl.MessageCtrl;
import com.draderix.ctrlcenter.message.aidl.MessageCtrlService;
import com.draderix.ctrlcenter.message.sdk.MessageResultReply;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DataCenterService extends Service {

	private Map<String, MessageCtrl> mMessageCtrls = new HashMap<String, MessageCtrl>();
	private Map<String, String> mReplyActions = new HashMap<String, String>();

	private MessageCtrlService.Stub mBinder = new MessageCtrlService.Stub() {

		@Override
		public void registerMessageCtrl(String packageName, String replyAction, MessageCtrl ctrl) {
			mMessageCtrls.put(packageName, ctrl);
			mReplyActions.put(packageName, replyAction);
		}

		@Override
		public void postMessage(Message msg) {
			ArrayList<String> failureList = new ArrayList<String>();
			for (String packageName : msg.getTo()) {
				MessageCtrl ctrl = mMessageCtrls.get(packageName);
				try {
					if (ctrl == null) {
						failureList.add(packageName);
					} else {
						ctrl.onMesageEvent(msg);
					}
				} catch (RemoteException e) {
					failureList.add(packageName);
				}
			}
			MessageResultReply reply = new MessageResultReply(DataCenterService.this);
			reply.setReplayAction(mReplyActions.get(msg.getFrom()));
			reply.replyClient(msg.getMessageId(), failureList.isEmpty() ? 0 : 1, failureList);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
