/*
 * Stand-in for com.draderix.systemsdk's Utils, which can't be had:
 * only createExplicitService, which makes an implicit service intent explicit.
 */
package com.draderix.systemsdk.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

public class Utils {

	/**
	 * @return the intent made explicit with the first service that resolves it, or null when none does
	 */
	public static Intent createExplicitService(Context context, Intent implicitIntent) {
		List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentServices(implicitIntent, 0);
		if (resolveInfos == null || resolveInfos.isEmpty()) {
			return null;
		}
		ResolveInfo info = resolveInfos.get(0);
		Intent explicitIntent = new Intent(implicitIntent);
		explicitIntent.setComponent(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
		return explicitIntent;
	}
}
