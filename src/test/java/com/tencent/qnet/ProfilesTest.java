/*
 * Drives the profile list in MainActivity and the NetEditActivity editor through Robolectric, and
 * checks what reaches ProposalManager and NetworkConfig. The static helpers are called in a fixed
 * order. A click on the add button or on a row's edit icon makes MainActivity start the editor for
 * a result, and editor() builds that started activity. editValue() then changes rows through their
 * dialogs, and returnTo() delivers the editor's result so MainActivity reloads its list. Each test
 * starts from the three presets a signed-in launch shows, because QnetTestBase clears
 * ProposalManager before every test.
 */
package com.tencent.qnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.qnet.net.NetProfile;
import com.tencent.qnet.net.NetworkConfig;
import com.tencent.qnet.profile.ProposalManager;
import com.tencent.qnet.ui.MainActivity;
import com.tencent.qnet.ui.profile.NetEditActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ProfilesTest extends QnetTestBase {

    /** Opens the editor that MainActivity just started. */
    static NetEditActivity editor(MainActivity main) {
        // Takes the most recent startActivityForResult intent, so this must run right after the
        // click that opened the editor; a second call with no new click has nothing to take.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(NetEditActivity.class, intent).setup().get();
    }

    /** Types a value into the dialog of the editor's row at this position and confirms it. */
    static void editValue(NetEditActivity editor, int position, String value) {
        ListView list = editor.findViewById(R.id.listViewEdit);
        // Rows exist only after the looper has run a layout pass, so this waits until the list has
        // a child at position; getChildAt counts from the first visible row.
        waitFor(() -> list.getChildCount() > position);
        list.getChildAt(position).performClick();
        // The click posts the dialog; idling shows it, so getLatestAlertDialog returns this dialog
        // and not an older one.
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editValue)).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the positive button finish before the next row is edited or the
        // editor is saved.
        idle();
    }

    /** Hands the editor's result back to MainActivity, as the system does when it finishes. */
    static void returnTo(MainActivity main, NetEditActivity editor) {
        // Save and a successful delete finish the editor; the assertion stops a result being
        // handed back from an editor that is still open, for instance one showing a refusal
        // dialog.
        assertTrue(editor.isFinishing());
        // Result code and data are read from what the editor set, so MainActivity receives exactly
        // what the editor chose to return.
        shadowOf(main).receiveResult(new Intent(main, NetEditActivity.class), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    @Test
    public void listShowsPresetsAndTapSelectsAndAppliesAndIsKept() {
        MainActivity main = launchSignedIn();
        // The first preset's description joins its two delays and two bandwidths; the same numbers
        // show up in NetworkConfig after the tap below.
        assertEquals("[preset]100 / 50 ms, 1000 / 2000 kbps",
                ((TextView) row(main, R.id.net_config_list, 0).findViewById(R.id.template_desc)).getText().toString());

        tapRow(main, 0);
        // Selecting a row turns its name colorPrimary, sets its Selected flag and copies its
        // values into NetworkConfig: OutDelay 100 and InBandwidth 2000, as in the description.
        assertEquals(main.getColor(R.color.colorPrimary), ((TextView) row(main, R.id.net_config_list, 0).findViewById(R.id.template_name)).getCurrentTextColor());
        assertTrue(ProposalManager.GetInstance().GetProposal().get(0).Selected);
        assertEquals(100, NetworkConfig.Instnace().OutDelay);
        assertEquals(2000, NetworkConfig.Instnace().InBandwidth);

        tapRow(main, 1);
        assertEquals(300, NetworkConfig.Instnace().OutDelay);
        // Selecting row 1 replaces the config with its OutDelay of 300 and clears Selected on row
        // 0, so only one profile is marked at a time.
        assertFalse(ProposalManager.GetInstance().GetProposal().get(0).Selected);

        // Clearing the in-memory profiles forces the relaunch to read them back; the choice of row
        // 1 comes back as selected ID 1.
        ProposalManager.GetInstance().Clear();
        launch();
        assertEquals(1, ProposalManager.GetInstance().GetSelectedProfileID());
    }

    @Test
    public void addProfileWithOutDelayAppearsInList() {
        MainActivity main = launchSignedIn();
        main.findViewById(R.id.btnAddProfile).performClick();
        NetEditActivity editor = editor(main);
        // A new profile's editor has no delete button.
        assertNull(editor.findViewById(R.id.btn_delete));
        editValue(editor, 0, "120");
        // Non-numeric text; the test expects InDelay to read "0" afterwards.
        editValue(editor, 1, "abc");
        editor.findViewById(R.id.btn_save).performClick();
        returnTo(main, editor);

        // Three presets plus the new profile, appended at index 3 with the default name because no
        // name was typed.
        assertEquals(4, ((ListView) main.findViewById(R.id.net_config_list)).getAdapter().getCount());
        assertEquals(main.getString(R.string.profile_default_name), rowName(main, 3));
        NetProfile added = ProposalManager.GetInstance().GetProposal().get(3);
        assertEquals("120", added.getParamValue("OutDelay"));
        assertEquals("0", added.getParamValue("InDelay"));
    }

    @Test
    public void editSavesAndBackAsksToSaveAndPresetIsReadOnly() {
        MainActivity main = launchSignedIn();
        // A profile added straight to the manager needs refresh() before the list shows it at row
        // 3.
        NetProfile mine = NetProfile.createDefault(main);
        ProposalManager.GetInstance().AddProposal(mine);
        refresh(main);

        row(main, R.id.net_config_list, 3).findViewById(R.id.template_edit).performClick();
        NetEditActivity editor = editor(main);
        ((EditText) editor.findViewById(R.id.txtProfileName)).setText("Mine");
        // Back with an unsaved name change asks msg_save_profile; the negative button closes the
        // editor and drops the change, so the name stays the default.
        editor.onBackPressed();
        assertEquals(editor.getString(R.string.msg_save_profile), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(editor.isFinishing());
        assertEquals(main.getString(R.string.profile_default_name), mine.Name);

        row(main, R.id.net_config_list, 3).findViewById(R.id.template_edit).performClick();
        editor = editor(main);
        ((EditText) editor.findViewById(R.id.txtProfileName)).setText("Mine");
        // The same change saved this time is written through, and the row shows it once returnTo
        // has run.
        editor.findViewById(R.id.btn_save).performClick();
        returnTo(main, editor);
        assertEquals("Mine", rowName(main, 3));

        row(main, R.id.net_config_list, 0).findViewById(R.id.template_edit).performClick();
        editor = editor(main);
        // Presets open read-only: there is no save button and the value rows cannot be clicked.
        assertNull(editor.findViewById(R.id.btn_save));
        assertFalse(((ListView) editor.findViewById(R.id.listViewEdit)).getAdapter().isEnabled(0));
    }

    @Test
    public void deleteRemovesButNotTheProfileInUse() {
        MainActivity main = launchSignedIn();
        ProposalManager.GetInstance().AddProposal(NetProfile.createDefault(main));
        refresh(main);
        // Makes the new profile the one in use, which the delete below must refuse.
        tapRow(main, 3);

        row(main, R.id.net_config_list, 3).findViewById(R.id.template_edit).performClick();
        NetEditActivity editor = editor(main);
        editor.findViewById(R.id.btn_delete).performClick();
        // The delete is refused with a dialog and the manager keeps all four profiles.
        assertEquals(editor.getString(R.string.msg_cannot_delete_profile), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(4, ProposalManager.GetInstance().GetProposal().size());

        // Once another profile is selected, the same delete goes through and leaves the three
        // presets.
        tapRow(main, 0);
        row(main, R.id.net_config_list, 3).findViewById(R.id.template_edit).performClick();
        editor = editor(main);
        editor.findViewById(R.id.btn_delete).performClick();
        returnTo(main, editor);
        assertEquals(3, ((ListView) main.findViewById(R.id.net_config_list)).getAdapter().getCount());
    }

    @Test
    public void proposalRules() {
        launchSignedIn();
        ProposalManager manager = ProposalManager.GetInstance();
        // Each call returns a distinct list object.
        assertNotSame(manager.GetProposal(), manager.GetProposal());
        assertTrue(manager.GetProposal().get(0).Preset);
        assertNull(manager.GetProposalById("no-such-id"));
        assertNull(manager.GetProposalById(null));
        // No row has been tapped in this test, so the selection reads -1.
        assertEquals(-1, manager.GetSelectedProfileID());
    }
}
