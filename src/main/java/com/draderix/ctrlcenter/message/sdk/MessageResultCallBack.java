/*
 * Receives the single final result of a posted message, identified by its id.
 */
package com.draderix.ctrlcenter.message.sdk;

import java.util.List;

public interface MessageResultCallBack {
	
	/**
	 * @param failureList 发送失败的列表
	 * 
	 * */
	public void onMessageResult(String messageId ,int result,List<String> failureList);

}
