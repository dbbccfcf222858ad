/*
 * Lists nearby Wi-Fi networks so the user can pick the one the activity uses for internet access,
 * and runs follow-up actions when closed. onCreateView registers a scan-results receiver on the
 * application context and starts a scan. Each results broadcast rebuilds mSSIDList from the
 * configured and scanned networks, sorts it, and UpdateWiFiList redraws one row per entry. Tapping
 * a row for a network with a saved configuration marks it and stores it in the activity's
 * InternetSSID; tapping one without a saved configuration offers to open the system Wi-Fi
 * settings. onDismiss unregisters the receiver and, according to the two argument flags read in
 * onCreate, asks the activity to reconnect or to open its settings dialog.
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
import android.provider.Settings;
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

public class InternetSelectorDialog extends DialogFragment implements View.OnClickListener {

    private LayoutInflater mInflater;
    private View mRootView;

    /**
     * Both flags are read from the arguments in onCreate and only act in onDismiss.
     */
    private boolean mOpenSettings;
    private boolean mEstablishConnection;
    WifiManager mWifiManager;
    /**
     * Appended to scanned SSIDs that have no saved configuration; it is stripped again, together
     * with " (INACTIVE)", before any comparison or save.
     */
    final String unpaired_string = " (UNPAIRED HOTSPOT)";
    /**
     * Display names, some carrying the unpaired suffix, sorted and replaced on every results
     * broadcast.
     */
    List<String> mSSIDList = new Vector<>();
    /**
     * Saved network names with quotes removed, minus those with the excluded prefixes; only used
     * to decide which scanned names get the suffix.
     */
    List<String> mKnownSSIDList = new Vector<>();
    private Button mRefreshButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NORMAL, R.style.WifiSelectorDialog);

        // Needs arguments to be set; a missing key reads as false, so that follow-up is skipped.
        mEstablishConnection = getArguments().getBoolean("establish_connection");
        mOpenSettings = getArguments().getBoolean("open_settings_dialog");
    }

    /**
     * Clears and rebuilds the rows from mSSIDList; it uses mRootView and mInflater, so it must run
     * after onCreateView, which is why only the scan receiver calls it.
     */
    private void UpdateWiFiList() {
        ScrollView wifi_scroll = (ScrollView) mRootView.findViewById(R.id.ssid_scrollview);
        // With more than five entries the scrollbar stays visible instead of fading, hinting that
        // the list scrolls.
        if (mSSIDList.size() > 5) {
            // Add Scrollbar programatically
            wifi_scroll.setScrollbarFadingEnabled(false);
        } else {
            wifi_scroll.setScrollbarFadingEnabled(true);
        }

        LinearLayout dialogLayout = (LinearLayout) mRootView.findViewById(R.id.internet_ssid_list_layout);
        // Removing the old rows keeps repeated scans from stacking duplicate rows.
        if (dialogLayout.getChildCount() > 0) {
            dialogLayout.removeAllViews();
        }

        // Holds every row of this pass so a tap can reset all other rows to the unselected look.
        final List<View> items = new Vector<View>();

        for (int i = 0; i < mSSIDList.size(); i++) {
            Log.d("D", "Adding WIFI: " + mSSIDList.get(i));
            // Inflated without a parent; the row is attached later with addView at the end of the
            // loop.
            View button_layout = mInflater.inflate(R.layout.wifi_list_item, null, true);

            String ssid_name = mSSIDList.get(i);
            ((TextView)button_layout.findViewById(R.id.ssid_name)).setText(mSSIDList.get(i));
            button_layout.setMinimumHeight(40);

            items.add(button_layout);

            ((TextView)button_layout.findViewById(R.id.ssid_name)).setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            button_layout.findViewById(R.id.done_icon).setVisibility(View.INVISIBLE);

            // Highlights the row for the saved network. Example: "Home (UNPAIRED HOTSPOT)" strips
            // to "Home" and matches an InternetSSID of "Home"; an empty saved value highlights
            // nothing.
            if (ssid_name.replace(" (INACTIVE)", "").replace(unpaired_string, "").equals(((UpdateActivity)getActivity()).InternetSSID)
                    && !((UpdateActivity)getActivity()).InternetSSID.equals("")) {
                ((TextView)button_layout.findViewById(R.id.ssid_name)).setTextColor(ContextCompat.getColor(getContext(), R.color.fentarel_orange));
                button_layout.findViewById(R.id.done_icon).setVisibility(View.VISIBLE);
            }

            button_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row without a saved configuration only shows an alert and leaves the
                    // current selection unchanged.
                    if (ssid_name.contains(unpaired_string)) {

                        final Dialog dialog = new Dialog(getContext(), R.style.CustomAlertDialog);
                        final LayoutInflater inflater = LayoutInflater.from(getContext());
                        View alert_dialog = inflater.inflate(R.layout.alert_dialog, null);
                        alert_dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        alert_dialog.findViewById(R.id.config).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Closes this selector first, which runs its onDismiss follow-ups,
                                // then records in the activity that the system Wi-Fi settings were
                                // opened before starting them.
                                InternetSelectorDialog.this.dismiss();
                                dialog.dismiss();
                                ((UpdateActivity)getActivity()).WifiSettingsOpened = true;
                                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                            }
                        });

                        ((TextView)alert_dialog.findViewById(R.id.message)).setText("The WiFi hotspot "  + ssid_name.replace(" (INACTIVE)", "").replace(unpaired_string, "") + " has not been paired to this ST16 yet. Please initiate a connection in Android WiFi settings and try again.");
                        dialog.setContentView(alert_dialog);
                        dialog.show();

                        ((Button)alert_dialog.findViewById(R.id.cancel)).setText("Ok");
                        alert_dialog.findViewById(R.id.cancel).setVisibility(View.VISIBLE);
                        alert_dialog.findViewById(R.id.retry).setVisibility(View.GONE);
                        ((Button)alert_dialog.findViewById(R.id.config)).setText("Settings");
                        alert_dialog.findViewById(R.id.config).setVisibility(View.VISIBLE);
                        return;
                    }

                    // Keeps a single selection: every row is reset, then only the tapped row is
                    // highlighted.
                    for (View item : items) {
                        ((TextView)item.findViewById(R.id.ssid_name)).setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                        item.findViewById(R.id.done_icon).setVisibility(View.INVISIBLE);
                    }
                    ((TextView)button_layout.findViewById(R.id.ssid_name)).setTextColor(ContextCompat.getColor(getContext(), R.color.fentarel_orange));
                    button_layout.findViewById(R.id.done_icon).setVisibility(View.VISIBLE);

                    ((UpdateActivity)getActivity()).InternetSSID = ssid_name.replace(" (INACTIVE)", "").replace(unpaired_string, "");
                    ((UpdateActivity)getActivity()).saveInternetSSIDSetting();
                }
            });

            dialogLayout.addView(button_layout);
        }
    }

    /**
     * Fills the two lists from the latest scan and redraws the rows; it stays registered until
     * onDismiss.
     */
    private final BroadcastReceiver mWifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                List<ScanResult> results = mWifiManager.getScanResults();
                List<WifiConfiguration> config = mWifiManager.getConfiguredNetworks();

                // Both lists are cleared so each broadcast replaces, rather than extends, the
                // previous result.
                mSSIDList.clear();
                mKnownSSIDList.clear();

                // Collect known SSIDs, except drone hotspots
                for (WifiConfiguration c : config) {
                    // Saved configurations keep the name in double quotes while scan results do
                    // not, so the quotes are removed to make the two comparable.
                    String ssid = c.SSID.replace("\"", "");
                    if (ssid.startsWith("E90_") || ssid.startsWith("E50_") || ssid.startsWith("CGO3P_") || ssid.startsWith("CGOET2_")
                        || ssid.startsWith("E10T_") || ssid.startsWith("E10Tv_") || ssid.startsWith("E30Z_"))
                        continue;

                    Log.d("D", "WIFI FOUND (1): " + ssid);
                    mKnownSSIDList.add(ssid);
                }

                for (ScanResult result : results) {
                    // One network name can appear in several scan results, one per access point;
                    // checking both forms keeps it to a single entry.
                    if (mSSIDList.contains(result.SSID) || mSSIDList.contains(result.SSID + unpaired_string))
                        continue;

                    if (result.SSID.startsWith("E90_") || result.SSID.startsWith("E50_") || result.SSID.startsWith("CGO3P_") || result.SSID.startsWith("CGOET2_")
                            || result.SSID.startsWith("E10T_") || result.SSID.startsWith("E10Tv_") || result.SSID.startsWith("E30Z_"))
                        continue;

                    // Only for WiFis we already have passphrase set
                    if (!result.SSID.equals("") && mKnownSSIDList.contains(result.SSID)) {
                        // Names with a saved configuration are listed plainly; all others get the
                        // unpaired suffix. Hidden networks report an empty name and are left out
                        // in both branches.
                        mSSIDList.add(result.SSID);
                        Log.d("D", "WIFI FOUND (2): " + result.SSID);
                    } else {
                        if (!result.SSID.equals("")) {
                            mSSIDList.add(result.SSID + unpaired_string);
                            Log.d("D", "WIFI FOUND (2): " + result.SSID + unpaired_string);
                        }
                    }
                }

                // Natural String order, so names are case-sensitive and uppercase letters sort
                // before lowercase.
                Collections.sort(mSSIDList);
                UpdateWiFiList();

                // Restores the label that a scan start set to "Scanning...".
                mRefreshButton.setText("Refresh");
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.internet_selector_dialog, container, false);

        mRefreshButton = (Button) view.findViewById(R.id.refresh_button);

        mRootView = view;
        mInflater = inflater;
        // Taken from the application context, which outlives this fragment.
        mWifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Unregistering first keeps the receiver registered once; unregisterReceiver throws when
        // it is not registered, which the empty catch absorbs.
        try{
            getActivity().getApplicationContext().unregisterReceiver(mWifiScanReceiver);
        } catch (Exception ex) {
        }
        // Registered on the application context, so it must be unregistered explicitly, as
        // onDismiss does.
        getActivity().getApplicationContext().registerReceiver(mWifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        view.findViewById(R.id.close_register_frame_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(); // close dialog
            }
        });

        mRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    getActivity().getApplicationContext().unregisterReceiver(mWifiScanReceiver);
                } catch (Exception ex) {
                }
                // Re-registered before each scan, in the same way as when the view was created.
                getActivity().getApplicationContext().registerReceiver(mWifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

                mRefreshButton.setText("Scanning...");
                // The label stays at "Scanning..." until a results broadcast reaches the receiver.
                mWifiManager.startScan();
            }
        });
        mRefreshButton.setText("Scanning...");
        mWifiManager.startScan();

        return view;
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    /**
     * Stops listening for scans, then runs the follow-ups requested through the arguments.
     * Clearing SSIDDialogOpened lets the activity open this dialog again. A dialog closed by its
     * activity being torn down (e.g. on rotation) arrives here detached and runs no follow-ups.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Goes through the dialog's context because getActivity() may already be null here; its
        // application context is the one the receiver was registered on.
        try{
            ((Dialog) dialog).getContext().getApplicationContext().unregisterReceiver(mWifiScanReceiver);
        } catch (Exception ex) {
        }

        if (getActivity() == null) {
            super.onDismiss(dialog);
            return;
        }

        ((UpdateActivity)getActivity()).SSIDDialogOpened = false;
        if (mEstablishConnection)
            ((UpdateActivity)getActivity()).connectWifiToInternet();

        if (mOpenSettings)
            ((UpdateActivity)getActivity()).showSettingsDialog();

        super.onDismiss(dialog);
    }
}
