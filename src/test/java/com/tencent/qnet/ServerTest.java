/*
 * Checks how the app talks to the server: profiles downloaded at launch, uploads of added, edited
 * and deleted profiles, login reports, and the dialogs shown when the server refuses the app
 * version, is unreachable, or answers the profile download badly or too late. Each test shapes
 * QnetServerStub before launching, through its proposals map, its constructor or the routes of its
 * server field. It then reads back what the app sent from proposals and loginReports.
 */
package com.tencent.qnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.ListView;

import com.tencent.qnet.global.QnetApplication;
import com.tencent.qnet.net.NetProfile;
import com.tencent.qnet.profile.ProposalManager;
import com.tencent.qnet.stubs.QnetServerStub;
import com.tencent.qnet.ui.MainActivity;
import com.tencent.qnet.ui.login.manager.LoginManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ServerTest extends QnetTestBase {

    private static int count(MainActivity main) {
        return ((ListView) main.findViewById(R.id.net_config_list)).getAdapter().getCount();
    }

    /** Launches with the server answering as set up and returns the dialog's message. */
    private String launchToDialog() {
        LoginManager.logIn(QnetApplication.getContext(), "tester");
        // Cleared after login so the launch below must fetch profiles; the dialog is awaited
        // instead of rows because the list stays empty in these cases.
        ProposalManager.GetInstance().Clear();
        MainActivity main = launchMain().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // When the server fails, no profile is listed at all, not even the presets.
        assertEquals(0, count(main));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void launchListsServerProfilesAndReportsLoginOncePerDay() {
        // The JSON list is stored under the user name; a profile that gives only ID, Name and
        // OutDelay still appears.
        server.proposals.put("tester", "[{\"ID\":\"srv-1\",\"Name\":\"From server\",\"OutDelay\":\"40\"}]");
        MainActivity main = launchSignedIn();
        // Three presets followed by the server's profile at row 3.
        assertEquals(4, count(main));
        assertEquals("From server", rowName(main, 3));
        waitFor(() -> server.loginReports.size() == 1);
        assertTrue(server.loginReports.get(0).contains("\"user\":\"tester\""));

        // A relaunch with the manager cleared reloads the same four profiles with OutDelay parsed
        // as 40, and the server still holds a single login report.
        ProposalManager.GetInstance().Clear();
        main = launch();
        assertEquals(4, count(main));
        assertEquals(40, ProposalManager.GetInstance().GetProposalById("srv-1").getParamIntValue("OutDelay"));
        assertEquals(1, server.loginReports.size());
    }

    @Test
    public void addEditDeleteReachTheServerAndComeBackToFreshData() {
        MainActivity main = launchSignedIn();
        ProposalManager manager = ProposalManager.GetInstance();
        NetProfile kept = NetProfile.createDefault(main);
        NetProfile gone = NetProfile.createDefault(main);
        manager.AddProposal(kept);
        manager.AddProposal(gone);
        kept.Name = "Kept";
        manager.EditProposal(kept);
        // These calls reach the server without a launch; the wait ends once the stored list has
        // the new name and no longer holds the deleted ID.
        manager.DeleteProposal(gone.ID);
        waitFor(() -> server.proposals.getOrDefault("tester", "").contains("Kept")
                && !server.proposals.get("tester").contains(gone.ID));

        // Wiping the local "proposals" preferences and the manager leaves the server as the only
        // source, so Kept at row 3 shows that the upload happened.
        main.getSharedPreferences("proposals", Context.MODE_PRIVATE).edit().clear().commit();
        manager.Clear();
        main = launch();
        assertEquals(4, count(main));
        assertEquals("Kept", rowName(main, 3));
    }

    @Test
    public void tooOldAppOrServerDownShowsVersionDialogAndNoProfiles() throws Exception {
        server.stop();
        // A server built with 2 in place of 1, on the same port, makes the launch show
        // versionUpdateTips.
        server = new QnetServerStub(server.getPort(), 2).start();
        assertEquals(QnetApplication.getContext().getString(R.string.versionUpdateTips), launchToDialog());

        // The reset makes getLatestAlertDialog null again, so the next waitFor ends only on the
        // new dialog.
        ShadowAlertDialog.reset();
        server.stop();
        assertEquals(QnetApplication.getContext().getString(R.string.versionUpdateHttpErrorTips), launchToDialog());
    }

    @Test
    public void failedDownloadShowsDialogWithTimeoutText() {
        server.server.removeContext("/proposals");
        assertEquals(QnetApplication.getContext().getString(R.string.profileDownLoadHttpErrorTips), launchToDialog());

        ShadowAlertDialog.reset();
        // This handler never responds and sleeps for 7 s, so the download ends in the timeout
        // dialog, which must appear within waitFor's 10 s.
        server.server.createContext("/proposals", exchange -> {
            try {
                Thread.sleep(7000);
            } catch (InterruptedException e) {
                // the test is over
            }
        });
        assertEquals(QnetApplication.getContext().getString(R.string.profileDownLoadTimeOutTips), launchToDialog());
    }
}
