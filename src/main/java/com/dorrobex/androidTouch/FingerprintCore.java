/*
 * Wraps the platform fingerprint service for one module callback. The constructor looks up
 * FingerprintManager and KeyguardManager, records whether hardware is present and creates one
 * CancellationSignal; startAuthenticate hands that signal and the shared callback object to
 * authenticate. The callback turns system events into JSON replies on the stored module context:
 * code 5 for a failed scan, 6 for lockout and 9 for success, while cancel replies code 10. mState
 * and FailedCount are shared by the callback, cancel, cancelSilently and a timer thread. Once
 * either cancel method has run, the signal is null and is not recreated.
 */
package com.dorrobex.androidTouch;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.uzmap.pkg.uzcore.UZAppActivity;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintCore {

    /**
     * intent request code to check device credentials.
     */
    private static final int REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS = 0;

    private static final String TAG = StaticManger.TAG;

    /**
     * The activity supplies system services, the permission check and the toast context.
     */
    UZAppActivity myContext;
    FingerprintManager manager;
    KeyguardManager mKeyManager;
    /**
     * cancel and cancelSilently set CANCEL and check it, so the signal is cancelled and reported at
     * most once.
     */
    private int mState = NONE;
    /**
     * mState values: NONE after any callback event, AUTHENTICATING from a granted start until the
     * next event, CANCEL once the signal has been cancelled.
     */
    private static final int NONE = 0;
    private static final int CANCEL = 1;
    private static final int AUTHENTICATING = 2;

    /**
     * One signal serves every authenticate call on this instance, so cancelling it stops whichever
     * scan is running.
     */
    CancellationSignal mCancellationSignal = null;

    /**
     * 是否支持指纹识别
     */
    public boolean isSupport = false;
    /**
     * 识别失败次数
     */
    private int FailedCount = 0;
    private int intTime = 1;
    private String finalResult = "Failed";

    private UZModuleContext context;

    /**
     * Needs the activity for system services and the module context that receives every later
     * reply.
     */
    public FingerprintCore(UZAppActivity mContext, UZModuleContext moduleContext) {
        myContext = mContext;
        context = moduleContext;
        manager = getFingerprintManager(myContext);
        mKeyManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
        // True only when the service exists and reports fingerprint hardware.
        isSupport = manager != null && isHardwareDetected();
        FPLog.log("fingerprint isSupport: " + isSupport);

        // After cancel or cancelSilently the signal is set to null and never recreated in this
        // instance.
        if (mCancellationSignal == null) {
            mCancellationSignal = new CancellationSignal();
        }
    }

    /**
     * Any Throwable from the lookup, linkage errors included, is logged and yields null, which
     * leaves isSupport false in the constructor.
     */
    public static FingerprintManager getFingerprintManager(UZAppActivity mContext) {
        FingerprintManager fingerprintManager = null;
        try {
            fingerprintManager = (FingerprintManager) mContext.getSystemService(Context.FINGERPRINT_SERVICE);
        } catch (Throwable e) {
            FPLog.log("have not class FingerprintManager");
        }
        return fingerprintManager;
    }

	public boolean isSupport() {
        return isSupport;
    }

    public boolean isAuthenticating() {
        return mState == AUTHENTICATING;
    }


    public void startAuthenticate() {
        startListening(null, manager);
    }

    /**
     * A null manager throws here and is caught, so it also reads as no enrolled fingerprints.
     */
    public boolean isHasEnrolledFingerprints() {
        try {
            return manager.hasEnrolledFingerprints();
        } catch (Exception e) {
            return false;
        }
    }

    // 判断是否支持指纹识别硬件
    public boolean isHardwareDetected() {
        try {
            return manager.isHardwareDetected();
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * Uses the manager parameter, not the field; startAuthenticate passes the field and a null
     * CryptoObject, so the scan is not bound to a key.
     */
    public void startListening(FingerprintManager.CryptoObject cryptoObject, FingerprintManager manager) {
        final int flags = 0;
        // Without the USE_FINGERPRINT grant only a toast is shown: no JSON reply is sent and
        // mState is left as it was.
        if (myContext.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {

            Toast.makeText(myContext, "没有指纹识别权限", Toast.LENGTH_SHORT)
                    .show();
        } else {

            // Set before the request so isAuthenticating reports true until the first callback
            // event, which touch relies on to avoid a second start.
            mState = AUTHENTICATING;
            manager.authenticate(cryptoObject, mCancellationSignal,
                    flags, mAuthenticationCallback, null);

        }
    }

    /**
     * With no handler given to authenticate, these methods run on the main thread; each begins by
     * setting mState back to NONE.
     */
    FingerprintManager.AuthenticationCallback mAuthenticationCallback = new FingerprintManager.AuthenticationCallback() {
        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            mState = NONE;


            // On the lockout error the reply is code 6, and listening stops through cancelSilently
            // so no code 10 reply follows. Other errors only reset the failure count and send
            // nothing.
            if (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
                JSONObject ret = new JSONObject();
                if(intTime==60){
                    scheduleFailedCountReset();
                }
                try {
                    ret.put("code", "6");
                    ret.put("message", "多次验证失败，请稍后重试");
                    // cancelSilently leaves mState at CANCEL and the signal null, so a later
                    // touchCancel on this instance sends no code 10.
                    cancelSilently();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The second argument is false here, as for codes 5 and 9, but true for code 10
                // and for the isFinger replies.
                context.success(ret, false);


            } else {
                FailedCount = 0;
            }

        }

        @Override
        public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
            // Help hints send no reply and leave FailedCount unchanged.
            mState = NONE;
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            mState = NONE;
            // Clearing the count gives the next scans four code 5 replies again.
            FailedCount = 0;

            JSONObject ret = new JSONObject();
            try {
                ret.put("code", "9");
                ret.put("message", "指纹识别成功");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            context.success(ret, false);


        }

        @Override
        public void onAuthenticationFailed() {
            mState = NONE;
            if (!"Success".equals(finalResult)) {
                // Only the first four failed scans send code 5. Later ones are silent until the
                // count is reset by success, a non-lockout error, cancel or
                // scheduleFailedCountReset.
                FailedCount = FailedCount + 1;
                if (FailedCount <= 4) {
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("code", "5");
                        ret.put("message", "指纹识别失败");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    context.success(ret, false);


                }

            }
        }
    };

    /**
     * 收到消息时重启指纹识别
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d(TAG, "handleMessage: 哈哈。。。。重启指纹模块");
            // Each message restarts listening through the same permission check; the handler uses
            // the looper of the thread that built this instance.
            startAuthenticate();
        }
    };

    /**
     * 异常计时器
     */
    public void scheduleFailedCountReset() {
        // Each call makes its own Timer, and the count is zeroed 2000 ms later on that timer's
        // thread rather than the main thread.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                FailedCount = 0;
            }
        }, 2000);
    }


    // 取消指纹扫描
    public void cancel() {
        if (mCancellationSignal != null && mState != CANCEL) {
            mState = CANCEL;
            // Zeroing the count here, unlike in cancelSilently, gives a later scan its four code 5
            // replies again.
            FailedCount = 0;
            mCancellationSignal.cancel();
            // The signal is dropped rather than recreated; a new touch builds a fresh
            // FingerprintCore with its own signal.
            mCancellationSignal = null;
            JSONObject ret = new JSONObject();
            try {
                ret.put("code", "10");
                ret.put("message", "取消成功");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            context.success(ret, true);


        }
    }

//取消 完全取消指纹检测 不回调cancel

    public void cancelSilently() {
        // Same guard as cancel, but FailedCount is kept and no reply is sent; the lockout branch
        // calls it after building its code 6 reply.
        if (mCancellationSignal != null && mState != CANCEL ) {
            mState = CANCEL;
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }

    /**
     * 设备及环境是否支持指纹识别功能的检查
     * @param manager 指纹管理者
     * @param mKeyManager 键盘管理者
     */
    public boolean isFinger(FingerprintManager manager,KeyguardManager mKeyManager) {

        // Checks run in order: permission, hardware, screen lock, enrolled fingerprints. The first
        // failing check replies its code, 1 to 4, and returns false; true is returned, with no
        // reply, only when all four pass.
        JSONObject ret = new JSONObject();
        // 判断是否有指纹识别权限
        if (myContext.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            try {
                ret.put("code", "1");
                ret.put("message", "没有指纹识别权限");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            context.success(ret, true);
            return false;
        } else {
            FPLog.log("finger_log有指纹权限");
            // 判断是否是有指纹识别模块
            if (!manager.isHardwareDetected()) {
                try {
                    ret.put("code", "2");
                    ret.put("message", "没有指纹识别模块");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                context.success(ret, true);
                return false;
            } else {
                FPLog.log("finger_log有指纹模块");
                if (!mKeyManager.isKeyguardSecure()) {
                    try {
                        ret.put("code", "3");
                        ret.put("message", "没有开启锁屏密码");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    context.success(ret, true);
                    return false;
                } else {
                    FPLog.log("finger_log已开启锁屏密码");
                    if (!manager.hasEnrolledFingerprints()) {
                        try {
                            ret.put("code", "4");
                            ret.put("message", "没有录入指纹");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        context.success(ret, true);
                        return false;
                    } else {
                        FPLog.log("finger_log已录入指纹");
                        return true;
                    }
                }
            }
        }
    }

}
