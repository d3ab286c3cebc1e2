/*
 * Keeps one process-wide Activity through a weak reference, so holding it does not stop garbage
 * collection; getActivity returns null before any setActivity call or once the activity has been
 * collected.
 */
package com.norvino.util;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class ActivityHolder {

	private static ActivityHolder instance = new ActivityHolder();
	
	private ActivityHolder() {
	}
	
	public static ActivityHolder getInstance() {
		return instance;
	}
	
	private WeakReference<Activity> activityRef;
	
	public Activity getActivity() {
		if (activityRef != null && activityRef.get() != null) {
			return activityRef.get();
		}
		return null;
	}
	
	public void setActivity(Activity activity) {
		activityRef = new WeakReference<Activity>(activity);
	}
}
