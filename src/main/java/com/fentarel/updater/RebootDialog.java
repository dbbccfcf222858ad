/*
 * Shows a reboot notice as a dialog with a close button. When dismissed while still attached, it
 * clears the activity's RebootDialogOpened flag so the activity can show it again.
 */
package com.fentarel.updater;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class RebootDialog extends DialogFragment implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The style must be set in onCreate, before the dialog is built.
        setStyle(STYLE_NORMAL, R.style.CustomDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reboot_dialog, container, false);

        View buttonLayout = view.findViewById(R.id.close_reboot_frame_button);
        // Tapping the close frame dismisses the dialog, which leads to onDismiss and clears the
        // flag.
        buttonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(); // close dialog
            }
        });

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

        super.onDismiss(dialog);
    }
}
