package com.ixdelor.skywalker.bluetooth;

import android.util.Log;

/**
 * Follows the password exchange with the scooter: LFBluetootService sends "CODE=" + password and
 * passes every notification text here, and the scooter's verdict is recorded and logged.
 */
public class BleMutualAuthentication {
    private static final String TAG = "BleMutualAuthentication";
    private static final String CODE_OK = "CODE_OK";
    private static final String CODE_NG = "CODE_NG";
    private static final BleMutualAuthentication bleAuthentication = new BleMutualAuthentication();

    private boolean isStarted = false;
    private boolean isMobot = false;
    private String result;

    private BleMutualAuthentication() {
    }

    public static BleMutualAuthentication getBleAuthentication() {
        return bleAuthentication;
    }

    /**
     * Forgets the last exchange; returns this so that startAuth can follow.
     */
    public synchronized BleMutualAuthentication reset() {
        isStarted = false;
        isMobot = false;
        result = null;
        return this;
    }

    public synchronized void startAuth(boolean isMobot) {
        this.isMobot = isMobot;
        isStarted = true;
        Log.d(TAG, "startAuth isMobot: " + isMobot);
    }

    /**
     * Called from background threads with each notification text; only CODE_OK and CODE_NG are
     * kept, and only after startAuth. A later verdict replaces an earlier one.
     */
    public synchronized void recieveResult(String text) {
        if (!isStarted) {
            return;
        }
        if (CODE_OK.equals(text) || CODE_NG.equals(text)) {
            result = text;
            Log.i(TAG, "recieveResult(" + (isMobot ? "Mobot" : "LF") + "): " + result);
        }
    }
}
