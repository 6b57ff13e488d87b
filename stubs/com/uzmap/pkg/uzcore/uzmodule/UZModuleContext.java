// Stand-in for the APICloud engine: one JS call, its param and its callback.
package com.uzmap.pkg.uzcore.uzmodule;

import java.util.function.Consumer;

import org.json.JSONObject;

public class UZModuleContext {
    private final JSONObject param;
    private final Consumer<JSONObject> callback;

    public UZModuleContext(JSONObject param, Consumer<JSONObject> callback) {
        this.param = param;
        this.callback = callback;
    }

    public String optString(String name) {
        return param.optString(name);
    }

    public JSONObject optJSONObject(String name) {
        return param.optJSONObject(name);
    }

    public void success(JSONObject ret, boolean delete) {
        // Ignores delete; in APICloud, delete true drops the JS callback after this reply.
        callback.accept(ret);
    }
}
