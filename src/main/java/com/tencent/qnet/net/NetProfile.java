/*
 * A profile holds one Param for each name in SORTED_NAMES, created in that order at construction,
 * so lookups by those names never miss. Values stay strings, so the editor keeps what the user
 * typed, and are parsed to int only when read. toJson and fromJson round-trip a profile with every
 * value as a string. Preset is set by whoever reads the profile, and Selected never goes into the
 * JSON.
 */
package com.tencent.qnet.net;

import android.content.Context;

import com.tencent.qnet.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One network profile ("proposal"): a name, a description and one string value per shaping
 * parameter. Preset profiles ship with the app and are read-only; Selected marks the profile in
 * use.
 */
public class NetProfile {

    /**
     * The parameter names in edit order. Each is also a public int field of NetworkConfig, which
     * MainActivity fills by reflection.
     */
    private static final List<String> SORTED_NAMES = Arrays.asList(
            "OutDelay", "InDelay", "OutDelayBias", "InDelayBias", "OutRate", "InRate",
            "OutBandwidth", "InBandwidth", "OutPass", "OutLoss", "InPass", "InLoss", "Protocol");

    /**
     * createDefault fills it with a random UUID, and fromJson requires it.
     */
    public String ID = "";
    public String Name = "";
    public String Desc = "";
    public boolean Preset = false;
    public boolean Selected = false;

    /**
     * A LinkedHashMap keeps SORTED_NAMES order when the map is iterated.
     */
    private final Map<String, Param> m_params = new LinkedHashMap<>();

    /**
     * One parameter's value as it is stored and edited: a decimal string.
     */
    public static class Param {
        public String StringValue = "0";

        /**
         * A value that does not parse counts as 0.
         */
        public int getIntValue() {
            try {
                // " 50 " parses as 50; "", "abc", "1.5" and values beyond int range all give 0.
                return Integer.parseInt(StringValue.trim());
            } catch (Exception e) {
                return 0;
            }
        }
    }

    public NetProfile() {
        for (String name : SORTED_NAMES) {
            m_params.put(name, new Param());
        }
    }

    public static List<String> getSortedList() {
        return SORTED_NAMES;
    }

    /**
     * null for a name outside SORTED_NAMES; getParamValue and getParamIntValue then throw
     * NullPointerException.
     */
    public Param getParam(String name) {
        return m_params.get(name);
    }

    public String getParamValue(String name) {
        return getParam(name).StringValue;
    }

    public int getParamIntValue(String name) {
        return getParam(name).getIntValue();
    }

    /**
     * A new profile with a unique ID and the default name: no shaping, both protocols.
     */
    public static NetProfile createDefault(Context context) {
        NetProfile profile = new NetProfile();
        profile.ID = UUID.randomUUID().toString();
        profile.Name = context.getString(R.string.profile_default_name);
        // Protocol 3 shapes both TCP and UDP. Every other parameter stays "0", which shapes
        // nothing.
        profile.getParam("Protocol").StringValue = "3";
        return profile;
    }

    /**
     * The profile as stored on the device and on the server. Selected is kept apart, per user.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("ID", ID);
        json.put("Name", Name);
        json.put("Desc", Desc);
        for (String name : SORTED_NAMES) {
            // Each value is written as its string, e.g. "OutDelay":"100".
            json.put(name, getParamValue(name));
        }
        return json;
    }

    /**
     * Reads what toJson writes; a parameter that is missing keeps its default.
     */
    public static NetProfile fromJson(JSONObject json, boolean preset) throws JSONException {
        NetProfile profile = new NetProfile();
        // getString throws JSONException when ID is missing, while Name and Desc fall back to ""
        // through optString.
        profile.ID = json.getString("ID");
        profile.Name = json.optString("Name");
        profile.Desc = json.optString("Desc");
        profile.Preset = preset;
        for (String name : SORTED_NAMES) {
            // A missing name keeps "0", its default passed to optString. A JSON number is read in
            // its string form, so 100 becomes "100".
            profile.getParam(name).StringValue = json.optString(name, profile.getParamValue(name));
        }
        return profile;
    }
}
