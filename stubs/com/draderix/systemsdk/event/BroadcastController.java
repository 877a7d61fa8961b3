/*
 * Stand-in for com.draderix.systemsdk's BroadcastController, which can't be had:
 * create() registers a receiver for getIntentFilter() that hands each broadcast to onEvent().
 */
package com.draderix.systemsdk.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class BroadcastController {

	private Context mContext = null;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onEvent(intent);
		}
	};

	public BroadcastController(Context context) {
		mContext = context;
	}

	public abstract IntentFilter getIntentFilter();

	public abstract int onEvent(Intent eventArgs);

	public void create() {
		mContext.registerReceiver(mReceiver, getIntentFilter(), Context.RECEIVER_EXPORTED);
	}
}
