/*
 * Keeps two in-memory lists, the presets and the user's own profiles, and every public view joins
 * them in that order, so a position from GetProposal, getProfileList or GetSelectedProfileID
 * indexes the same joined list. LoadLocalProposal must run first to fill both lists and set the
 * loaded flag. The editing methods then write the own list to SharedPreferences under a key built
 * from the GlobalSettings user name, and queue an upload for the server user given to
 * SetProposalUser. All list access holds the instance lock, while server work runs in order on one
 * background thread.
 */
package com.tencent.qnet.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;
import android.util.Log;

import com.tencent.qnet.R;
import com.tencent.qnet.common.SystemUtil;
import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.global.QnetApplication;
import com.tencent.qnet.global.QnetGlobalDefine;
import com.tencent.qnet.global.ServerHelper;
import com.tencent.qnet.net.NetProfile;
import com.tencent.qnet.ui.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the network profiles: the presets shipped with the app, then the signed-in user's own,
 * which are kept on the device (per user, with the selection) and on the server.
 */
public class ProposalManager {

    /**
     * Both keys are prefixes with the device user name appended, so each user's profiles and
     * selection are stored apart. For example, KEY_PROFILES with user "tester" gives
     * "profiles:tester".
     */
    private static final String PREFS_NAME = "proposals";
    private static final String KEY_PROFILES = "profiles:";
    private static final String KEY_SELECTED = "selected:";

    /**
     * Created on the first GetInstance call and kept for the life of the process; Clear empties it
     * but never replaces it.
     */
    private static ProposalManager s_instance;

    private final List<NetProfile> m_presets = new ArrayList<>();
    private final List<NetProfile> m_proposals = new ArrayList<>();
    /**
     * False until LoadLocalProposal ends and again after Clear, so callers can tell whether the
     * lists need loading.
     */
    private boolean m_loaded = false;
    /**
     * The server user. When it is empty, upload sends nothing. It is separate from the device user
     * that names the stored keys.
     */
    private String m_user = "";
    /** Server calls, one at a time and in order, off the UI thread. */
    private final ExecutorService m_server = Executors.newSingleThreadExecutor();

    public static synchronized ProposalManager GetInstance() {
        if (s_instance == null) {
            s_instance = new ProposalManager();
        }
        return s_instance;
    }

    /**
     * Presets first, then the user's own. A new list on every call; the profiles in it are shared.
     */
    public synchronized List<NetProfile> GetProposal() {
        List<NetProfile> list = new ArrayList<>(m_presets);
        list.addAll(m_proposals);
        return list;
    }

    public synchronized boolean IsProposalLoaded() {
        return m_loaded;
    }

    /**
     * Loads the presets from res/raw/presets.json and the signed-in user's profiles and selection
     * from the device.
     */
    public synchronized void LoadLocalProposal() {
        // Both lists are emptied first, so calling this again reloads instead of adding
        // duplicates.
        m_presets.clear();
        m_proposals.clear();
        // One try covers both reads, and any exception is only logged. An exception in the presets
        // read also skips the user's profiles, yet m_loaded still becomes true below.
        try {
            InputStream in = QnetApplication.getContext().getResources().openRawResource(R.raw.presets);
            m_presets.addAll(parse(SystemUtil.readAll(in), true));
            m_proposals.addAll(parse(prefs().getString(KEY_PROFILES + deviceUser(), "[]"), false));
        } catch (Exception e) {
            Log.e(GlobalSettings.LOG_TAG, "LoadLocalProposal: " + e);
        }
        String selected = prefs().getString(KEY_SELECTED + deviceUser(), "");
        // Every profile's flag is rewritten, so a profile that does not match the stored ID is
        // unmarked even if its object was marked before.
        for (NetProfile profile : GetProposal()) {
            profile.Selected = profile.ID.equals(selected);
        }
        m_loaded = true;
    }

    /**
     * The user whose profiles the server calls download and upload.
     */
    public synchronized void SetProposalUser(String name) {
        m_user = name;
    }

    /**
     * Fetches the user's profiles from the server off the UI thread, adds those not held yet and
     * tells MainActivity through m_profile_sync_handler: loaded, or failed with the reason's name.
     */
    public void DownLoadMyProposals() {
        final String user;
        // The user is read under the lock now, so a later SetProposalUser does not change which
        // user this queued call fetches.
        synchronized (this) {
            user = m_user;
        }
        m_server.execute(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                // The message starts as failed, so each catch only has to put the reason's name in
                // obj.
                msg.arg1 = QnetGlobalDefine.QnetMessageType.MS_NET_PROPOSAL_LOAD_FAILED.ordinal();
                try {
                    // The download and parsing run outside the lock; only the merge below takes
                    // it, so other callers are not held up by the network.
                    List<NetProfile> list = parse(ServerHelper.downloadProposals(user), false);
                    synchronized (ProposalManager.this) {
                        for (NetProfile profile : list) {
                            // GetProposalById searches the presets too, so a downloaded profile
                            // whose ID matches a preset or a held profile is dropped, and held
                            // profiles keep their local edits.
                            if (GetProposalById(profile.ID) == null) {
                                m_proposals.add(profile);
                            }
                        }
                        // The merged list is stored on the device but not uploaded back.
                        save();
                    }
                    msg.arg1 = QnetGlobalDefine.QnetMessageType.MS_NET_PROPOSAL_LOADED.ordinal();
                } catch (SocketTimeoutException e) {
                    msg.obj = QnetGlobalDefine.QNET_HTTP_RESP_TYPE.HTTP_RESP_TIMEOUT.name();
                } catch (IOException e) {
                    msg.obj = QnetGlobalDefine.QNET_HTTP_RESP_TYPE.HTTP_RESP_ERROR.name();
                } catch (JSONException e) {
                    msg.obj = QnetGlobalDefine.QNET_HTTP_RESP_TYPE.HTTP_RESP_UNDEFINED.name();
                }
                // With no MainActivity the result message is dropped, though the merge above has
                // already happened.
                MainActivity main = MainActivity.getMainActivity();
                if (main != null) {
                    main.m_profile_sync_handler.sendMessage(msg);
                }
            }
        });
    }

    public synchronized void AddProposal(NetProfile profile) {
        m_proposals.add(profile);
        save();
        upload();
    }

    public void EditProposal(NetProfile profile) {
        EditProposal(profile, true, true);
    }

    /**
     * Puts the profile in place of the one with its ID, then stores it on the device (save) and
     * on the server (upload) as asked. A preset is never uploaded: only its selection is stored.
     */
    public synchronized void EditProposal(NetProfile profile, boolean upload, boolean save) {
        // Replaces every own profile with a matching ID. Presets are not in m_proposals, so for a
        // preset the loop changes nothing, and save records only its Selected flag through the
        // shared objects.
        for (int i = 0; i < m_proposals.size(); i++) {
            if (m_proposals.get(i).ID.equals(profile.ID)) {
                m_proposals.set(i, profile);
            }
        }
        if (save) {
            save();
        }
        if (upload) {
            upload();
        }
    }

    public synchronized void DeleteProposal(String id) {
        // Walks backwards so that a removal does not shift entries still to be checked. Every
        // entry with this ID goes; an unknown ID leaves the list as is, but it is still saved and
        // uploaded.
        for (int i = m_proposals.size() - 1; i >= 0; i--) {
            if (m_proposals.get(i).ID.equals(id)) {
                m_proposals.remove(i);
            }
        }
        save();
        upload();
    }

    /**
     * The profile with this ID; null for a null, empty or unknown ID.
     */
    public synchronized NetProfile GetProposalById(String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        for (NetProfile profile : GetProposal()) {
            if (profile.ID.equals(id)) {
                return profile;
            }
        }
        return null;
    }

    /**
     * Sign-out: the user's profiles go, and the next MainActivity loads again.
     */
    public synchronized void Clear() {
        // Only memory is cleared. The stored profiles and selection stay under the user's key on
        // the device, and LoadLocalProposal reads them again after the same user signs in.
        m_presets.clear();
        m_proposals.clear();
        m_user = "";
        m_loaded = false;
    }

    /** The profile names, in GetProposal order. */
    public synchronized List<String> getProfileList() {
        List<String> names = new ArrayList<>();
        for (NetProfile profile : GetProposal()) {
            names.add(profile.Name);
        }
        return names;
    }

    /** The position in GetProposal of the Selected profile; -1 when none is. */
    public synchronized int GetSelectedProfileID() {
        // Returns a position in the joined list, not a profile ID. When several profiles are
        // marked, the first one wins.
        List<NetProfile> list = GetProposal();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).Selected) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The float window's list chose the profile at this position: MainActivity selects it.
     */
    public void OnSelectedProfileChanged(int position, boolean notify) {
        MainActivity main = MainActivity.getMainActivity();
        if (main != null) {
            // The position must be below the size of GetProposal, or get throws. For example, with
            // three presets and no own profiles, only 0 to 2 are valid.
            main.profileChangedByFW(GetProposal().get(position).ID, notify);
        }
    }

    private static List<NetProfile> parse(String json, boolean preset) throws JSONException {
        // Throws JSONException when the text is not a JSON array or an element is not an object,
        // and then no partial list is returned.
        JSONArray array = new JSONArray(json);
        List<NetProfile> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(NetProfile.fromJson(array.getJSONObject(i), preset));
        }
        return list;
    }

    private JSONArray ownJson() {
        JSONArray array = new JSONArray();
        try {
            // Only the own list is written. A toJson failure ends the loop, and the profiles put
            // before it are still returned.
            for (NetProfile profile : m_proposals) {
                array.put(profile.toJson());
            }
        } catch (JSONException e) {
            Log.e(GlobalSettings.LOG_TAG, "ownJson: " + e);
        }
        return array;
    }

    private static SharedPreferences prefs() {
        return QnetApplication.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String deviceUser() {
        return GlobalSettings.getInstance().getUserName();
    }

    /** Stores the user's own profiles and the selected ID on the device. */
    private void save() {
        // The last Selected profile in GetProposal order wins; with none selected, the empty
        // string is stored.
        String selected = "";
        for (NetProfile profile : GetProposal()) {
            if (profile.Selected) {
                selected = profile.ID;
            }
        }
        // commit writes synchronously on the calling thread, which is the server thread when
        // called from DownLoadMyProposals.
        prefs().edit()
                .putString(KEY_PROFILES + deviceUser(), ownJson().toString())
                .putString(KEY_SELECTED + deviceUser(), selected)
                .commit();
    }

    /** Sends the user's own profiles to the server, after the calls before it. */
    private void upload() {
        // The user and JSON are taken now, under the caller's lock, so the queued task sends the
        // list as it was at this call even if it changes before the task runs; with no server user
        // nothing is queued.
        final String user = m_user;
        final String json = ownJson().toString();
        if (user.isEmpty()) {
            return;
        }
        m_server.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A failed upload is only logged and not retried; the next change uploads the
                    // whole list again.
                    ServerHelper.uploadProposals(user, json);
                } catch (IOException e) {
                    Log.e(GlobalSettings.LOG_TAG, "upload: " + e);
                }
            }
        });
    }
}
