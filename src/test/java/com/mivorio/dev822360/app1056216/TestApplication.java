package com.mivorio.dev822360.app1056216;

import android.app.Application;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;

/**
 * The application of each test (robolectric.properties names it). Robolectric makes a new application for each test
 * but keeps static fields, so the support library's LocalBroadcastManager would keep the context and the receivers
 * of earlier tests: it is made anew here.
 */
public class TestApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
