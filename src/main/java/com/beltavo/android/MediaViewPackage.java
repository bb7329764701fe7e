/*
 * Registers the module's views with React Native and no bridge modules: one manager makes
 * ImageView instances and the other, found under "VideoView", makes the SurfaceActivity video
 * view.
 */
package com.beltavo.android;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Hands React Native the module's views, "ImageView" and "VideoView"; an app lists it in
 * getPackages().
 */
public class MediaViewPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // This is a fresh, empty list because the package exposes views only, with nothing
        // JavaScript calls directly.
        return new ArrayList<NativeModule>();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Callers find these by getName(), so their order here does not matter.
        return Arrays.<ViewManager>asList(new ImageViewManager(), new SurfaceViewManager());
    }
}
