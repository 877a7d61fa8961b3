package com.draderix.ctrlcenter.message.aidl;

import com.draderix.ctrlcenter.message.aidl.Message;
import com.draderix.ctrlcenter.message.aidl.MessageCtrl;

interface MessageCtrlService {
	void postMessage(in Message msg);
	void registerMessageCtrl(String packageName, String replyAction, MessageCtrl ctrl);
}
