/*
 * Shows a screen with three buttons that each hand off to the hosting MainActivity: one starts a
 * barcode scan, one opens a new splash, and one opens the third welcome page. A scan returns
 * through onActivityResult, which parses the result with the ZXing IntentIntegrator and passes the
 * scanned contents to MainActivity.openSplashLink. On success it navigates home; otherwise it
 * shows an error dialog. Result handling runs only while the activity's scanner lock is free, and
 * the lock is released in a finally block. The fragment also replaces the options menu with its
 * own.
 */
package com.melvelia.splash;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.lang.ref.WeakReference;

public class AddSplashFragment extends Fragment {
    public AddSplashFragment() {
        // Required empty public constructor
    }

    /**
     * The factory takes no arguments, so every instance starts out the same, and the framework can
     * recreate it through the empty constructor.
     */
    public static AddSplashFragment newInstance() {
        AddSplashFragment fragment = new AddSplashFragment();
        return fragment;
    }

    /**
     * Passing this fragment lets MainActivity start the scan so that the result comes back to this
     * fragment's onActivityResult. The cast requires the host activity to be a MainActivity.
     */
    private void launchScan() {
        ((MainActivity) getActivity()).beginScanFor(AddSplashFragment.this);
    }

    private void launchSplashOMatic() {
        ((MainActivity) getActivity()).showNewSplash();
    }

    /**
     * The true argument is passed unchanged to showWelcomePage3, which decides what it means.
     */
    private void launchSpeedReading() {
        ((MainActivity) getActivity()).showWelcomePage3(true);
    }

    /**
     * A result is handled only when a non-null result with non-null contents comes back; otherwise
     * nothing is shown.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The weak reference is checked again before each use below, so a fragment whose activity
        // is gone exits early instead of dereferencing null.
        WeakReference<MainActivity> mainActivity = new WeakReference<MainActivity>((MainActivity) getActivity());
        if (mainActivity.get() == null) {
            return;
        }

        // If the lock from getScannerLock() is already held, the result is dropped rather than
        // waiting for it.
        if (!mainActivity.get().getScannerLock().tryLock()) {
            return;
        }

        // The finally releases the lock on every path out of the try, including exceptions from
        // parsing or showing the dialog, so later results are not blocked. The unlock happens only
        // if the activity is still reachable.
        try {
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (scanResult != null) {
                if (scanResult.getContents() != null) {
                    String payload = scanResult.getContents();
                    // If openSplashLink returns false for the payload, the error dialog is shown;
                    // if it returns true, the user is taken back to the home screen.
                    if (mainActivity.get() != null && mainActivity.get().openSplashLink(payload)) {
                        if (mainActivity.get() != null) {
                            mainActivity.get().navigateBackToHome();
                        }
                    } else {
                        if (mainActivity.get() != null) {
                            new AlertDialog.Builder(mainActivity.get())
                                .setTitle(getString(R.string.STATIC_SPLASH_SCAN_ERROR_TITLE))
                                .setMessage(getString(R.string.STATIC_SPLASH_SCAN_ERROR_MESSAGE))
                                .setPositiveButton(getString(android.R.string.ok), null).create().show();
                        }
                    }
                }
            }
        } finally {
            if (mainActivity.get() != null) {
                mainActivity.get().getScannerLock().unlock();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu below is not invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // Clearing first removes items added earlier by the activity or other fragments, so only
        // the add_splash menu remains.
        menu.clear();
        menuInflater.inflate(R.menu.add_splash, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_add_splash, container, false);

        Button scanButton = (Button) rootView.findViewById(R.id.action_scan_splash);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchScan();
            }
        });

        Button splashOMaticButton = (Button) rootView.findViewById(R.id.action_splash_o_matic);
        splashOMaticButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchSplashOMatic();
            }
        });

        Button speedReadingButton = (Button) rootView.findViewById(R.id.action_speed_reading);
        speedReadingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchSpeedReading();
            }
        });

        return rootView;
    }
}
