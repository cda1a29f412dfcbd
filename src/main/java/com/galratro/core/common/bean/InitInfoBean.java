/*
 * Loads the SDK settings once, on the first getInstance call, and returns them as strings by key.
 * If that load fails, the settings stay empty and every getter returns null.
 */
package com.galratro.core.common.bean;

import java.io.InputStream;
import java.util.Properties;

/**
 * The SDK's settings, read from union_sdk.properties on the classpath.
 */
public class InitInfoBean {

    private static InitInfoBean sInstance;

    private final Properties mSettings = new Properties();

    private InitInfoBean() {
        // getResourceAsStream gives null when the file is absent, and Properties.load then throws.
        // The catch keeps an instance with no settings, so callers later get null URLs rather than
        // an exception.
        try (InputStream in = InitInfoBean.class.getResourceAsStream("/union_sdk.properties")) {
            mSettings.load(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so that two threads calling at once cannot each build and load their own
     * instance.
     */
    public static synchronized InitInfoBean getInstance() {
        if (sInstance == null) {
            sInstance = new InitInfoBean();
        }
        return sInstance;
    }

    public String getServer_url() {
        return mSettings.getProperty("server_url");
    }

    public String getH5kf_url() {
        return mSettings.getProperty("h5kf_url");
    }
}
