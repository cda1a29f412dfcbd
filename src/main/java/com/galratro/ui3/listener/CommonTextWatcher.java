/*
 * TextWatcher that reacts only after an edit completes, recolouring the underline view given at
 * construction. The other two callbacks are empty.
 */
package com.galratro.ui3.listener;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.galratro.ui3.util.ViewStateUtil;

/**
 * Colours a field's underline with the theme colour while the field has text, grey while it is empty.
 */
public class CommonTextWatcher implements TextWatcher {

    private final View mUnderline;

    public CommonTextWatcher(View underline) {
        mUnderline = underline;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after every change, including a programmatic setText or clearing the field. The
        // theme colour is parsed from ViewStateUtil on each call.
        mUnderline.setBackgroundColor(Color.parseColor(s.length() != 0 ? ViewStateUtil.themeColorGreen : "#DDDDDD"));
    }
}
