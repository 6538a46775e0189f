package com.zenlalio.sgame.gp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Unity's side in tests: calls MainActivity's methods by name and reads what GameRoot received. */
final class UnityCalls {
    private UnityCalls() {}

    /** Calls the method of that name and argument count, as Unity does, then runs the main looper. */
    static Object call(MainActivity activity, String name, Object... args) throws Exception {
        for (Method m : MainActivity.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(activity, args);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof Exception) {
                        throw (Exception) e.getCause();
                    }
                    throw (Error) e.getCause();
                } finally {
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The arguments that GameRoot's method received, in order. */
    static List<String> received(String method) {
        List<String> args = new ArrayList<>();
        String prefix = "GameRoot." + method + "(";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith(prefix)) {
                args.add(item.msg.substring(prefix.length(), item.msg.length() - 1));
            }
        }
        return args;
    }

    /** The n-th argument GameRoot's method received, waiting (bounded) for flows on background executors. */
    static String await(String method, int n) throws InterruptedException {
        for (int i = 0; i < 500 && received(method).size() < n; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return received(method).get(n - 1);
    }
}
