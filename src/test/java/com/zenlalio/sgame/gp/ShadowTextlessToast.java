package com.zenlalio.sgame.gp;

import android.content.Context;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

// Android accepts Toast.makeText with null text (MainActivity.onCreate makes one); Robolectric's
// ShadowToast calls text.toString() and throws. This shadow lets null through as empty text.
@Implements(Toast.class)
public class ShadowTextlessToast extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        return ShadowToast.makeText(context, text == null ? "" : text, duration);
    }
}
