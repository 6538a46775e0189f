/*
 * Builds a TextView showing the app's name and, when asked, adds it as an overlay window anchored
 * at the top-left corner. SetWindowManagerWindowService must run before ShowMenu or onDestroy,
 * because both use the window manager and params it sets.
 */
package com.android.support;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.zenlalio.sgame.gp.R;

// The floating menu that Launcher shows: a small view over other windows naming the app.
public class Menu {
    private final Context context;
    private final TextView rootView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams params;

    public Menu(Context context) {
        this.context = context;
        rootView = new TextView(context);
        rootView.setText(context.getString(R.string.app_name));
        rootView.setPadding(16, 8, 16, 8);
    }

    public void SetWindowManagerWindowService() {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // TYPE_APPLICATION_OVERLAY needs API 26 and the overlay permission, or addView fails;
        // FLAG_NOT_FOCUSABLE leaves key input to the windows beneath.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
    }

    public void ShowMenu() {
        windowManager.addView(rootView, params);
    }

    /**
     * Hides or shows the text while its window stays added.
     */
    public void setVisibility(int visibility) {
        rootView.setVisibility(visibility);
    }

    public void onDestroy() {
        // Only valid after ShowMenu; removing a view that was never added throws.
        windowManager.removeView(rootView);
    }
}
