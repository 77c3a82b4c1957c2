/*
 * Serves as the first onboarding page: a fixed splash preview, a start button and a hidden
 * container holding two cards that take turns being shown. The first card asks whether the user
 * already has a splash; the second offers a code scan or an external web page. isValid lets a
 * caller close the open container: it returns true after hiding it and false when nothing is
 * shown. Scan results arrive in onActivityResult under the activity's scanner lock and lead either
 * back home or to an error dialog. The view fields are set in initViews, called from onCreateView,
 * and every click handler and onPause relies on them being set.
 */
package com.melvelia.splash;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.melvelia.splash.model.Splash;

import java.lang.ref.WeakReference;

public class WelcomeFragment extends Fragment implements Validatable {
    private EditableSplashView splashView;
    private View alreadyGotContainer;
    private View haveSplashCard;
    private View importSplashCard;

    /**
     * Stores the container and card views in fields, because the show and hide methods toggle them
     * later.
     */
    private View initViews(View page) {
        splashView = (EditableSplashView) page.findViewById(R.id.welcome_splash);
        splashView.setSplashCalculator(new SplashCalculator(getActivity()));
        splashView.setShowSplashBackground(true);
        splashView.setShowSplashMandala(true);
        splashView.setCanvasPaddingFactor(0.15f);
        // Adds one default splash as the only content of the non-editable preview.
        splashView.addSplash(Splash.createDefault(getActivity(), -1));
        splashView.setEditable(false);
        // onResume applies the same morph count again after onPause has finished the morph.
        splashView.setAspectMorphCount(-1);
        splashView.invalidate();

        Button beginButton = (Button) page.findViewById(R.id.get_started_button);
        beginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap shows the question card inside the container.
                showHaveSplashChoice();
            }
        });

        alreadyGotContainer = page.findViewById(R.id.already_got_a_splash_card_scroll_container);
        haveSplashCard = page.findViewById(R.id.have_splash_card);
        bindHaveSplashButtons(page);
        importSplashCard = page.findViewById(R.id.import_splash_card);
        bindImportButtons(page);
        return page;
    }

    public static WelcomeFragment newInstance() {
        return new WelcomeFragment();
    }

    private void bindHaveSplashButtons(View page) {
        Button yes = (Button) page.findViewById(R.id.have_splash_question_yes);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showImportCard();
            }
        });

        // Declining goes straight to the third page, passing false.
        Button no = (Button) page.findViewById(R.id.have_splash_question_no);
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).showWelcomePage3(false);
            }
        });
    }

    private void bindImportButtons(View page) {
        // Passes this fragment as the scan target, so the result comes back to this fragment's
        // onActivityResult.
        Button importButton = (Button) page.findViewById(R.id.spark_onboarding_card_import);
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).beginScanFor(WelcomeFragment.this);
            }
        });

        Button readMoreButton = (Button) page.findViewById(R.id.spark_onboarding_card_read_more);
        readMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens an external web page in a browser through an ACTION_VIEW intent.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.vendor.example/products/spark/"));
                startActivity(browserIntent);
            }
        });
    }

    @Override
    public boolean isValid() {
        // The container is collapsed before returning true, so a second call returns false.
        if (isContainerVisible()) {
            hideAll();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Hides the import card first, so only the question is visible even when the user returns from
     * the import card.
     */
    protected void showHaveSplashChoice() {
        importSplashCard.setVisibility(View.GONE);
        haveSplashCard.setVisibility(View.VISIBLE);
        alreadyGotContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Public, so the import card can be shown directly without the question.
     */
    public void showImportCard() {
        haveSplashCard.setVisibility(View.GONE);
        importSplashCard.setVisibility(View.VISIBLE);
        alreadyGotContainer.setVisibility(View.VISIBLE);
    }

    protected boolean isContainerVisible() {
        return alreadyGotContainer.getVisibility() == View.VISIBLE;
    }

    protected void hideAll() {
        alreadyGotContainer.setVisibility(View.GONE);
        haveSplashCard.setVisibility(View.GONE);
        importSplashCard.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Every later step checks activity.get() for null again before using the activity.
        WeakReference<Activity> activity = new WeakReference<>((MainActivity) getActivity());
        if (null == activity.get()) {
            return;
        }
        // tryLock does not wait: if the lock is held elsewhere, this result is dropped. Returning
        // before the try block means the finally block only unlocks a lock this call actually
        // acquired.
        if (!((MainActivity) activity.get()).getScannerLock().tryLock()) {
            return;
        }

        try {
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            // Null contents means the scan was cancelled or the request was not a scan, and
            // nothing happens.
            if (null != scanResult && null != scanResult.getContents()) {
                String content = scanResult.getContents();

                // When openSplashLink accepts the content, the app goes back home; when it returns
                // false, an error dialog is shown instead.
                if (null == activity.get() || !((MainActivity) activity.get())
                        .openSplashLink(content)) {
                    if (null != activity.get()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity.get());
                        builder.setTitle(getString(R.string.STATIC_SPLASH_SCAN_ERROR_TITLE))
                                .setMessage(
                                        getString(R.string.STATIC_SPLASH_SCAN_ERROR_MESSAGE))
                                .setPositiveButton(getString(android.R.string.ok), null).create()
                                .show();
                    }
                } else {
                    if (null != activity.get()) {
                        ((MainActivity) activity.get()).navigateBackToHome();
                    }
                }
            }
        } finally {
            // Unlocking in finally releases the lock even if opening the link or showing the
            // dialog throws.
            if (null != activity.get()) {
                ((MainActivity) activity.get()).getScannerLock().unlock();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_welcome_page1, container, false);
        return initViews(rootView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Checked for null because onDestroy can run without onCreateView having built the view.
        if (splashView != null) {
            splashView.stopAspectMorph(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Not null-checked: this assumes the view was created before the fragment paused.
        splashView.finishAspectMorph();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setNavigationVisible(false);
        // Restarts the preview's morph every time the page returns, since onPause finished it.
        splashView.setAspectMorphCount(-1);
        splashView.invalidate();
    }
}
