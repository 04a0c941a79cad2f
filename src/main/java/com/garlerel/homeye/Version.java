/*
 * Exposes the platform API level as SDK. It is read once at class load from Build.VERSION.SDK_INT
 * by reflection, falling back to parsing the older SDK string when that field is absent.
 */
package com.garlerel.homeye;

import android.os.Build;

import java.lang.reflect.Field;

public class Version {
    public static final int SDK = get();

    private static int get() {
        Class<Build.VERSION> c = Build.VERSION.class;
        int SDK = 0;
        try {
            Field f = c.getField("SDK_INT");
            SDK = f.getInt(null);  
        } catch (NoSuchFieldException e) {
            SDK = Integer.valueOf(Build.VERSION.SDK);       
        } catch (Exception e) {  
            throw new RuntimeException(e);  
        }
        return SDK;
    }
}
