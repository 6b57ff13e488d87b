// The start: plays the APICloud engine's part on a file of JS calls (-Dcalls=FILE), under
// Robolectric as the Android host. Not a test; the plain test run leaves it out.
package com.uzmap.pkg.uzcore;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.fingerprint.FingerprintManager;

import com.android.providers.calendar.CalendarProvider;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

@RunWith(RobolectricTestRunner.class)
public class Engine {

    /**
     * Runs under RobolectricTestRunner, which supplies the Android runtime; the setup below
     * matches the module tests, with the permission granted, the stub calendar provider registered
     * and sensor hardware reported.
     */
    @Test
    public void run() throws Exception {
        UZAppActivity activity = Robolectric.buildActivity(UZAppActivity.class).setup().get();
        // Android grants at install the normal permissions that the manifest declares.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        ShadowFingerprintManager sensor =
                Shadow.extract(activity.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);

        Map<String, String> registry = new HashMap<>();
        // module.json on the classpath is a JSON array of name and class pairs; if it is absent,
        // in is null and readAllBytes throws, ending the run.
        try (InputStream in = Engine.class.getResourceAsStream("/module.json")) {
            JSONArray modules = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < modules.length(); i++) {
                registry.put(modules.getJSONObject(i).getString("name"),
                        modules.getJSONObject(i).getString("class"));
            }
        }

        UZWebView page = new UZWebView(activity);
        Map<String, Object> created = new HashMap<>();
        // Each entry of the calls array is one of three kinds, checked in this order: fingers sets
        // the number of enrolled fingerprints, finger simulates a scan that succeeds or fails, and
        // any other entry calls module.method with param.
        JSONArray calls = new JSONArray(
                new String(Files.readAllBytes(Paths.get(System.getProperty("calls"))), StandardCharsets.UTF_8));
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            if (call.has("fingers")) {
                sensor.setDefaultFingerprints(call.getInt("fingers"));
            } else if (call.has("finger")) {
                try {
                    if (call.getBoolean("finger")) {
                        sensor.authenticationSucceeds();
                    } else {
                        sensor.authenticationFails();
                    }
                } catch (IllegalStateException e) {
                    // The shadow throws when no authentication is pending, so a scan with no
                    // listener is logged and the run goes on.
                    System.out.println("(finger: no scan is listening)");
                }
            } else {
                String name = call.getString("module");
                String label = name + "." + call.getString("method");
                // One instance per module name, made on first use with the shared page and then
                // reused, so state such as a running scan carries across calls; a name missing
                // from the registry makes Class.forName throw.
                Object module = created.get(name);
                if (module == null) {
                    module = Class.forName(registry.get(name)).getConstructor(UZWebView.class).newInstance(page);
                    created.put(name, module);
                }
                JSONObject param = call.optJSONObject("param");
                // A missing param becomes an empty object, and each reply is printed after the
                // module.method label, as often as the module replies.
                UZModuleContext context = new UZModuleContext(param == null ? new JSONObject() : param,
                        ret -> System.out.println(label + " " + ret));
                try {
                    // Finds the public jsmethod_ method that takes a UZModuleContext; if there is
                    // none, NoSuchMethodException ends the run, while an exception thrown inside
                    // the method arrives wrapped and is printed below with the run going on.
                    module.getClass().getMethod("jsmethod_" + call.getString("method"), UZModuleContext.class)
                            .invoke(module, context);
                } catch (InvocationTargetException e) {
                    System.out.println(label + " threw " + e.getCause());
                }
            }
        }
    }
}
