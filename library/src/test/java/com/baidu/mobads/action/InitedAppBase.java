package com.baidu.mobads.action;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import reportserver.ReportServer;

/** Tests of an app that inited the SDK in its onCreate, with the report server stand-in running. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestSupport.InitApp.class)
public abstract class InitedAppBase {
    protected final Context context = RuntimeEnvironment.getApplication();
    protected ReportServer server;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer(TestSupport.APP_KEY);
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
