/*
 * Runs the app's screens under Robolectric and checks the paths between them: launch with the
 * presets, sign-in and how the user is remembered, the settings switch that leaves one float
 * window, sign-out, and quit. The helpers launchSignedIn, windows and waitFor come from
 * QnetTestBase. Tests set the static LocalVpnService.IsRunning directly to pick the branch
 * MainActivity takes.
 */
package com.tencent.qnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.support.v7.widget.Toolbar;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.qnet.core.LocalVpnService;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.profile.ProposalManager;
import com.tencent.qnet.ui.MainActivity;
import com.tencent.qnet.ui.float_window.FWService;
import com.tencent.qnet.ui.login.LoginActivity;
import com.tencent.qnet.ui.settings.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AppFrameTest extends QnetTestBase {

    @Test
    public void launchShowsMainScreenWithPresets() {
        MainActivity main = launchSignedIn();
        ListView list = main.findViewById(R.id.net_config_list);
        // Three rows: the shipped presets, since this user has no own profiles yet.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(main.getString(R.string.button_start_test), ((Button) main.findViewById(R.id.buttonTest)).getText().toString());
        // The title ends with the signed-in user name in brackets, here test.
        assertEquals("Weak Network Test[test]", ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString());

        // A VPN that stops before it ran has no float window to close.
        main.onStatusChanged(main.getString(R.string.vpn_status_stopped), false);
        // The status text is shown as a toast.
        assertEquals(main.getString(R.string.vpn_status_stopped), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signInRefusesEmptyNameThenOpensMainAndIsRemembered() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The name field is still empty, so the click only shows a toast and starts nothing.
        login.findViewById(R.id.login_button).performClick();
        assertEquals(login.getString(R.string.msg_login_empty_name), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());

        ((EditText) login.findViewById(R.id.login_user_name)).setText("tester");
        login.findViewById(R.id.login_button).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The toolbar's sign-out item may not exist right after setup, so the test waits until it
        // does.
        waitFor(() -> ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_login_out) != null);
        assertEquals("Logout(tester)", ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_login_out).getTitle().toString());

        // A second launch finds the name kept, finishes at once and starts MainActivity without
        // showing the form.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsInfoWindowOffLeavesOnlyControlWindow() {
        launchSignedIn();
        // Turning the switch off writes the key that GlobalSettings.showFWInfo reads.
        PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((SwitchPreference) settings.findPreference(GlobalSettings.KEY_FW_INFO)).setChecked(false);
        assertFalse(GlobalSettings.getInstance().showFWInfo());

        org.robolectric.android.controller.ServiceController<FWService> fw = Robolectric.buildService(FWService.class).create();
        // With the info window off, FWService adds one window instead of the two seen in
        // FloatWindowTest.
        assertEquals(1, windows().size());
        fw.destroy();
    }

    @Test
    public void signOutRefusedWhileRunningElseBackToSignInWithProfilesGone() {
        MainActivity main = launchSignedIn();
        // An own profile is added so the later check shows that sign-out empties the lists.
        ProposalManager.GetInstance().AddProposal(com.tencent.qnet.net.NetProfile.createDefault(main));
        // While running, sign-out is refused with the tips dialog and the activity stays open.
        LocalVpnService.IsRunning = true;
        shadowOf(main).clickMenuItem(R.id.menu_login_out);
        assertEquals(main.getString(R.string.menu_logout_tips), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(main.isFinishing());

        // Once stopped, sign-out finishes MainActivity, opens LoginActivity, forgets the name and
        // leaves the profile lists empty and unloaded.
        LocalVpnService.IsRunning = false;
        shadowOf(main).clickMenuItem(R.id.menu_login_out);
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", GlobalSettings.getInstance().getUserName());
        assertTrue(ProposalManager.GetInstance().GetProposal().isEmpty());
        assertFalse(ProposalManager.GetInstance().IsProposalLoaded());
    }

    @Test
    public void quitStopsTheVpnAndEndsTheTask() {
        MainActivity main = launchSignedIn();
        // Quit with the VPN marked running must clear IsRunning and finish the activity.
        LocalVpnService.IsRunning = true;
        shadowOf(main).clickMenuItem(R.id.menu_quit);
        assertFalse(LocalVpnService.IsRunning);
        assertTrue(main.isFinishing());
    }
}
