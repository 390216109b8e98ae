package com.baidu.mobads.action.example;

import android.os.Looper;

import com.baidu.mobads.action.device.PrefStore;
import com.baidu.mobads.action.device.TaskPool;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, with Robolectric as the device: start the app, bring MainActivity up, move it to
 * the background for 30 s, and wait for the uploads.
 */
public class RobolectricHost {

    @RunWith(RobolectricTestRunner.class)
    @Config(application = ExampleApp.class)
    public static class Device {
        @Test
        public void runTheApp() throws Exception {
            ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
            // the start is held until the OAID lookup has finished
            long end = System.currentTimeMillis() + 10000;
            while (PrefStore.getNotUploadStartTime(RuntimeEnvironment.getApplication()) > 0
                    && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            activity.pause().stop();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            TaskPool.executor.submit(() -> { }).get();
        }
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Device.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
