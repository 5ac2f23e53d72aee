/*
 * Converts one sync round trip between model objects and JSON. A caller fills an Outgoing with
 * records and the since marker and sends the object from buildRequest(). It then reads the reply
 * through parseResponse() into an Incoming. Encoding and decoding of single records is left to
 * each model type's toJson and fromJson.
 */
package com.bridatix.aligner.core;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON building/parsing of the sync protocol. Pure logic, uses org.json.
 *
 * Request: {"since": <long ms>, "sessions": [...], "trays": [...],
 *           "appointments": [...], "settings": {...} | null}
 * Reply:   {"serverTime": <long>, "sessions": [...], "trays": [...],
 *           "appointments": [...], "settings": {...} | null}
 */
public final class SyncProtocol {
    private SyncProtocol() {}

    /** Outgoing = push request content */
    public static class Outgoing {
        public long since;
        public List<Model.Session> sessions = new ArrayList<Model.Session>();
        public List<Model.Tray> trays = new ArrayList<Model.Tray>();
        public List<Model.Appt> appts = new ArrayList<Model.Appt>();
        public Model.Settings settings; // nullable
        public int count() {
            // Settings counts as one record when present, so 0 means there is nothing to send.
            return sessions.size() + trays.size() + appts.size() + (settings != null ? 1 : 0);
        }
    }

    /** Incoming = parsed reply */
    public static class Incoming {
        public long serverTime;
        public List<Model.Session> sessions = new ArrayList<Model.Session>();
        public List<Model.Tray> trays = new ArrayList<Model.Tray>();
        public List<Model.Appt> appts = new ArrayList<Model.Appt>();
        public Model.Settings settings; // nullable; null = reply had no settings
    }

    /** Build the push request JSON; settings is written as JSON null when absent */
    public static JSONObject buildRequest(Outgoing o) throws JSONException {
        JSONObject j = new JSONObject();
        j.put("since", o.since);
        JSONArray ss = new JSONArray();
        // Every list key is written even when its list is empty, so the request always carries all
        // four arrays.
        for (Model.Session s : o.sessions) ss.put(s.toJson());
        j.put("sessions", ss);
        JSONArray ts = new JSONArray();
        for (Model.Tray t : o.trays) ts.put(t.toJson());
        j.put("trays", ts);
        JSONArray as = new JSONArray();
        for (Model.Appt a : o.appts) as.put(a.toJson());
        j.put("appointments", as);
        // settings field is always present: the object or an explicit null
        j.put("settings", o.settings == null ? JSONObject.NULL : o.settings.toJson());
        return j;
    }

    /** Parse the server response; missing fields = empty list / null */
    public static Incoming parseResponse(JSONObject j, long now) throws JSONException {
        Incoming in = new Incoming();
        // A missing serverTime reads as 0.
        in.serverTime = j.optLong("serverTime", 0);
        JSONArray ss = j.optJSONArray("sessions");
        // getJSONObject throws JSONException when an element is not an object, so one bad element
        // fails the whole parse instead of being skipped.
        if (ss != null) for (int i = 0; i < ss.length(); i++) in.sessions.add(Model.Session.fromJson(ss.getJSONObject(i)));
        JSONArray ts = j.optJSONArray("trays");
        if (ts != null) for (int i = 0; i < ts.length(); i++) in.trays.add(Model.Tray.fromJson(ts.getJSONObject(i)));
        JSONArray as = j.optJSONArray("appointments");
        if (as != null) for (int i = 0; i < as.length(); i++) in.appts.add(Model.Appt.fromJson(as.getJSONObject(i)));
        // optJSONObject gives null for both a missing key and JSON null. now is only
        // passed on to Settings.fromJson.
        JSONObject st = j.optJSONObject("settings");
        // settings missing or null = leave unset
        if (st != null) in.settings = Model.Settings.fromJson(st, now);
        return in;
    }
}
