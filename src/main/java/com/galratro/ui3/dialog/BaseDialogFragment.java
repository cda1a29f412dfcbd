/*
 * Shared base for the SDK's dialog fragments, holding the host Activity and the inflated root for
 * subclasses.
 */
package com.galratro.ui3.dialog;

import android.app.DialogFragment;
import android.content.Context;
import android.view.View;

/**
 * Base of the SDK's dialogs: mContext is the Activity the dialog is attached to, rootView the
 * view that the dialog inflates.
 */
public class BaseDialogFragment extends DialogFragment {

    protected Context mContext;
    protected View rootView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Uses getActivity instead of the passed context. Once attached, that is always the host
        // Activity.
        mContext = getActivity();
    }
}
