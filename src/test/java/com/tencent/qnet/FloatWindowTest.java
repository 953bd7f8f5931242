/*
 * Drives FWService against a signed-in MainActivity and reads its windows through
 * QnetTestBase.windows. It checks that the windows show the selected profile and that play/pause
 * flips LocalVpnService.IsActive. It also checks that the expanded list selects a profile in
 * MainActivity and NetworkConfig, that a dragged position is kept for the next service, and that a
 * double tap on the icon switches apps.
 */
package com.tencent.qnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.qnet.core.LocalVpnService;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.net.NetProfile;
import com.tencent.qnet.net.NetworkConfig;
import com.tencent.qnet.profile.ProposalManager;
import com.tencent.qnet.ui.AppInfo;
import com.tencent.qnet.ui.AppProxyManager;
import com.tencent.qnet.ui.MainActivity;
import com.tencent.qnet.ui.float_window.FWService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

public class FloatWindowTest extends QnetTestBase {

    private MainActivity main;

    /** Launches with 3G selected and starts FWService as the running status does. */
    private ServiceController<FWService> start() {
        main = launchSignedIn();
        tapRow(main, 0);
        return Robolectric.buildService(FWService.class).create();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(int id) {
        for (View window : windows()) {
            if (window.findViewById(id) != null) {
                return (T) window.findViewById(id);
            }
        }
        return null;
    }

    private static String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    @Test
    public void windowsShowProfileAndPlayPauseTogglesShaping() {
        ServiceController<FWService> fw = start();
        // With default settings, FWService adds two windows.
        assertEquals(2, windows().size());
        assertEquals("3G", text(R.id.txt_profile));
        assertTrue(text(R.id.txt_info).startsWith("Delay: 100 / 50 ms\n"));
        assertEquals(main.getString(R.string.fw_info_profile_active), text(R.id.txt_active));

        // img_start pauses shaping: IsActive becomes false, the active text changes and the button
        // shows the play icon.
        find(R.id.img_start).performClick();
        assertFalse(LocalVpnService.IsActive);
        assertEquals(main.getString(R.string.fw_info_profile_inactive), text(R.id.txt_active));
        assertEquals(R.drawable.ic_play_arrow, shadowOf(((ImageView) find(R.id.img_start)).getDrawable()).getCreatedFromResId());

        // A default profile is added at position 3 after the windows exist; selecting it makes the
        // info window show the no-config text.
        ProposalManager.GetInstance().AddProposal(NetProfile.createDefault(main));
        refresh(main);
        tapRow(main, 3);
        assertEquals(main.getString(R.string.fw_info_no_config), text(R.id.txt_info));

        fw.destroy();
        assertEquals(0, windows().size());
    }

    @Test
    public void expandedListSwitchesTheProfileInMainActivity() {
        start();
        find(R.id.img_expand).performClick();
        ListView list = find(R.id.lv_profileName);
        assertEquals(3, list.getAdapter().getCount());
        // Row 0, the selected profile, is drawn in the pressed colour.
        assertEquals(main.getColor(R.color.fw_text_pressed),
                ((TextView) list.getAdapter().getView(0, null, list)).getCurrentTextColor());

        // With the dump on, the info text begins with a dump line before the delays.
        setSetting(GlobalSettings.KEY_DUMP_PCAP, true);
        // Picking row 1 goes through MainActivity, so the selection, NetworkConfig.OutDelay and
        // both windows follow.
        list.performItemClick(null, 1, 1);
        assertEquals(1, ProposalManager.GetInstance().GetSelectedProfileID());
        assertEquals(300, NetworkConfig.Instnace().OutDelay);
        assertEquals("Weak network", text(R.id.txt_profile));
        assertTrue(text(R.id.txt_info).startsWith(main.getString(R.string.fw_dump_ping) + " on\nDelay: 300 / 300 ms"));

        find(R.id.img_expand).performClick();
        // A second click collapses the list and removes it from the windows.
        assertNull(find(R.id.lv_profileName));
    }

    @Test
    public void dragMovesTheWindowAndItIsKept() {
        ServiceController<FWService> fw = start();
        View icon = find(R.id.img_icon);
        // The drag from (200, 300) to (260, 280) moves by (60, -20). The rebuilt service's window
        // must start at exactly those x and y values.
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 300, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 260, 280, 0));
        fw.destroy();

        Robolectric.buildService(FWService.class).create();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) find(R.id.img_icon).getRootView().getLayoutParams();
        assertEquals(60, params.x);
        assertEquals(-20, params.y);
    }

    @Test
    public void doubleTapSwitchesBetweenThisAppAndTheTestedApp() {
        installApp("com.example.app", "App");
        start();
        AppProxyManager.Instance.setProxyApp(new AppInfo("App", null, "com.example.app"));
        String[] expected = {main.getPackageName(), "com.example.app"};
        // The first pair of taps must start this app and the second the tested app. The main
        // looper is advanced one second before each pair so the two pairs stay apart.
        for (String pkg : expected) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            find(R.id.img_icon).performClick();
            find(R.id.img_icon).performClick();
            assertEquals(pkg, shadowOf(main.getApplication()).getNextStartedActivity().getComponent().getPackageName());
        }
    }
}
