/*
 * Shows a second reboot layout as a dialog without wiring any listeners. Dismissal clears the same
 * RebootDialogOpened flag that RebootDialog uses, so the activity tracks both dialogs through that
 * one field.
 */
package com.fentarel.updater;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class RebootST16SDialog extends DialogFragment implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NORMAL, R.style.CustomDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reboot_st16s_dialog, container, false);

        return view;
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Detached when closed by its activity being torn down (e.g. on rotation).
        if (getActivity() != null)
            ((UpdateActivity)getActivity()).RebootDialogOpened = false;

        // Called after the flag is cleared, and also when detached.
        super.onDismiss(dialog);
    }
}
