package com.tf.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The player's fighters, kept as JSON in the state file: {"deployed":[..],"owned":[..],"bought":[..]}.
 * A spec is "type,id,level"; the first deployed spec is the fighter in play.
 */
public final class PlayerState {

    static final String DEFAULT_FIGHTER = "0,0,200";

    private final File file;
    private String[] deployed = {DEFAULT_FIGHTER};
    private String[] owned = {DEFAULT_FIGHTER};
    private String[] bought = {};

    private PlayerState(File file) {
        this.file = file;
    }

    /** Reads the state file; a missing file gives a new player with 0,0,200 owned and deployed. */
    public static PlayerState load(File file) throws IOException, JSONException {
        PlayerState s = new PlayerState(file);
        if (!file.isFile()) return s;
        JSONObject o = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        String[] dep = specs(o.optJSONArray("deployed"));
        if (dep.length > 0) s.deployed = dep;
        s.owned = specs(o.optJSONArray("owned"));
        s.bought = specs(o.optJSONArray("bought"));
        return s;
    }

    public void save() throws IOException, JSONException {
        JSONObject o = new JSONObject();
        o.put("deployed", new JSONArray(deployed));
        o.put("owned", new JSONArray(owned));
        o.put("bought", new JSONArray(bought));
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(file, false)) {
            fos.write(o.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    public String[] deployedSpecs() {
        return deployed.clone();
    }

    public String[] ownedFighterSpecs() {
        return owned.clone();
    }

    public String[] boughtFighterSpecs() {
        return bought.clone();
    }

    /** Puts spec in the first deployed place. */
    void deploy(String spec) {
        deployed[0] = spec;
    }

    private static String[] specs(JSONArray a) {
        if (a == null) return new String[0];
        String[] out = new String[a.length()];
        for (int i = 0; i < out.length; i++) out[i] = a.optString(i);
        return out;
    }
}
