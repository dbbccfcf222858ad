/*
 * Shows a settings panel with the drone and internet network names held by the hosting
 * UpdateActivity, and passes each button press back to that activity. The drone, internet and
 * register buttons each call the matching method on the activity and then dismiss this dialog,
 * while the close button only dismisses it. Every read and callback casts getActivity() to
 * UpdateActivity, so the fragment must be attached to that activity class.
 */
package com.fentarel.updater;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class CustomDialog extends DialogFragment implements View.OnClickListener {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching to the container, because DialogFragment places
        // the returned view in its own dialog window.
        View v = inflater.inflate(R.layout.custom_dialog, container, false);
        TextView droneSSIDText = (TextView) v.findViewById(R.id.drone_ssid_text);
        // The name is copied once when the view is built, so a later change to DroneSSID is not
        // shown until the dialog is created again.
        droneSSIDText.setText(((UpdateActivity) getActivity()).DroneSSID);
        v.findViewById(R.id.set_drone_ssid_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((UpdateActivity) getActivity()).showDroneSSIDSelectorDialog(false, true);
                // Dismissing after the call closes this panel while the selector opened by the
                // activity stays on screen.
                dismiss();
            }
        });

        TextView internetSSIDText = (TextView) v.findViewById(R.id.internet_ssid_text);
        // Like the drone name, this is read only at creation time from the activity's field.
        internetSSIDText.setText(((UpdateActivity) getActivity()).InternetSSID);
        v.findViewById(R.id.set_internet_ssid_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((UpdateActivity) getActivity()).showInternetSSIDSelectorDialog(false, true);
                dismiss();
            }
        });

        v.findViewById(R.id.close_settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        v.findViewById(R.id.register_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((UpdateActivity) getActivity()).showRegisterDialog();
                dismiss();
            }
        });

        return v;
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }


}
