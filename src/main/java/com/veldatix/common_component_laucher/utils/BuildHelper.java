package com.veldatix.common_component_laucher.utils;

import android.content.Context;

import java.lang.reflect.Field;

/**
 * Reads a field of the app's BuildConfig (the one in the application's package, which the
 * launcher screens in this library package don't share).
 */
public class BuildHelper {

    public static Object getBuildConfigValue(Context ctx, String key) {
        try {
            // Looks for BuildConfig under the app's package name. If that class is elsewhere, the
            // lookup fails.
            Class<?> clazz = Class.forName(ctx.getPackageName() + ".BuildConfig");
            Field field = clazz.getField(key);
            return field.get(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
