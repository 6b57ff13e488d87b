/*
 * Robolectric tests that drive the fingerprint module's touch and touchCancel calls against the
 * shadow fingerprint manager and check the reply codes. setUp grants the fingerprint permission
 * and reports sensor hardware, and each test then enrolls fingerprints or undoes those settings as
 * it needs. Every context from context() appends the code of each reply to one shared list, so an
 * assertion covers the replies of all calls in a test, in order. Scans are simulated only after
 * touch, since the shadow throws when no scan is listening.
 */
package com.dorrobex.androidTouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.KeyguardManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import com.uzmap.pkg.uzcore.UZAppActivity;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AndroidTouchTest {
    private UZAppActivity activity;
    private ShadowFingerprintManager sensor;
    private AndroidTouch module;
    private final List<String> codes = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(UZAppActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        sensor = Shadow.extract(activity.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        module = new AndroidTouch(new UZWebView(activity));
    }

    /**
     * The param is always an empty object, and only the code string of each reply is kept.
     */
    private UZModuleContext context() {
        return new UZModuleContext(new JSONObject(), ret -> codes.add(ret.optString("code")));
    }

    @Test
    public void touchRepliesNineForMatchingFinger() {
        sensor.setDefaultFingerprints(1);
        module.jsmethod_touch(context());
        sensor.authenticationSucceeds();
        assertEquals(List.of("9"), codes);
    }

    @Test
    public void touchCancelRepliesTenOnceToTheTouch() {
        // A cancel before any touch must not reply, and of the two cancels after touch only the
        // first may give "10".
        module.jsmethod_touchCancel(context());
        sensor.setDefaultFingerprints(1);
        module.jsmethod_touch(context());
        module.jsmethod_touchCancel(context());
        module.jsmethod_touchCancel(context());
        assertEquals(List.of("10"), codes);
    }

    @Test
    public void touchWithoutHardwareFingerprintsOrNewAndroid() {
        sensor.setIsHardwareDetected(false);
        module.jsmethod_touch(context());
        assertTrue(codes.isEmpty());

        sensor.setIsHardwareDetected(true);
        module.jsmethod_touch(context());
        assertEquals(List.of("0"), codes);

        sensor.setDefaultFingerprints(1);
        // Hardware and a fingerprint are present now, and the string version field is set to "22";
        // the expected reply is again "0".
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", "22");
        module.jsmethod_touch(context());
        assertEquals(List.of("0", "0"), codes);
    }

    @Test
    public void onlyTheFirstFourFailedFingersReply() {
        sensor.setDefaultFingerprints(1);
        module.jsmethod_touch(context());
        // Six failures are checked against four expected "5" codes, so the fifth and sixth
        // failures must give no reply.
        for (int i = 0; i < 6; i++) {
            sensor.authenticationFails();
        }
        assertEquals(List.of("5", "5", "5", "5"), codes);
    }

    @Test
    public void lockoutRepliesSixAndStopsListening() {
        sensor.setDefaultFingerprints(1);
        module.jsmethod_touch(context());
        // Reaches the module's private FingerprintCore by reflection and calls its callback
        // directly with error 7, bypassing the shadow for this error.
        FingerprintCore core = ReflectionHelpers.getField(module, "mFingerprintCore");
        core.mAuthenticationCallback.onAuthenticationError(7, "locked out");
        // After the error, touchCancel must not reply, and the throw on a scan shows that nothing
        // is listening anymore.
        module.jsmethod_touchCancel(context());
        assertEquals(List.of("6"), codes);
        assertThrows(IllegalStateException.class, sensor::authenticationSucceeds);
    }

    @Test
    public void withoutPermissionOnlyAToast() {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.USE_FINGERPRINT);
        sensor.setDefaultFingerprints(1);
        module.jsmethod_touch(context());
        assertEquals("没有指纹识别权限", ShadowToast.getTextOfLatestToast());
        assertThrows(IllegalStateException.class, sensor::authenticationSucceeds);
        assertTrue(codes.isEmpty());
    }

    @Test
    public void isFingerChecksPermissionHardwareLockScreenFingerprintsInOrder() {
        // Each failing check replies its own code, so the expected codes 1 to 4 follow the order
        // of the checks: permission, hardware, secure lock screen, enrolled fingerprints. The
        // passing call adds no code.
        FingerprintCore core = new FingerprintCore(activity, context());
        FingerprintManager manager = activity.getSystemService(FingerprintManager.class);
        KeyguardManager keyguard = activity.getSystemService(KeyguardManager.class);
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.USE_FINGERPRINT);
        assertFalse(core.isFinger(manager, keyguard));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        sensor.setIsHardwareDetected(false);
        assertFalse(core.isFinger(manager, keyguard));
        sensor.setIsHardwareDetected(true);
        assertFalse(core.isFinger(manager, keyguard));
        shadowOf(keyguard).setIsKeyguardSecure(true);
        assertFalse(core.isFinger(manager, keyguard));
        sensor.setDefaultFingerprints(1);
        assertTrue(core.isFinger(manager, keyguard));
        assertEquals(List.of("1", "2", "3", "4"), codes);
    }
}
