/*
 * Counts started activities to tell when the app moves between foreground and background, and
 * drives ActionManager's reports at those moments. On entering the foreground it reports the
 * activity and, on first launch or an expired session, sends pending start reports; otherwise it
 * cancels a background report queued earlier and clears the duration. On going to the background
 * it records the time, saves the duration and schedules the start and duration reports 30 seconds
 * later. Configuration changes are counted apart, so a rotation does not look like leaving the
 * app.
 */
package com.baidu.mobads.action;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import com.baidu.mobads.action.device.AdLogger;

public class AppLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    private final ActionManager manager;

    private int startedActivityCount = 0;
    /**
     * Goes negative while an activity stops for a configuration change; that activity's restart
     * brings it back to zero instead of counting as a new start.
     */
    private int configChangeCount = 0;

    private Handler handler;
    private volatile boolean firstLaunch;

    public AppLifecycleTracker(ActionManager manager) {
        this.manager = manager;
        firstLaunch = true;
    }

    private void onForeground(Activity activity) {
        AdLogger.info("App Enter Foreground");

        manager.reportActivity(activity);

        if (firstLaunch || manager.isSessionExpired()) {
            manager.reportPendingStart();
            manager.onAppForeground();
            firstLaunch = false;
        } else {
            // handler stays null until the first background transition, so there is nothing to
            // cancel before then.
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                manager.clearDuration();
            }
        }
    }

    private void onBackground() {
        AdLogger.info("App Enter Background");

        manager.recordActivityTime();
        manager.saveDuration();

        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                manager.reportPendingStart();
                manager.reportDuration();
            }
        }, 30 * 1000);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The check comes before the increment, so the start that lifts the count from 0 to 1 is
        // the one that triggers onForeground.
        if (startedActivityCount <= 0) {
            onForeground(activity);
        }

        if (configChangeCount < 0) {
            ++configChangeCount;
        } else {
            ++startedActivityCount;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activity.isChangingConfigurations()) {
            --configChangeCount;
        } else {
            --startedActivityCount;

            if (startedActivityCount <= 0) {
                onBackground();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Destroying an activity while the app is in the foreground cancels a pending background
        // report; once the app is in the background (back on the last activity) the report stays.
        if (handler != null && startedActivityCount > 0) {
            handler.removeCallbacksAndMessages(null);
        }
    }
}
