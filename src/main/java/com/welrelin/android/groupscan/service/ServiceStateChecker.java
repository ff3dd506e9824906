/*
 * Checks whether a service with a given class name appears among the services the system reports
 * as running.
 */
package com.welrelin.android.groupscan.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

public class ServiceStateChecker {
	/**
	 * Returns true if service is running.
	 */
	public boolean isServiceRunning(String serviceName, Activity activity)
	{
		ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE requests the whole list; serviceName must be the fully qualified class
		// name to equal getClassName.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceName.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
}
