/*
 * Tests of the xenv observer. A watched file is restored from its backup after a change, until
 * observing stops. Connectivity intents submit a refresh depending on XenvConfig.refreshOnNetwork.
 * Plugin intents reach a plugin's method either through named extras or through a registered
 * filter. The tests share static state across classes: FileWatcher.mObservers, the
 * RefreshTask.runs counter and XenvConfig.refreshOnNetwork.
 */
package com.baidu.xenv.observer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.baidu.mobads.action.TestSupport;
import com.baidu.xenv.ac.RefreshTask;
import com.baidu.xenv.core.ApkInfo;
import com.baidu.xenv.plugin.IntentFilterInfo;
import com.baidu.xenv.plugin.PluginManager;
import com.baidu.xenv.plugin.XenvConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The xenv observer: a guarded file, and intents dispatched to refreshes and plugins. */
@RunWith(RobolectricTestRunner.class)
public class ObserverTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A plugin's receiver; records the intents it took. */
    public static class PluginReceiver {
        /**
         * Static, so every receiver instance the dispatcher creates records into the same list,
         * which the test clears first.
         */
        static final List<String> taken = Collections.synchronizedList(new ArrayList<>());

        public void onIntent(Context context, Intent intent) {
            // Tags an intent that arrived with a context other than the application's, so the
            // final assertion also checks the context passed in.
            taken.add(intent.getAction() + (context == context.getApplicationContext() ? "" : " (not the app context)"));
        }
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void changedFileIsRestoredFromItsBackupUntilObservingStops() throws Exception {
        TestSupport.freshProcess();
        File file = new File(context.getFilesDir(), "module.apk");
        File backup = new File(context.getFilesDir(), "backup/module.apk");
        Files.write(file.toPath(), "original".getBytes(StandardCharsets.UTF_8));
        // Starting to observe copies the file to the backup path.
        FileWatcher.startObserving(context, 7, file, backup);
        assertEquals("original", read(backup));

        Files.write(file.toPath(), "tampered".getBytes(StandardCharsets.UTF_8));
        // Overwriting the file brings back the backup's content and sets status_7 to -1, where 7
        // is the id passed above.
        TestSupport.await("the restore", () -> "original".equals(read(file))
                && context.getSharedPreferences("xenv_apk_status", 0).getInt("status_7", 0) == -1);
        // After a restore, a new observer is registered and the backup exists again.
        TestSupport.await("a new observer", () -> FileWatcher.mObservers.containsKey(file.getAbsolutePath()) && backup.exists());

        // Stopping deletes the backup and removes the observer entry.
        FileWatcher.stopObserving(file);
        assertFalse(backup.exists());
        assertFalse(FileWatcher.mObservers.containsKey(file.getAbsolutePath()));
    }

    @Test
    public void connectivityChangeWithANetworkSubmitsOneRefresh() throws Exception {
        int before = RefreshTask.runs.get();
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        XenvConfig.refreshOnNetwork = false;
        // With refreshOnNetwork false, this dispatch submits no refresh.
        new IntentDispatchTask(change, true, context).run();
        XenvConfig.refreshOnNetwork = true;
        new IntentDispatchTask(change, true, context).run();

        TestSupport.await("the refresh", () -> RefreshTask.runs.get() > before);
        // The pause gives a second refresh time to show up, so the count proves exactly one run
        // was added.
        Thread.sleep(200);
        assertEquals(before + 1, RefreshTask.runs.get());
    }

    @Test
    public void pluginIntentsReachTheMatchingPluginsMethod() {
        PluginReceiver.taken.clear();
        IntentFilterInfo ping = new IntentFilterInfo(new IntentFilter("plugin.a.PING"), PluginReceiver.class.getName(), "onIntent");
        // The test keeps no reference to the manager, so constructing it alone makes plugin.a and
        // its PING filter visible to dispatch.
        new PluginManager(Collections.singletonList(new ApkInfo("plugin.a", getClass().getClassLoader(),
                Collections.singletonList(ping))));

        // The extras name the plugin package, class and method directly, with no filter involved.
        Intent named = new Intent("plugin.a.NAMED").putExtra("from_plugin_package", "plugin.a")
                .putExtra("target_class", PluginReceiver.class.getName()).putExtra("target_method", "onIntent");
        new IntentDispatchTask(named, false, context).run();
        new IntentDispatchTask(new Intent("plugin.a.PING"), false, context).run();
        // The same named intent from an unknown package is not delivered.
        new IntentDispatchTask(new Intent(named).putExtra("from_plugin_package", "plugin.unknown"), false, context).run();
        // OTHER matches no registered filter and is not delivered.
        new IntentDispatchTask(new Intent("plugin.a.OTHER"), false, context).run();

        // Only the named intent and the filtered one arrive, in dispatch order, each with the
        // application context.
        assertEquals(List.of("plugin.a.NAMED", "plugin.a.PING"), PluginReceiver.taken);
    }
}
