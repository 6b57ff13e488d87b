/*
 * Bridges fingerprint checks to the web layer. touch stores the calling module context and rejects
 * platforms below API 23 with code 0. Otherwise it builds a fresh FingerprintCore bound to that
 * context and, when fingerprints are enrolled and no scan is running, starts listening;
 * touchCancel stops the latest core. Immediate replies from touch carry code 0 and a message,
 * while scan results (codes 5, 6, 9 and 10) arrive later from FingerprintCore through the same
 * context.
 */
package com.dorrobex.androidTouch;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.M)
public class AndroidTouch extends UZModule {
    private String sdkVersion;
    private FingerprintCore mFingerprintCore;

    public AndroidTouch(UZWebView webView) {
        super(webView);
    }
	
	private static final int REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS = 0;
    private UZModuleContext context;

	public void jsmethod_touch(UZModuleContext moduleContext) {
		JSONObject ret = new JSONObject();
        sdkVersion = Build.VERSION.SDK;
		context = moduleContext;

        // Build.VERSION.SDK is the API level as text, e.g. "23", so the parsed value is compared
        // with M, which is 23.
        if(Double.parseDouble(sdkVersion) >= Build.VERSION_CODES.M){
			// A new core replaces the field on every call, so touchCancel reaches only the core
			// from the most recent touch.
			mFingerprintCore = new FingerprintCore(mContext, moduleContext);

			if (mFingerprintCore.isSupport()){
                if (!mFingerprintCore.isHasEnrolledFingerprints()) {
                    try {
                        ret.put("code", "0");
						ret.put("message", "您还没有录制指纹，请录入");
                    } catch (JSONException e) {
						e.printStackTrace();
                    }
					moduleContext.success(ret, true);
                } else {
                    // check if authenticating now
                    if (!mFingerprintCore.isAuthenticating()) {
                        // Returns at once; success, failure and lockout replies come later from
                        // the callback inside FingerprintCore.
                        mFingerprintCore.startAuthenticate();
                    }
                }
            }
		}else{
			try {
				ret.put("code", "0");
				ret.put("message", "指纹识别只支持android6.0以上的系统");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			moduleContext.success(ret, true);
		}

	}

	public void jsmethod_touchCancel(UZModuleContext moduleContext) {
		// The field is null until a touch on API 23 or higher, and the call then does nothing.
		if (mFingerprintCore != null) {
			mFingerprintCore.cancel();
		}
	}

    private void showAuthenticationScreen(KeyguardManager mKeyManager) {
        // Create the Confirm Credentials screen. You can customize the title
        // and
        // description.
        Intent intent = mKeyManager.createConfirmDeviceCredentialIntent(
                "finger", "指纹识别");
        // Start the activity to launch the confirm credentials screen
        if (intent != null) {
            startActivityForResult(intent,
                    REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

	private void Log(String tag, String msg) {
		Log.i(tag, msg);
	}
}
