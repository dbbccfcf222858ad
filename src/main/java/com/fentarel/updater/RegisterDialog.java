/*
 * Loads the registration web page in a dialog, retrying while the internet connection comes up.
 * onCreateView asks the activity to connect Wi-Fi to the internet, then a timer loads the page on
 * each tick while no load is running. onPageFinished clears the loading flag and stops the timer
 * once the form's title appears. Each load error shows a placeholder page and requests a
 * reconnection; after enough errors the timer stops and an alert offers Cancel, Retry or network
 * selection. JavaScript alerts from the page appear in the app's own alert dialog, and dismissal
 * stops the timer and returns control to the activity.
 */
package com.fentarel.updater;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

public class RegisterDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Load errors counted since creation or since the last failure alert; it is not reset by a
     * successful load.
     */
    int trials = 0;

    /**
     * Set from a tick's load until a page finishes, so later ticks don't abort a slow load.
     */
    boolean loading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NORMAL, R.style.RegisterDialog);
    }

    /**
     * Created in onCreateView; onDismiss cancels it without a null check, relying on the view
     * having been created.
     */
    CountDownTimer timer = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.register_dialog, container, false);

        view.findViewById(R.id.close_register_frame_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss(); // close dialog
            }
        });

        ((UpdateActivity)getActivity()).connectWifiToInternet();

        // The connection request above is made before the timer's first load, and each later load
        // error repeats it.
        final WebView register_webview = (WebView) view.findViewById(R.id.register_webview);
        // Loads the page on each tick with no load running, about once a second for up to 50
        // seconds (50000 / 1000).
        // onPageFinished cancels it once the form title is seen, and closing the dialog does too.
        timer = new CountDownTimer(50000, 1000) {
            @Override
            public void onTick(long l) {
                if (!loading) {
                    loading = true;
                    register_webview.loadUrl("https://tinyurl.com/h520reg");
                }
            }

            // After the 50 seconds run out, no more loads start unless Retry restarts the timer.
            @Override
            public void onFinish() {
            }
        }.start();

        register_webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

                final Dialog dialog = new Dialog(getContext(), R.style.CustomAlertDialog);
                final LayoutInflater inflater = LayoutInflater.from(getContext());
                View alert_dialog = inflater.inflate(R.layout.alert_dialog, null);
                alert_dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                ((TextView)alert_dialog.findViewById(R.id.message)).setText(message);
                dialog.setContentView(alert_dialog);
                dialog.show();

                ((Button)alert_dialog.findViewById(R.id.cancel)).setText("Ok");
                alert_dialog.findViewById(R.id.cancel).setVisibility(View.VISIBLE);
                alert_dialog.findViewById(R.id.retry).setVisibility(View.GONE);
                alert_dialog.findViewById(R.id.config).setVisibility(View.GONE);

                // Returning true tells the WebView the alert is handled, so it shows no default
                // dialog; cancelling the result lets the script continue without waiting for the
                // user's tap.
                result.cancel();
                return true;
            }
        });

        register_webview.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("Register", "Page Finished: " + url);
                // Cleared so the next tick can start a new load.
                loading = false;

                // Stop reloading once the registration form is shown
                if (url != null && view.getTitle() != null && view.getTitle().equals("Fentarel Product Registration")) {
                    timer.cancel();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d("Register", "Error: " + failingUrl);
                // The alert appears on the twelfth error: errors one to eleven raise trials to 11
                // in the else branch, and the next one passes the check.
                if (trials > 10) {

                    timer.cancel();
                    final Dialog dialog = new Dialog(getContext(), R.style.CustomAlertDialog);
                    // The user has to choose one of the buttons.
                    dialog.setCanceledOnTouchOutside(false);
                    final LayoutInflater inflater = LayoutInflater.from(getContext());
                    View alert_dialog = inflater.inflate(R.layout.alert_dialog, null);
                    alert_dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // Also dismisses this fragment, so onDismiss runs the activity
                            // follow-ups.
                            dismiss();
                        }
                    });
                    alert_dialog.findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            ((UpdateActivity)getActivity()).connectWifiToInternet();
                            // Restarts the 50-second run; with trials reset, eleven more errors
                            // pass before the alert returns.
                            timer.start();
                        }
                    });
                    alert_dialog.findViewById(R.id.config).setOnClickListener(new View.OnClickListener() {
                        // Opens the network selector while this alert stays open beneath it.
                        @Override
                        public void onClick(View v) {
                            ((UpdateActivity)getActivity()).showInternetSSIDSelectorDialog(true, false);
                        }
                    });

                    // Replaces the browser's error page with the loading placeholder.
                    register_webview.loadDataWithBaseURL(null, "<html><br><br><center><h3>Loading Registration Form... </h3></center></html>", "text/html", "utf-8", null);
                    ((TextView)alert_dialog.findViewById(R.id.message)).setText("Can't connect to registration server.");
                    ((Button)alert_dialog.findViewById(R.id.cancel)).setText("Cancel");
                    alert_dialog.findViewById(R.id.cancel).setVisibility(View.VISIBLE);
                    ((Button)alert_dialog.findViewById(R.id.retry)).setText("Retry");
                    alert_dialog.findViewById(R.id.retry).setVisibility(View.VISIBLE);
                    ((Button)alert_dialog.findViewById(R.id.config)).setText("Config");
                    alert_dialog.findViewById(R.id.config).setVisibility(View.VISIBLE);
                    dialog.setContentView(alert_dialog);
                    dialog.show();

                    // Resetting the count lets a retry tolerate the full number of errors again.
                    trials = 0;
                } else {
                    trials++;
                    // Shows the placeholder and requests a reconnection; the next tick reloads the
                    // page.
                    register_webview.loadDataWithBaseURL(null, "<html><br><br><center><h3>Loading Registration Form... </h3></center></html>", "text/html", "utf-8", null);
                    // Any exception from the reconnect request is swallowed, for example when the
                    // fragment is detached and getActivity() returns null.
                    try {
                        ((UpdateActivity) getActivity()).connectWifiToInternet();
                    } catch (Exception ex) {
                    }
                }
            }
        });

        // The timer's first tick is posted to the main thread, so these settings are in place
        // before the first load runs.
        register_webview.getSettings().setJavaScriptEnabled(true);
        register_webview.getSettings().setDomStorageEnabled(true);


        return view;
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    /**
     * Closing stops the reloads, refreshes the main screen and asks about registration again. A
     * dialog closed by its activity being torn down (e.g. on rotation) arrives here detached and
     * only stops the reloads.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Cancelled before the detached check, so the loads stop in both cases.
        timer.cancel();
        if (getActivity() == null) {
            super.onDismiss(dialog);
            return;
        }

        ((UpdateActivity)getActivity()).RegisterDialogOpened = false;
        ((UpdateActivity)getActivity()).updateGUI_Startup();
        ((UpdateActivity)getActivity()).askForRegistration(true);

        super.onDismiss(dialog);
    }
}
