package com.mivorio.dev794332.app1017675;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the audio cache: the file URI it stands for, the local path of its downloaded
 * copy, its cache state, whether it shows as cached, and its stored play position.
 */
public class CacheItem {

    /**
     * Where an entry stands: its download (QUEUED, DOWNLOADING, DOWNLOADED, READY, ERROR,
     * CANCELLED) and what the player does with it (PLAYING, PAUSED, STOPPED, STREAMING).
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, PAUSED, STOPPED, STREAMING, ERROR, CANCELLED
    }

    /** The file URI of the entry, which is its key in the cache map. */
    public String fileName;
    /** Local path of the downloaded copy, or "" when none was given yet. */
    public String path = "";
    public CacheState state = CacheState.NONE;
    /** Set while the downloaded copy is shown as cached. */
    public boolean cached;
    /** Stored play position of the track. */
    public int progress;

    public CacheItem(String fileName) {
        this.fileName = fileName;
    }

    CacheItem(CacheItem other) {
        this.fileName = other.fileName;
        this.path = other.path;
        this.state = other.state;
        this.cached = other.cached;
        this.progress = other.progress;
    }

    /**
     * An entry for no file, returned where no map holds the asked one.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("fileName", fileName);
        json.put("path", path);
        json.put("state", state.name());
        json.put("cached", cached);
        json.put("progress", progress);
        return json;
    }

    static CacheItem fromJson(JSONObject json) throws JSONException {
        CacheItem item = new CacheItem(json.getString("fileName"));
        item.path = json.optString("path", "");
        item.state = CacheState.valueOf(json.optString("state", CacheState.NONE.name()));
        item.cached = json.optBoolean("cached", false);
        item.progress = json.optInt("progress", 0);
        return item;
    }
}
