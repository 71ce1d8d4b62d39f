/*
 * Adapter for text and focus listeners. Every callback except onTextChanged has an empty body, and
 * onTextChanged stays abstract, so one object can be registered as both listeners.
 */
package com.lornerel.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * Text and focus listener for input fields; users override onTextChanged and, when needed,
 * onFocusChange.
 */
public abstract class MyTextWatcher implements TextWatcher, View.OnFocusChangeListener {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    }
}
