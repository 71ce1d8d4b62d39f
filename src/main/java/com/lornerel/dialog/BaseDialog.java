/*
 * Dialog base whose one-argument constructor applies R.style.BaseDialog and whose two-argument one
 * lets a subclass choose its own theme.
 */
package com.lornerel.dialog;

import android.app.Dialog;
import android.content.Context;

import com.lornerel.R;

/**
 * Common base of the app's dialogs; subclasses set their own content view.
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context) {
        super(context, R.style.BaseDialog);
    }

    public BaseDialog(Context context, int theme) {
        super(context, theme);
    }
}
