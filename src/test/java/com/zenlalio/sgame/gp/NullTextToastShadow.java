// Robolectric shadow of android.widget.Toast: Android takes a null toast text (MainActivity.onCreate
// makes its toast with one), while Robolectric's own ShadowToast.makeText throws on it.
package com.zenlalio.sgame.gp;

import android.content.Context;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class NullTextToastShadow extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        return ShadowToast.makeText(context, text == null ? "" : text, duration);
    }
}
