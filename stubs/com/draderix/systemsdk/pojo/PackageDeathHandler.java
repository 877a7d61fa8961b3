/*
 * Stand-in for com.draderix.systemsdk's PackageDeathHandler, which can't be had:
 * links to the binder's death and then tells the callback which package died.
 */
package com.draderix.systemsdk.pojo;

import android.os.IBinder;
import android.os.RemoteException;

public class PackageDeathHandler implements IBinder.DeathRecipient {

	public interface OnDeathEventCallBack {
		public void onDeathEvent(String packageName);
	}

	private String mPackageName = null;
	private OnDeathEventCallBack mCallBack = null;

	public PackageDeathHandler(String packageName, IBinder binder, OnDeathEventCallBack callBack) {
		mPackageName = packageName;
		mCallBack = callBack;
		try {
			binder.linkToDeath(this, 0);
		} catch (RemoteException e) {
			binderDied();
		}
	}

	@Override
	public void binderDied() {
		mCallBack.onDeathEvent(mPackageName);
	}
}
