package com.zalrivan.terasistemtupsumobil;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part, not the app's: a phone gives a text toast (targetSdkVersion 29) a view holding a
 * TextView android.R.id.message with its text; Robolectric's Toast gives none. Registered in
 * robolectric.properties.
 */
@Implements(Toast.class)
public class ShadowTextToast extends ShadowToast {
    private TextView message;

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        ShadowTextToast shadow = Shadow.extract(toast);
        shadow.message = new TextView(context);
        shadow.message.setId(android.R.id.message);
        shadow.message.setText(text);
        return toast;
    }

    @Override
    @Implementation
    protected View getView() {
        View view = super.getView();
        return view != null ? view : message;
    }
}
