/*
 * Builds and reads the broadcast that reports a message's result back to its sender. The sending
 * side sets the reply action and then calls replyClient. The receiving side reads the extras
 * through the static getters, as MessageCtrlManagerProxy's result controller does.
 */
package com.draderix.ctrlcenter.message.sdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.ArrayList;

public class MessageResultReply{
	
	private Context mContext = null;
	private String mReplayAction = null;
	
	public MessageResultReply(Context context) {
		mContext = context;
	}
	
	public static final String EXTRA_MESSAGE_ID ="messageId";
	public static final String EXTRA_REPLAY_RESULT ="replayResult";
	public static final String EXTRA_FAILURE_LIST ="failurelist";
	
	public static int getMessageResult(Intent intent) {
		// A broadcast without the result extra reads as 1, while the proxy reports 0 for local
		// delivery.
		return intent.getIntExtra(EXTRA_REPLAY_RESULT, 1);
	}

	public static String getMessageId(Intent intent) {
		return intent.getStringExtra(EXTRA_MESSAGE_ID);
	}

	public static ArrayList<String> getFailureList(Intent intent) {
		return intent.getStringArrayListExtra(EXTRA_FAILURE_LIST);
	}
	
	/**
	 * 
	 * @param failureList  发送失败的列表
	 */
	public void replyClient(String messageId, int resultCode, ArrayList<String> failureList){
		// Nothing is sent until setReplayAction has supplied a non-empty action.
		if (TextUtils.isEmpty(mReplayAction)) {
			return;
		}
		Intent intent = new Intent(getReplayAction());
		intent.putExtra(EXTRA_MESSAGE_ID, messageId);
		intent.putExtra(EXTRA_REPLAY_RESULT, resultCode);
		intent.putStringArrayListExtra(EXTRA_FAILURE_LIST, failureList);
		mContext.sendBroadcast(intent);
	}

	public String getReplayAction() {
		return mReplayAction;
	}

	public void setReplayAction(String replayAction) {
		mReplayAction = replayAction;
		
	}
}
