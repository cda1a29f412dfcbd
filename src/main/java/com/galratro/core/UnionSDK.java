/*
 * Keeps the game's process-wide callbacks in static fields, and a singleton whose logout only
 * passes the sign-out on to the logout callback.
 */
package com.galratro.core;

import android.content.Context;

import com.galratro.core.interfaces.UnionCallBack;

public class UnionSDK {

    /**
     * Set by the game; told {"idcard","name"} after a certification.
     */
    public static UnionCallBack sCertifyResultCallback;
    /**
     * Set by the game; told when the player is signed out.
     */
    public static UnionCallBack sLogoutCallback;

    private static final UnionSDK sInstance = new UnionSDK();

    public static UnionSDK getInstance() {
        return sInstance;
    }

    /**
     * The context is ignored. With no logout callback set this does nothing, and onSuccess always
     * receives null.
     */
    public void logout(Context context) {
        if (sLogoutCallback != null) {
            sLogoutCallback.onSuccess(null);
        }
    }
}
