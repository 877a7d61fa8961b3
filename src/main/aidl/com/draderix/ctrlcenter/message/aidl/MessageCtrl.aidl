package com.draderix.ctrlcenter.message.aidl;

import com.draderix.ctrlcenter.message.aidl.Message;

interface MessageCtrl {
	void onMesageEvent(in Message msg);
}
