/*
 * Lists saved and nearby Wi-Fi networks whose names start with one of a fixed set of prefixes,
 * lets the user pick one as the drone network, and stores that choice on the hosting
 * UpdateActivity. onCreateView registers a scan-results receiver on the application context and
 * starts a scan. Each scan broadcast rebuilds mSSIDList, and UpdateWiFiList then redraws the rows
 * from it. Names that are saved but not in range get " (INACTIVE)", and names that are in range
 * but not saved get the unpaired suffix. Tapping an unpaired row opens an alert that points to
 * system Wi-Fi settings. onDismiss unregisters the receiver and runs the follow-up actions
 * requested through the two boolean arguments.
 */
package com.fentarel.updater;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class DroneSelectorDialog extends DialogFragment implements View.OnClickListener {
    WifiManager mWifiManager;
    /**
     * These are display strings that may carry a suffix, in the order the rows are drawn.
     */
    List<String> mSSIDList = new Vector<String>();
    final String unpaired_string = " (UNPAIRED VEHICLE)";
    /**
     * Holds saved network names with their quotes removed. It is refilled on every scan and used
     * to decide which scanned names count as paired.
     */
    List<String> mKnownSSIDList = new Vector<String>();
    private Button mRefreshButton;
    private View mRootView;
    private LayoutInflater mInflater;
    /**
     * Both flags come from the fragment arguments and are only read in onDismiss.
     */
    private boolean mEstablishConnection;
    private boolean mOpenSettings;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.WifiSelectorDialog);
        // getArguments() must be non-null here, and a missing key reads as false.
        mEstablishConnection = this.getArguments().getBoolean("establish_connection");
        mOpenSettings = this.getArguments().getBoolean("open_settings_dialog");
    }



    /**
     * Rebuilds every row from mSSIDList. It uses mRootView and mInflater, so it can only run after
     * onCreateView has set them.
     */
    private void UpdateWiFiList() {

        ScrollView sv = (ScrollView) mRootView.findViewById(R.id.ssid_scrollview);
        // With more than five rows the scrollbar stays visible, so the user can see the list is
        // longer than the view.
        if (mSSIDList.size()>5) {
            sv.setScrollbarFadingEnabled(false);
        } else {
            sv.setScrollbarFadingEnabled(true);
        }

        LinearLayout ll = (LinearLayout) mRootView.findViewById(R.id.drone_ssid_list_layout);

        // The old rows are cleared first because this runs after every scan, and each call adds
        // one row per entry.
        if (ll.getChildCount()>0) {
            ll.removeAllViews();
        }

        // Keeps every row built in this pass so that a tap can clear the highlight on all the
        // others.
        final List<View> items = new Vector<View>();

        for (int i=0; i<mSSIDList.size(); i++) {
            Log.d("D", "Adding WIFI: "+mSSIDList.get(i));
            final View item = mInflater.inflate(R.layout.wifi_list_item, null, true);
            final String ssid_name = mSSIDList.get(i);
            ((TextView) item.findViewById(R.id.ssid_name)).setText(mSSIDList.get(i));
            item.setMinimumHeight(40);
            items.add(item);

            ((TextView) item.findViewById(R.id.ssid_name)).setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            item.findViewById(R.id.done_icon).setVisibility(View.INVISIBLE);

            // A substring match lets a stored bare name still highlight a row that carries a
            // suffix. The empty check stops a blank stored name from matching every row, since any
            // string contains "".
            if (ssid_name.contains(((UpdateActivity)getActivity()).DroneSSID) && !((UpdateActivity)getActivity()).DroneSSID.equals("")) {
                ((TextView) item.findViewById(R.id.ssid_name)).setTextColor(ContextCompat.getColor(getContext(), R.color.fentarel_orange));
                item.findViewById(R.id.done_icon).setVisibility(View.VISIBLE);
            }

            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Unpaired rows cannot be chosen; a tap on one only explains why and offers
                    // the system settings.
                    if (ssid_name.contains(unpaired_string)) {

                        final Dialog dialog = new Dialog(getContext(), R.style.CustomAlertDialog);
                        View v = LayoutInflater.from(getContext()).inflate(R.layout.alert_dialog, null);

                        v.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });

                        v.findViewById(R.id.config).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // Dismissing this fragment also runs onDismiss, so any requested
                                // follow-up actions happen before the settings screen opens.
                                // WifiSettingsOpened records on the activity that the user was
                                // sent there.
                                DroneSelectorDialog.this.dismiss();
                                dialog.dismiss();
                                ((UpdateActivity) getActivity()).WifiSettingsOpened = true;

                                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                            }
                        });

                        // Both suffixes are stripped so the message shows the bare network name.
                        String failMessage = "The vehicle "+ssid_name.replace(" (INACTIVE)", "").replace(unpaired_string, "")+" has not been paired to this ST16 yet. Please initiate a connection in DataPilot or Android WiFi settings and try again.";
                        ((TextView) v.findViewById(R.id.message)).setText(failMessage);
                        dialog.setContentView(v);
                        dialog.show();

                        ((Button) v.findViewById(R.id.cancel)).setText("Ok");
                        v.findViewById(R.id.cancel).setVisibility(View.VISIBLE);
                        v.findViewById(R.id.retry).setVisibility(View.GONE);
                        ((Button) v.findViewById(R.id.config)).setText("Settings");
                        v.findViewById(R.id.config).setVisibility(View.VISIBLE);

                    } else {

                        // Resetting all rows first keeps exactly one row highlighted after a tap.
                        for (View i : items) {
                            ((TextView) i.findViewById(R.id.ssid_name)).setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                            i.findViewById(R.id.done_icon).setVisibility(View.INVISIBLE);
                        }
                        ((TextView) item.findViewById(R.id.ssid_name)).setTextColor(ContextCompat.getColor(getContext(), R.color.fentarel_orange));
                        // The stored name has both suffixes removed before saveDroneSSIDSetting
                        // persists it. For example, "E30Z_7 (INACTIVE)" is saved as "E30Z_7".
                        item.findViewById(R.id.done_icon).setVisibility(View.VISIBLE);
                        ((UpdateActivity) getActivity()).DroneSSID = ssid_name.replace(" (INACTIVE)", "").replace(unpaired_string, "");
                        ((UpdateActivity) getActivity()).saveDroneSSIDSetting();
                    }

                }
            });

            ll.addView(item);
        }
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.drone_selector_dialog, container, false);

        mRefreshButton = (Button) v.findViewById(R.id.refresh_button);

        mRootView = v;
        mInflater = inflater;


        // The application context is used for the service and the receiver so they are not tied to
        // the fragment's activity instance.
        mWifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The receiver is unregistered first so a repeat call does not register it twice. The
        // exception thrown when it was not registered is ignored.
        try {getActivity().getApplicationContext().unregisterReceiver(mWifiScanReceiver);} catch (Exception e){}
        getActivity().getApplicationContext().registerReceiver(mWifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));


        v.findViewById(R.id.close_register_frame_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        mRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {getActivity().getApplicationContext().unregisterReceiver(mWifiScanReceiver);} catch (Exception e){}
                getActivity().getApplicationContext().registerReceiver(mWifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                mRefreshButton.setText("Scanning...");
                mWifiManager.startScan();

            }
        });
        // The first scan starts as soon as the view exists, and the receiver changes the label
        // back to "Refresh" when results arrive.
        mRefreshButton.setText("Scanning...");
        mWifiManager.startScan();
        return v;
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Stops scan updates once the dialog is gone. The follow-up actions requested through the
        // arguments run after that, unless the dialog was closed by its activity being torn down
        // (e.g. on rotation), which leaves it detached.
        try {((Dialog) dialogInterface).getContext().getApplicationContext().unregisterReceiver(mWifiScanReceiver);} catch (Exception e){}

        if (getActivity() == null) {
            super.onDismiss(dialogInterface);
            return;
        }

        ((UpdateActivity)getActivity()).SSIDDialogOpened = false;
        // The activity's open flag is cleared before the requested actions run. The connection
        // attempt comes before the settings dialog when both flags are set.
        if (mEstablishConnection) {
            ((UpdateActivity)getActivity()).connectWifiToDrone();
        }

        if (mOpenSettings) {
            ((UpdateActivity) getActivity()).showSettingsDialog();
        }

        super.onDismiss(dialogInterface);
    }

    /**
     * Runs for each scan-results broadcast while it is registered, and replaces both lists rather
     * than merging into them.
     */
    private final BroadcastReceiver mWifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {

                List<ScanResult> results = mWifiManager.getScanResults();
                mSSIDList.clear();
                mKnownSSIDList.clear();

                List<WifiConfiguration> knownNetworks = mWifiManager.getConfiguredNetworks();

                for (final WifiConfiguration config : knownNetworks) {

                    // Saved configurations keep their name in quotes, so "\"E50_A\"" becomes E50_A
                    // before the prefix check.
                    String found_ssid = config.SSID.replace("\"", "");

                    if (found_ssid.startsWith("E90_") || found_ssid.startsWith("E50_") || found_ssid.startsWith("CGOET2_") || found_ssid.startsWith("E10T_") || found_ssid.startsWith("E10Tv_") || found_ssid.startsWith("E30Z_")) {
                        mKnownSSIDList.add(found_ssid);
                    }

                }


                for (final ScanResult result : results) {
                    Log.d("D", "WIFI FOUND: "+result.SSID);
                    // One network can appear several times in a scan, so both the bare and the
                    // suffixed forms are checked to add it once. For example, E50_A seen twice and
                    // saved gives one "E50_A", while an unsaved E10T_B gives "E10T_B (UNPAIRED
                    // VEHICLE)".
                    if (!mSSIDList.contains(result.SSID) && !mSSIDList.contains(result.SSID+unpaired_string) && (result.SSID.startsWith("E90_") || result.SSID.startsWith("E50_") || result.SSID.startsWith("CGOET2_") || result.SSID.startsWith("E10T_") || result.SSID.startsWith("E10Tv_") || result.SSID.startsWith("E30Z_"))) {
                        if (mKnownSSIDList.contains(result.SSID)) {
                            mSSIDList.add(result.SSID);
                        } else {
                            mSSIDList.add(result.SSID+unpaired_string);
                        }
                    }
                }

                // Only the in-range entries are sorted. Inactive entries are appended afterwards
                // in saved-list order, so they always come last.
                Collections.sort(mSSIDList);

                for (final String knownSSID : mKnownSSIDList) {
                    // A saved name that is absent from the bare in-range entries is shown as
                    // inactive.
                    if (!mSSIDList.contains(knownSSID)) {
                        if (knownSSID.startsWith("E90_") || knownSSID.startsWith("E50_") || knownSSID.startsWith("CGOET2_") || knownSSID.startsWith("E10T_") || knownSSID.startsWith("E10Tv_") || knownSSID.startsWith("E30Z_")) {
                            mSSIDList.add(knownSSID+" (INACTIVE)");
                        }
                    }
                }


                // The rows are redrawn only after both lists have been rebuilt, so the highlight
                // and the tap handling see the complete list.
                UpdateWiFiList();

                mRefreshButton.setText("Refresh");

            }
        }
    };






}
