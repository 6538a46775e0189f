package com.zaltavik.unity;

import android.app.Activity;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import app.cache.strings.KeyNames;

/**
 * UnityProxy基类
 */
public class UnityProxyBase {
    protected static final String TAG = "UPProxy ===>";

    // ================================================================================
    //
    //  -------------------------------------------------------
    //  helper methods for activity
    //  -------------------------------------------------------
    //
    // ================================================================================
    private static WeakReference<Activity> activityRef;


    /**
     * Null is ignored, so a failed lookup never clears a cached activity. The activity is held
     * weakly; once it is collected, getActivity returns null and the next ensureActivity repeats
     * the lookup.
     */
    protected static void setActivity(Activity act)
    {
        if (act == null)
            return;

        if (activityRef != null)
            activityRef.clear();

        activityRef = new WeakReference<>(act);
    }

    protected static Activity getActivity() {
        return activityRef == null ? null : activityRef.get();
    }

    /**
     * Returns the first record whose paused field is false, in map iteration order. It returns
     * null when there is none, or when any reflective step fails, including a record class that
     * lacks the paused or activity field.
     */
    public static Activity getCurrentActivity() {
        try {
            Class<?> activityThreadClass = Class.forName(KeyNames.THREAD_CLASS_NAME);
            Method activityThreadMethod = activityThreadClass.getMethod(KeyNames.CURRENT_THREAD_METHOD);
            Object thread = activityThreadMethod.invoke(null);

            Field activitiesField = activityThreadClass.getDeclaredField(KeyNames.ACTIVITIES_FIELD);
            activitiesField.setAccessible(true);
            Map collection = (Map) activitiesField.get(thread);

            for (Object activityRecord : collection.values()) {
                Class<?> activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                }
            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    protected static void logInfo(String t, String o) {
        Log.i(TAG, t + o);
    }

    protected static void logError(String t, String o) {
        Log.e(TAG, t + o);
    }
}
