/*
 * Setup is split across the lifecycle. onCreate parses the config and keeps the preferences,
 * plugin entries, start page and a CordovaInterfaceImpl whose onMessage is routed to this
 * fragment. onCreateView builds the web view through init on first use and loads the page each
 * time a view is made. Resume, pause and destroy reach the web view once it exists, and activity
 * results go to the interface. Messages named onReceivedError and exit end in an error dialog or
 * in closing the host activity.
 */
package org.apache.cordova;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A Cordova web view hosted by a Fragment: reads res/xml/config.xml, runs the plugins and loads the page given as the
 * "url" argument (else the config's start page).
 */
public class CordovaFragment extends Fragment {
    protected CordovaWebView appView;
    protected CordovaPreferences preferences;
    protected String launchUrl;
    protected ArrayList<PluginEntry> pluginEntries;
    protected CordovaInterfaceImpl cordovaInterface;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(getActivity());
        preferences = parser.getPreferences();
        // The host activity's intent extras are handed to the preferences after the config has
        // been parsed.
        preferences.setPreferencesBundle(getActivity().getIntent().getExtras());
        pluginEntries = parser.getPluginEntries();
        Bundle arguments = getArguments();
        // A url argument wins over the config's start page; with no arguments, or no url among
        // them, the config's page is used.
        launchUrl = arguments != null && arguments.getString("url") != null ? arguments.getString("url") : parser.getLaunchUrl();
        cordovaInterface = new CordovaInterfaceImpl(getActivity()) {
            @Override
            public Object onMessage(String id, Object data) {
                return CordovaFragment.this.onMessage(id, data);
            }
        };
    }

    /** Makes the web view and starts its plugins. */
    protected void init() {
        appView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(getActivity(), preferences));
        // Plugins are set up only when the new web view isn't initialized yet, but the plugin
        // manager is handed to the interface in either case.
        if (!appView.isInitialized()) {
            appView.init(cordovaInterface, pluginEntries, preferences);
        }
        cordovaInterface.onCordovaInit(appView.getPluginManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // appView outlives the fragment's view, so a recreated view reuses it and only loads the
        // page again.
        if (appView == null) {
            init();
        }
        appView.loadUrlIntoView(launchUrl, true);
        return appView.getView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (appView != null) {
            appView.handleResume(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (appView != null) {
            appView.handlePause(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (appView != null) {
            appView.handleDestroy();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        cordovaInterface.onActivityResult(requestCode, resultCode, intent);
    }

    public Object onMessage(String id, Object data) {
        if ("onReceivedError".equals(id)) {
            JSONObject error = (JSONObject) data;
            try {
                // The data must be a JSONObject with errorCode, description and url; a missing key
                // is printed and no dialog is shown.
                onReceivedError(error.getInt("errorCode"), error.getString("description"), error.getString("url"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if ("exit".equals(id)) {
            getActivity().finish();
        }
        // Always answers null, whatever the id.
        return null;
    }

    public void onReceivedError(int errorCode, String description, String failingUrl) {
        // exit is true, so pressing OK also closes the host activity.
        displayError("Error", description + " (" + failingUrl + ")", "OK", true);
    }

    /** Shows the message; the button closes the screen when exit is set. */
    public void displayError(String title, String message, String button, final boolean exit) {
        // The dialog is not cancelable, so it closes only through its button.
        new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(button, (dialog, which) -> {
                    dialog.dismiss();
                    if (exit) {
                        getActivity().finish();
                    }
                }).show();
    }
}
