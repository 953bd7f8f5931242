/*
 * Covers choosing the app under test from MainActivity's process row. Two launchable apps are
 * installed before each test, and AppManager lists them. The pick comes back as the ProxyProgram
 * extra and is shown on the row with a trailing " >". The tests also check that starting with no
 * pick, or opening the picker while the VPN runs, only shows a dialog.
 */
package com.tencent.qnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.qnet.core.LocalVpnService;
import com.tencent.qnet.profile.ProposalManager;
import com.tencent.qnet.ui.AppManager;
import com.tencent.qnet.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class TargetAppTest extends QnetTestBase {

    @Before
    public void installApps() {
        installApp("com.example.first", "First");
        installApp("com.example.second", "Second");
    }

    private static String rowText(MainActivity main) {
        return ((TextView) main.findViewById(R.id.textViewPkg)).getText().toString();
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void noAppChosenShowsPromptAndStartIsRefused() {
        MainActivity main = launchSignedIn();
        assertEquals(main.getString(R.string.lable_click_select_progress) + " >", rowText(main));
        main.findViewById(R.id.buttonTest).performClick();
        assertEquals(main.getString(R.string.msg_select_progress), dialogMessage());
    }

    @Test
    public void pickerChoiceShowsOnRowAndSurvivesRestart() {
        MainActivity main = launchSignedIn();
        main.findViewById(R.id.layout_process).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        AppManager picker = Robolectric.buildActivity(AppManager.class, intent).setup().get();
        ListView apps = picker.findViewById(R.id.app_list);
        // Exactly the two installed apps are listed.
        assertEquals(2, apps.getAdapter().getCount());
        // Picking position 1 returns com.example.second with RESULT_OK.
        apps.performItemClick(null, 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("com.example.second", shadowOf(picker).getResultIntent().getStringExtra("ProxyProgram"));
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("Second >", rowText(main));

        // The choice survives a relaunch with the profiles cleared, so it is not kept in
        // ProposalManager.
        ProposalManager.GetInstance().Clear();
        assertEquals("Second >", rowText(launch()));
    }

    @Test
    public void rowRefusesPickerWhileRunning() {
        MainActivity main = launchSignedIn();
        // Set after launch, so the refusal comes from the click and no picker activity is started.
        LocalVpnService.IsRunning = true;
        main.findViewById(R.id.layout_process).performClick();
        assertEquals(main.getString(R.string.msg_vpn_is_running), dialogMessage());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
