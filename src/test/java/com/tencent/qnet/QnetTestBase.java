/*
 * Shared setup for the app's Robolectric tests. Each test gets a fresh QnetServerStub whose
 * address is written into the app's settings, and static app state is reset before and after the
 * test. Tests then call launchSignedIn() or launch(), which go through LoginActivity to
 * MainActivity and run the looper until profiles have loaded, and they use the row helpers to read
 * and tap the profile list. waitFor() and idle() let posted and background work finish, so UI
 * assertions come after one of them.
 */
package com.tencent.qnet;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.qnet.core.LocalVpnService;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.global.QnetApplication;
import com.tencent.qnet.profile.ProposalManager;
import com.tencent.qnet.stubs.QnetServerStub;
import com.tencent.qnet.ui.MainActivity;
import com.tencent.qnet.ui.float_window.FWService;
import com.tencent.qnet.ui.login.LoginActivity;
import com.tencent.qnet.ui.login.manager.LoginManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app server's stand-in, points the app at it, and launches the app from its launcher
 * as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class QnetTestBase {

    protected QnetServerStub server;

    @Before
    public void startServer() throws Exception {
        // The address below is built from getPort(), so it points at whatever port this server
        // actually listens on.
        server = new QnetServerStub(0, 1).start();
        setSetting(GlobalSettings.KEY_SERVER_ADDRESS, "127.0.0.1:" + server.getPort());
        // ProposalManager and the LocalVpnService flags are static and outlive a test, so they are
        // reset here; IsActive starts true, which the shaping tests rely on.
        ProposalManager.GetInstance().Clear();
        LocalVpnService.IsRunning = false;
        LocalVpnService.IsActive = true;
    }

    @After
    public void stopServer() {
        LocalVpnService.IsRunning = false;
        // A float window service left over from an earlier test would keep its overlay, so it is
        // destroyed here and windows() then shows only the current test's views.
        if (FWService.getInstance() != null) {
            FWService.getInstance().onDestroy();
        }
        server.stop();
    }

    protected static void setSetting(String key, Object value) {
        android.content.SharedPreferences.Editor edit =
                PreferenceManager.getDefaultSharedPreferences(QnetApplication.getContext()).edit();
        // Only Boolean and String values are handled; any other type fails the String cast.
        if (value instanceof Boolean) {
            edit.putBoolean(key, (Boolean) value);
        } else {
            edit.putString(key, (String) value);
        }
        // commit writes synchronously, so the value is in place before the next launch reads it.
        edit.commit();
    }

    /** Signs "tester" in, then launches the launcher, which goes on to MainActivity. */
    protected MainActivity launchSignedIn() {
        LoginManager.logIn(QnetApplication.getContext(), "tester");
        return launch();
    }

    /** Launches the launcher and the MainActivity it starts; waits for the profiles. */
    protected MainActivity launch() {
        MainActivity main = launchMain().get();
        final ListView list = main.findViewById(R.id.net_config_list);
        // Profiles load asynchronously, so the activity is returned only once its adapter has a
        // row. This fails after 10 s if no profile appears, which is why tests expecting an empty
        // list use launchMain() instead.
        waitFor(() -> list.getAdapter().getCount() > 0);
        return main;
    }

    protected ActivityController<MainActivity> launchMain() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // MainActivity is built from the intent LoginActivity started, so whatever LoginActivity
        // puts in that intent reaches it.
        Intent next = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup();
    }

    protected static View row(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        // A fresh row view is built from the adapter instead of being read from the screen, so it
        // shows the adapter's current data even for rows that are not laid out.
        return list.getAdapter().getView(position, null, list);
    }

    protected static void tapRow(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.net_config_list);
        // The position is passed as the id as well, and the call reaches the list's item-click
        // listener as a user tap would.
        list.performItemClick(row(main, R.id.net_config_list, position), position, position);
    }

    protected static String rowName(Activity activity, int position) {
        return ((TextView) row(activity, R.id.net_config_list, position).findViewById(R.id.template_name)).getText().toString();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Reloads MainActivity's list, as a finished profile download does. */
    protected static void refresh(MainActivity main) {
        android.os.Message msg = new android.os.Message();
        msg.arg1 = com.tencent.qnet.global.QnetGlobalDefine.QnetMessageType.MS_NET_PROPOSAL_LOADED.ordinal();
        // The handler is called directly on the test thread, so the list is rebuilt before this
        // returns, without passing through the message queue.
        main.m_profile_sync_handler.handleMessage(msg);
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Each pass first runs pending main-looper tasks and then checks; the 20 ms sleep lets
            // server and service threads make progress between passes.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in 10 s");
    }

    /** The overlay windows (the float windows) added through the application's WindowManager. */
    protected static List<View> windows() {
        Object wm = QnetApplication.getContext().getSystemService(Context.WINDOW_SERVICE);
        List<View> overlays = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            // Only TYPE_APPLICATION_OVERLAY views count, so other windows added through the same
            // manager are left out.
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                overlays.add(view);
            }
        }
        return overlays;
    }

    /** Installs an app with a launcher entry in Robolectric's package manager. */
    protected static void installApp(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.name = label;
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(QnetApplication.getContext().getPackageManager());
        pm.installPackage(info);
        // The launcher activity is named pkg plus ".Main" and gets a MAIN/LAUNCHER filter, so
        // queries for launchable apps return this package under the given label.
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(activity, filter);
    }
}
