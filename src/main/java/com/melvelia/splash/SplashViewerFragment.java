/*
 * Shows one or two splashes with a coloured header, learner names, an introduction chosen from
 * string resources by each splash's highest-scoring aspect, and overlay cards for comparing,
 * upgrading and contacting a practitioner. setSplashes is the central step: onCreateView calls it
 * after binding the header views, and changePersona calls it again after a persona switch, so
 * names, texts and the accent colour are always recomputed from the splashes field and the persona
 * field. Scroll events drive updateHeaderForScroll, which fades the toolbar across the header's
 * height. Network requests go through the activity's clients with Retrofit callbacks, and QR scan
 * results return through onActivityResult under the activity's scanner lock. The list, the
 * calculator, the animation flags and the pager position survive recreation through
 * onSaveInstanceState and onCreate.
 */
package com.melvelia.splash;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.melvelia.splash.api.model.FormsSplashStartConversation;
import com.melvelia.splash.api.model.SplashDetails;
import com.melvelia.splash.model.Lookup;
import com.melvelia.splash.model.Splash;
import com.melvelia.splash.model.SplashDataProvider;
import com.melvelia.splash.model.SplashUri;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Loader 0 delivers a cursor of saved splash IDs to the compare card's spinner through the
 * LoaderCallbacks methods. From Validatable, isValid closes any open card.
 */
public class SplashViewerFragment extends Fragment implements LoaderManager.LoaderCallbacks,
        Validatable {

    /**
     * Index 0 is the primary learner, and most code reads only that element; index 1, when
     * present, is the splash being compared. onCreate fills this from the arguments or from saved
     * state, and setSplashes keeps the old list when given null.
     */
    private ArrayList<Splash> splashes;

    /**
     * Set by every playIntroAnimation call, so onResume replays the intro once the fragment
     * returns; it is also carried across recreation.
     */
    private boolean animatePageRequested;
    /**
     * Guards playIntroAnimation against re-entry, because it calls changePersona, and a successful
     * persona change calls playIntroAnimation again.
     */
    private boolean currentlyAnimatingPage;
    /**
     * Selects the no_gallery menu variants and makes scans and spinner choices pass
     * viewPagerPosition to showViewPager instead of -1.
     */
    private boolean insideViewPager;
    private NotifyingScrollView splashScrollView;
    private TextView name2View;
    private View name2Stripe;
    private EditableSplashView splashView;
    private LinearLayout name2Container;
    private RelativeLayout headerImageBackground;
    private ImageView name2Icon;
    private ImageView name2Rainbow;
    /**
     * A resolved ARGB colour, not a resource ID, for the leading aspect. setSplashes sets it, and
     * each scroll update applies it to the status bar; it stays null until a splash has been shown
     * with splashView present.
     */
    private Integer accentColor;
    /**
     * Handed to splashView in setSplashes and to the navigator on a tap; set from outside or
     * restored from saved state.
     */
    private SplashCalculator splashCalculator;
    private TextView splashNameView;
    private TextView introductionView;
    private FloatingActionButton personaEuoButton;
    private FloatingActionButton personaEButton;
    private FloatingActionButton personaUButton;
    private FloatingActionButton personaOButton;
    private FloatingActionsMenu personaMenu;
    private TextView personaLabel;
    private TextView splashCaptionView;
    private TextView tapAspectTipView;
    private LinearLayout headerLayout;
    private View gradientView;
    /**
     * Toolbar bottom in pixels. The first scroll update fetches it lazily from the activity, and
     * onPause clears it so it is measured again after resume.
     */
    private Integer headerHeight;
    /**
     * Last menu seen, kept so refreshMenu can rebuild it outside the framework's own menu
     * callbacks.
     */
    protected Menu optionsMenu;
    /**
     * EUO is the default; setSplashes tries persona-suffixed intro strings only for the other
     * personas.
     */
    protected Lookup.Code persona = Lookup.Code.EUO;
    private View practitionerCard;
    private Button startConversationButton;
    private ContentLoadingProgressBar startConversationProgress;
    private SimpleCursorAdapter existingSplashAdapter;
    private EditText practitionerNameInput;
    private EditText practitionerEmailInput;
    private EditText practitionerMessageInput;
    private TextView startConversationSuccess;
    private Spinner existingSplashSpinner;
    private View compareCard1View;
    private View compareCard2View;
    private View lowFidelityCardView;
    /**
     * Parent of the three overlay cards; its visibility alone decides whether a card counts as
     * open.
     */
    private View cardScrollContainer;
    private Button lowFidelityHearMoreButton;
    private ContentLoadingProgressBar lowFidelityProgress;
    private TextView lowFidelitySuccess;
    private EditText lowFidelityEmailInput;
    private TextView practitionerIntro;
    /**
     * Set from outside. After a compare scan inside a pager, showViewPager receives this value
     * plus one.
     */
    private int viewPagerPosition;
    /**
     * Set just before a scan starts and read when the result arrives. False, set from compare card
     * 2, opens the pager. True, set from the low-fidelity card, saves the scanned splash dated
     * just before the current one.
     */
    private boolean creatingNewSplash;

    /**
     * The list goes into the arguments bundle as a Serializable and is not set on the field here;
     * onCreate reads it back when there is no saved state.
     */
    public static SplashViewerFragment newInstance(ArrayList<Splash> splashes) {
        SplashViewerFragment fragment = new SplashViewerFragment();
        Bundle args = new Bundle();
        args.putSerializable("splashes", splashes);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * A raw Retrofit callback for the fetchDetails request in playIntroAnimation. success casts
     * the body to SplashDetails, so it fits only that request. failure does nothing, leaving the
     * practitioner card with its defaults.
     */
    private class SplashDetailsCallback implements Callback {

        public SplashDetailsCallback() {

        }

        @Override
        public void success(Object o, Response response) {
            onDetailsReceived((SplashDetails) o, response);
        }

        @Override
        public void failure(RetrofitError error) {

        }

        /**
         * The response can arrive after the fragment is detached, so isAdded and getActivity are
         * checked before any view or resource is touched, and any exception while filling the card
         * is swallowed.
         */
        public void onDetailsReceived(SplashDetails details, Response response) {
            try {
                if (isAdded() && getActivity() != null) {
                    showPractitionerDetails(details);
                }
            } catch (Exception ex) {
                //ignore
            }
        }
    }

    /**
     * Relies on startConversationButton already being bound, which onCreateView does just before
     * this call. The message box gets a generic greeting that showPractitionerDetails replaces
     * once a practitioner name is known.
     */
    private void initPractitionerCard(View view) {
        startConversationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startConversation();
            }
        });

        // This is the same view as practitionerMessageInput, looked up again from the root view.
        EditText messageText = (EditText) view.findViewById(R.id.practitioner_card_message);

        String hi = getString(R.string.STATIC_HI_TEAM);


        String introduction = hi + ",\n" + getString(R.string.STATIC_HI_TEAM_MESSAGE);

        messageText.setText(introduction);
    }

    /**
     * Runs from a network callback, so text changes are posted to the UI thread. Without a
     * practitioner name nothing happens, image loading included. Avatar and logo are each fetched
     * on their own background thread into the left and right image slots. Whichever image arrives
     * hides the generic header image and shows the logo view.
     */
    private void showPractitionerDetails(final SplashDetails details) {
        if (details.getPractitionerName() != null && isAdded() && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // String.replace substitutes every occurrence of the {{PRACTITIONER_NAME}}
                    // placeholder, not just the first.
                    practitionerIntro.setText(getString(R.string.STATIC_LOW_FIDELITY_SPLASH_INTRO_2_PRACTITIONER).replace("{{PRACTITIONER_NAME}}", details.getPractitionerName()));

                    String hi = getString(R.string.STATIC_HI_PRACTITIONER);
                    hi = hi.replace("{{PRACTITIONER_NAME}}", details.getPractitionerName());

                    String introduction = hi + ",\n" + getString(R.string.STATIC_HI_PRACTITIONER_MESSAGE);

                    practitionerMessageInput.setText(introduction);
                }
            });
            // A null or empty avatar skips the fetch and leaves the left slot untouched.
            final String avatar = details.getAvatar();
            if (avatar != null && !avatar.equals("")) {
                new Thread(new Runnable() {
                    public void run() {
                        // The bitmap is fetched off the main thread; a null result changes nothing
                        // on the card.
                        final Bitmap bitmap = ((MainActivity) getActivity()).getApiClient().fetchBitmap("www.portal.example", avatar);
                        if (bitmap != null && practitionerCard != null) {
                            final ImageView headerImage = (ImageView) practitionerCard.findViewById(R.id.practitioner_card_header_image);
                            final View logoImage = practitionerCard.findViewById(R.id.practitioner_card_logo);
                            final ImageView imageView = (ImageView) practitionerCard.findViewById(R.id.practitioner_left_image);
                            // Posting through the image view runs these view changes on the UI
                            // thread.
                            imageView.post(new Runnable() {
                                public void run() {
                                    imageView.setImageBitmap(bitmap);
                                    imageView.setVisibility(View.VISIBLE);
                                    headerImage.setVisibility(View.GONE);
                                    logoImage.setVisibility(View.VISIBLE);
                                }
                            });
                        }

                    }
                }).start();
            }
            // A null or empty logo skips the fetch and leaves the right slot untouched.
            final String logo = details.getLogo();
            if (logo != null && !logo.equals("")) {
                new Thread(new Runnable() {
                    public void run() {
                        final Bitmap bitmap = ((MainActivity) getActivity()).getApiClient().fetchBitmap("www.portal.example", logo);
                        if (bitmap != null && practitionerCard != null) {
                            final ImageView headerImage = (ImageView) practitionerCard.findViewById(R.id.practitioner_card_header_image);
                            final View logoImage = practitionerCard.findViewById(R.id.practitioner_card_logo);
                            final ImageView imageView = (ImageView) practitionerCard.findViewById(R.id.practitioner_right_image);
                            imageView.post(new Runnable() {
                                public void run() {
                                    imageView.setImageBitmap(bitmap);
                                    imageView.setVisibility(View.VISIBLE);
                                    headerImage.setVisibility(View.GONE);
                                    logoImage.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Maps the scroll offset to toolbar opacity. At the top it is 0, it rises linearly until the
     * scroll reaches the header image height minus the toolbar bottom, and beyond that it is 255.
     * Example: a 600 px header with a 150 px toolbar bottom gives a 450 px range, so scrollY 225
     * gives alpha 0.5 and setToolbarAlpha(127). The tap tip fades out while the header is partly
     * scrolled and back in once the scroll passes it.
     */
    private void updateHeaderForScroll(int scrollY) {
        if (headerHeight == null) {
            headerHeight = ((MainActivity) getActivity()).getToolbarBottom();
        }
        if (accentColor != null) {
            ((MainActivity) getActivity()).setStatusBarColor(accentColor);
        }

        float alpha;
        // At the very top the toolbar is fully transparent, and the tip keeps whatever alpha it
        // had.
        if (scrollY == 0) {
            alpha = 0f;
            ((MainActivity) getActivity()).setToolbarAlpha((int) (255 * alpha));
        } else if (scrollY >= 0 && scrollY <= headerImageBackground.getHeight() - headerHeight) {
            // The divisor cannot be zero here. A zero range admits only scrollY 0, and the first
            // branch has already handled that.
            alpha = scrollY / ((float) (headerImageBackground.getHeight() - headerHeight));
            ((MainActivity) getActivity()).setToolbarAlpha((int) (alpha * 255));

            // The animation starts only when the tip is not already hidden, so a stream of scroll
            // events does not restart it.
            if (tapAspectTipView.getAlpha() != 0) {
                tapAspectTipView.animate().alpha(0f).translationY(-20f);
            }
        } else {
            ((MainActivity) getActivity()).setToolbarAlpha(255);
            if (tapAspectTipView.getAlpha() != 1) {
                tapAspectTipView.animate().alpha(1f).translationY(0f);
            }
        }
    }

    /**
     * Needs a non-empty list whose first splash has a learner with at least one name. Continue
     * closes this card with hideCards and then opens compare card 2.
     */
    private void initCompareCard1(View view) {
        compareCard1View = view.findViewById(R.id.compare_card_view_1);

        Button button = (Button) view.findViewById(R.id.compare_card_1_continue_button);

        TextView intro = (TextView) view.findViewById(R.id.compare_card_1_intro);
        // {{FIRST1}} is the first name part of the first splash's learner, the same value
        // setSplashes uses.
        intro.setText(getString(R.string.STATIC_COMPARE_INTRO_1).replace("{{FIRST1}}", splashes.get(0).getLearner().getNames().get(0).getValue()));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideCards();
                showCompareCard2();
            }
        });
    }

    /**
     * Offers two ways to get a second splash: scanning a code, which sets creatingNewSplash to
     * false so onActivityResult opens the pager, or picking a saved splash from the spinner that
     * the loader fills. Share runs the same confirmation and chooser as the menu item.
     */
    private void initCompareCard2(View view) {
        compareCard2View = view.findViewById(R.id.compare_card_view_2);

        TextView introScan = (TextView) view.findViewById(R.id.compare_card_2_intro_scan);
        TextView introExist = (TextView) view.findViewById(R.id.compare_card_2_intro_exist);
        Button scan = (Button) view.findViewById(R.id.compare_card_2_scan);
        Button share = (Button) view.findViewById(R.id.compare_card_2_share);
        Button button = (Button) view.findViewById(R.id.compare_card_2_continue_button);

        // The placeholders are filled with other string resources, so the intro text matches the
        // current button labels.
        introScan.setText(getString(R.string.STATIC_COMPARE_NEW)
                .replace("{{FIRST1}}", splashes.get(0).getLearner().getNames().get(0).getValue())
                .replace("{{ACTION_SHARE_SPLASH}}", getString(R.string.ACTION_SHARE_SPLASH)));
        introExist.setText(getString(R.string.STATIC_COMPARE_EXISTING)
                .replace("{{STATIC_CONTINUE}}", getString(R.string.STATIC_CONTINUE)));

        // Its adapter arrives later through onLoadFinished; until then the spinner has no
        // selection and openExistingSplash does nothing.
        existingSplashSpinner = (Spinner) view.findViewById(R.id.existing_splash_spinner);

        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Must be set before the scan starts, because onActivityResult reads it when the
                // result comes back.
                creatingNewSplash = false;
                ((MainActivity) getActivity()).beginScanFor(SplashViewerFragment.this);
            }
        });
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareSplash();
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openExistingSplash();
            }
        });
    }

    /**
     * Also binds cardScrollContainer, which every card show and hide method uses, so this must run
     * before any card is shown or isValid is called. The upgrade button starts a scan with
     * creatingNewSplash set to true.
     */
    private void initLowFidelityCard(View view) {
        cardScrollContainer = view.findViewById(R.id.splash_viewer_card_scroll_container);
        lowFidelityCardView = view.findViewById(R.id.low_fidelity_card_view);
        lowFidelityEmailInput = (EditText) view.findViewById(R.id.low_fidelity_card_email);
        lowFidelityHearMoreButton = (Button) view.findViewById(R.id.low_fidelity_card_hearing_more);
        lowFidelityProgress = (ContentLoadingProgressBar) view.findViewById(R.id.low_fidelity_card_progress);
        lowFidelitySuccess = (TextView) view.findViewById(R.id.low_fidelity_card_success);
        Button readyToUpgrade = (Button) view.findViewById(R.id.low_fidelity_card_ready_to_upgrade_button);

        lowFidelityHearMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestLowFidelityUpgrade();
            }
        });

        readyToUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                creatingNewSplash = true;
                ((MainActivity) getActivity()).beginScanFor(SplashViewerFragment.this);
            }
        });
    }

    /**
     * Configures the view as read-only with touch points drawn. The touch listener lets the view
     * handle each event first, then adjusts the consumed result by action.
     */
    private void setupSplashView() {
        splashView.setShowSplashMandala(true);
        splashView.setCanvasPaddingFactor(0.15f);
        splashView.setShowSplashBackground(true);
        splashView.setEditable(false);
        splashView.setDrawTouchPoints(true);

        splashView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                // The view gets the first chance at the event, with index 0; its answer stands
                // unless the action below overrides it.
                boolean consumed = ((TouchableSplashView) v).onTouchSplash(event, 0);
                switch (MotionEventCompat.getActionMasked(event)) {
                    case MotionEvent.ACTION_DOWN:
                        // Claiming every down keeps the rest of the gesture coming to this
                        // listener, so ACTION_UP arrives even when the view ignored the down.
                        consumed = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        // A null index means the finger lifted outside every splash; the touch
                        // then counts as consumed only if onTouchSplash said so.
                        Integer index = splashView.findTouchedSplash(event, false);
                        if (index != null) {
                            ((MainActivity) getActivity()).showNavigator(getSplashes(), getSplashCalculator(), index, persona);
                            consumed = true;
                        }
                        break;
                }
                // While the splash consumes a gesture, an enclosing scroll view or pager is told
                // not to intercept it; false hands the gesture back.
                v.getParent().requestDisallowInterceptTouchEvent(consumed);
                return consumed;
            }
        });
    }

    /**
     * Reads the selected row's first column, the _id from the loader's projection. The spinner
     * position is passed on rather than the ID; because the loader sorts by date_created
     * descending, position 0 is the newest saved splash. Outside a pager, -1 is sent as the pager
     * position.
     */
    private void openExistingSplash() {
        View view = getView();
        if (view != null) {
            Cursor cursor = (Cursor) existingSplashSpinner.getSelectedItem();
            if (cursor != null) {
                String itemID = cursor.getString(0);
                if (itemID != null) {
                    Splash splash = new Splash(view.getContext(), Integer.valueOf(itemID));
                    int position = existingSplashSpinner.getSelectedItemPosition();
                    int viewPagerPosition = -1;
                    if (insideViewPager) {
                        viewPagerPosition = this.viewPagerPosition;
                    }
                    ((MainActivity) getActivity()).showViewPager(viewPagerPosition, position);
                }
            }
        }
    }

    /**
     * Sends the practitioner card's name, email and message through the sync client. A reply
     * without success shows the local-error text, and a transport failure shows the server-error
     * text; both put the button back and re-enable the inputs. On success the progress bar gives
     * way to the success text, and the button stays hidden.
     */
    private void startConversation() {
        if (isAdded()) {
            try {
                String name = practitionerNameInput.getText().toString();
                String email = practitionerEmailInput.getText().toString();
                String message = practitionerMessageInput.getText().toString();

                String alertTitle = getString(R.string.STATIC_API_ERROR_TITLE);
                String alertMessage = getString(R.string.STATIC_API_SERVER_ERROR);
                String alertLocalMessage = getString(R.string.STATIC_API_LOCAL_ERROR);
                String alertEmailMessage = getString(R.string.STATIC_START_CONVERSATION_EMAIL_ERROR);

                // An empty email stops here, before any view changes, so the button stays usable.
                if (email.length() <= 0) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(alertEmailMessage)
                            .setPositiveButton(getString(android.R.string.ok), null)
                            .create()
                            .show();
                    return;
                }

                // The button is hidden and the inputs disabled before the request, so it cannot be
                // sent twice while one is in flight. A failed request gives them back for a retry.
                startConversationButton.setVisibility(View.GONE);
                startConversationProgress.setVisibility(View.VISIBLE);
                practitionerNameInput.setEnabled(false);
                practitionerEmailInput.setEnabled(false);
                practitionerMessageInput.setEnabled(false);

                ((MainActivity) getActivity()).getSyncClient().startConversation(getActivity(), name, email, message, new Callback<FormsSplashStartConversation>() {
                    @Override
                    public void success(FormsSplashStartConversation formsSplashStartConversation, Response response) {
                        handleConversation(formsSplashStartConversation, response);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(alertTitle)
                                .setMessage(alertMessage)
                                .setPositiveButton(getString(android.R.string.ok), null)
                                .create()
                                .show();
                        startConversationProgress.setVisibility(View.GONE);
                        startConversationButton.setVisibility(View.VISIBLE);
                        practitionerNameInput.setEnabled(true);
                        practitionerEmailInput.setEnabled(true);
                        practitionerMessageInput.setEnabled(true);
                    }

                    public void handleConversation(FormsSplashStartConversation formsSplashStartConversation, Response response) {
                        // A null body is treated like an unsuccessful one and takes the
                        // local-error path.
                        if (formsSplashStartConversation != null && formsSplashStartConversation.getSuccess()) {
                            startConversationProgress.setVisibility(View.GONE);
                            startConversationSuccess.setVisibility(View.VISIBLE);
                        } else {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(alertTitle)
                                    .setMessage(alertLocalMessage)
                                    .setPositiveButton(getString(android.R.string.ok), null)
                                    .create()
                                    .show();
                            startConversationProgress.setVisibility(View.GONE);
                            startConversationButton.setVisibility(View.VISIBLE);
                            practitionerNameInput.setEnabled(true);
                            practitionerEmailInput.setEnabled(true);
                            practitionerMessageInput.setEnabled(true);
                        }
                    }
                });
            } catch (Exception ex) {
                // Exceptions are printed and not rethrown.
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reuses the conversation request with an empty name and a fixed message from resources, so
     * only the email comes from the user. The way it locks and restores the UI mirrors
     * startConversation, applied to the low-fidelity card's button, progress and success views.
     */
    private void requestLowFidelityUpgrade() {
        if (isAdded()) {
            try {
                String email = lowFidelityEmailInput.getText().toString();

                String message = getString(R.string.STATIC_REQUEST_LOW_FIDELITY_UPGRADE);

                String alertTitle = getString(R.string.STATIC_API_ERROR_TITLE);
                String alertMessage = getString(R.string.STATIC_API_SERVER_ERROR);
                String alertLocalMessage = getString(R.string.STATIC_API_LOCAL_ERROR);
                String alertEmailMessage = getString(R.string.STATIC_START_CONVERSATION_EMAIL_ERROR);

                if (email.length() <= 0) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(alertEmailMessage)
                            .setPositiveButton(getString(android.R.string.ok), null)
                            .create()
                            .show();
                    return;
                }

                // The same lock-out as in startConversation, here for the single email field.
                lowFidelityHearMoreButton.setVisibility(View.GONE);
                lowFidelityProgress.setVisibility(View.VISIBLE);
                lowFidelityEmailInput.setEnabled(false);

                ((MainActivity) getActivity()).getSyncClient().startConversation(getActivity(), "", email, message, new Callback<FormsSplashStartConversation>() {
                    @Override
                    public void success(FormsSplashStartConversation formsSplashStartConversation, Response response) {
                        handleConversation(formsSplashStartConversation, response);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(alertTitle)
                                .setMessage(alertMessage)
                                .setPositiveButton(getString(android.R.string.ok), null)
                                .create()
                                .show();
                        lowFidelityProgress.setVisibility(View.GONE);
                        lowFidelityHearMoreButton.setVisibility(View.VISIBLE);
                        lowFidelityEmailInput.setEnabled(true);
                    }

                    public void handleConversation(FormsSplashStartConversation formsSplashStartConversation, Response response) {
                        if (formsSplashStartConversation != null && formsSplashStartConversation.getSuccess()) {
                            lowFidelityProgress.setVisibility(View.GONE);
                            lowFidelitySuccess.setVisibility(View.VISIBLE);
                        } else {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(alertTitle)
                                    .setMessage(alertLocalMessage)
                                    .setPositiveButton(getString(android.R.string.ok), null)
                                    .create()
                                    .show();
                            lowFidelityProgress.setVisibility(View.GONE);
                            lowFidelityHearMoreButton.setVisibility(View.VISIBLE);
                            lowFidelityEmailInput.setEnabled(true);
                        }
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Pairs each of the eight aspects with the one four places away, (i + 4) mod 8, so 1 gives 5
     * and 6 gives 2. Values outside 0..7 map to 0, and a null index throws when the switch unboxes
     * it.
     */
    public Integer toOppositeAspect(Integer index) {
        switch (index) {
            case 0:
                return 4;
            case 1:
                return 5;
            case 2:
                return 6;
            case 3:
                return 7;
            case 4:
                return 0;
            case 5:
                return 1;
            case 6:
                return 2;
            case 7:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Keys always carry an index in 0..3 for inputs 0..7. For 4..7 the index goes through
     * toOppositeAspect and each recipe pair is swapped, so an aspect and its opposite share one
     * key family. ("SELF_INTRODUCTION", 6, "x", "y", null, null) gives "SELF_INTRODUCTION_2_y_x",
     * the same key as index 2 with recipes "y", "x". The third and fourth recipes are appended only
     * when both are non-null; a null first or second recipe is appended as the text "null".
     */
    public String buildIntroKey(String prefix, Integer highestScoreIndex, String recipe1, String recipe2, String recipe3, String recipe4) {
        String key;
        // Negative indexes take this branch and appear in the key unchanged. Indexes of 8 and
        // above take the other branch, where toOppositeAspect turns them into 0.
        if (highestScoreIndex < 4) {
            key = prefix + "_" + highestScoreIndex + "_" + recipe1 + "_" + recipe2;
            if (recipe3 != null && recipe4 != null) {
                key += "_" + recipe3;
                key += "_" + recipe4;
            }
        } else {
            key = prefix + "_" + toOppositeAspect(highestScoreIndex) + "_" + recipe2 + "_" + recipe1;
            if (recipe3 != null && recipe4 != null) {
                key += "_" + recipe4;
                key += "_" + recipe3;
            }
        }
        return key;
    }

    /**
     * Asks for confirmation first, and only its Continue button builds the share. The link is the
     * first splash's URI. Every app that accepts a plain-text ACTION_SEND gets its own explicit
     * intent. The last one in sorted order becomes the chooser's main target, and the others are
     * passed as initial intents.
     */
    public void shareSplash() {
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.STATIC_SHARE_YOUR_SPLASH))
                .setMessage(getString(R.string.STATIC_MAKE_PUBLIC))
                .setPositiveButton(getString(R.string.STATIC_CONTINUE), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final String shareLink = splashes.get(0).getSplashUri().toUrl();

                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareLink);
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.STATIC_SHARE_STRING));
                        shareIntent.setType("text/plain");

                        PackageManager pm = getActivity().getPackageManager();
                        List<ResolveInfo> launchables = pm.queryIntentActivities(shareIntent, 0);

                        List<Intent> targetedShareIntents = new ArrayList<Intent>();

                        // Targets are ordered by package name, with this app's own package
                        // always first.
                        Collections.sort(launchables, new Comparator() {
                            public int compare(Object o1, Object o2) {
                                ResolveInfo lhs = (ResolveInfo) o1;
                                ResolveInfo rhs = (ResolveInfo) o2;

                                return comparePackages(lhs, rhs);
                            }

                            public int comparePackages(ResolveInfo lhs, ResolveInfo rhs) {
                                boolean lhsOwn = lhs.activityInfo.packageName.equals("com.melvelia.splash");
                                boolean rhsOwn = rhs.activityInfo.packageName.equals("com.melvelia.splash");
                                if (lhsOwn != rhsOwn) {
                                    return lhsOwn ? -1 : 1;
                                }
                                // Activities within one package keep their query order, because
                                // Collections.sort is stable.
                                return lhs.activityInfo.packageName.compareTo(rhs.activityInfo.packageName);
                            }
                        });

                        for (ResolveInfo info : launchables) {
                            // Each target clones the base intent, so setting the package and class
                            // changes only that copy.
                            Intent targetedShareIntent = (Intent) shareIntent.clone();
                            targetedShareIntent.setPackage(info.activityInfo.packageName);
                            targetedShareIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);

                            targetedShareIntents.add(targetedShareIntent);
                        }

                        // At least one target must have resolved: with an empty list, remove(-1)
                        // throws IndexOutOfBoundsException.
                        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), getString(R.string.ACTION_SHARE));
                        // Initial intents appear in the chooser next to the apps resolved for the
                        // main target.
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));

                        startActivity(chooserIntent);
                    }
                })
                .setNegativeButton(getString(R.string.STATIC_CANCEL), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setCancelable(true)
                .create()
                .show();
    }

    public void setViewPagerPosition(int position) {
        viewPagerPosition = position;
    }

    /**
     * Builds a new adapter for each cursor the loader delivers, maps the _id column onto text1,
     * and installs it on the spinner.
     */
    public void populateExistingSplashes(Loader<Cursor> loader, Cursor cursor) {
        existingSplashAdapter = new SplashCursorAdapter(getActivity(),
                android.R.layout.simple_list_item_1,
                cursor,
                new String[]{"_id"},
                new int[]{android.R.id.text1},
                0);
        existingSplashSpinner.setAdapter(existingSplashAdapter);
    }

    /**
     * Chooses one of four menu resources from two facts. Being inside a pager selects a no_gallery
     * variant, and having more than one splash selects a no_share variant. Example: a pager page
     * with two splashes inflates splash_viewer_no_gallery_no_share. The menu is stored even when
     * the activity or inflater is missing, so refreshMenu can retry later.
     */
    public void configureMenu(Menu menu, MenuInflater inflater) {
        if (optionsMenu != menu) {
            optionsMenu = menu;
        }

        MainActivity activity = (MainActivity) getActivity();
        if (menu != null && inflater != null && activity != null) {
            ((MainActivity) getActivity()).resetToolbar();

            // Clearing first stops repeated calls, such as those from onPrepareOptionsMenu, from
            // stacking duplicate items.
            menu.clear();
            inflater.inflate(insideViewPager ? (splashes != null && splashes.size() > 1 ? R.menu.splash_viewer_no_gallery_no_share : R.menu.splash_viewer_no_gallery) : (splashes != null && splashes.size() > 1 ? R.menu.splash_viewer_no_share : R.menu.splash_viewer), menu);
        }
    }

    public void setSplashCalculator(SplashCalculator splashCalculator) {
        this.splashCalculator = splashCalculator;
    }


    public void setInsideViewPager(boolean b) {
        insideViewPager = b;
    }

    /**
     * A switch is allowed only when every splash has the requested persona's aspect. When allowed,
     * it updates the view, the activity and the texts, replays the intro, and returns true. Asking
     * for the current persona returns true without doing anything. False leaves everything
     * unchanged, and the persona buttons then show the low-fidelity card.
     */
    public boolean changePersona(Lookup.Code persona) {
        if (persona != this.persona) {
            boolean compatible = true;
            for (Splash splash : splashes) {
                // Once one splash fails the check, the remaining splashes are not checked.
                if (compatible) {
                    compatible = Splash.hasAspect(splash, persona);
                }
            }

            if (compatible) {
                this.persona = persona;
                splashView.setSplashType(persona, false);
                ((MainActivity) getActivity()).setPersona(persona);
                // Passing the same list recomputes every persona-dependent text and colour.
                setSplashes(splashes);
                // When this is reached from playIntroAnimation, the nested call only records a
                // request, because currentlyAnimatingPage is already set.
                playIntroAnimation();
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * With splashView still null, before onCreateView, only the field and the name texts are set.
     * The rest requires the first splash to have a learner with a first name and an ASPECT table
     * for the current persona. A list of three or more skips both intro branches and is coloured
     * by the first splash.
     */
    public void setSplashes(ArrayList<Splash> splashes) {
        if (splashes != null) {
            this.splashes = splashes;
        }

        // Tests the parameter rather than the field, so a null argument changes nothing at all.
        if (splashes != null) {
            int count = 0;
            for (Splash splash : splashes) {
                if (splash.getLearner() != null) {
                    // Only the first two splashes are named: the first in splashNameView, the
                    // second in name2View. Splashes without a learner still take up a position.
                    if (count == 0 && splashNameView != null) {
                        splashNameView.setText(splash.getLearner().joinNames());
                    } else if (count == 1 && name2View != null) {
                        name2View.setText(splash.getLearner().joinNames());
                    }
                }
                count++;
            }

            // The calculator is set first, and the view's splash list is rebuilt from scratch so
            // repeated calls do not add duplicates.
            if (splashView != null) {
                splashView.setSplashCalculator(splashCalculator);
                splashView.clearSplashes();
                for (Splash splash : splashes) {
                    splashView.addSplash(splash);
                }
            }

            Integer color = null;
            if (splashView != null) {
                SparseArray<SparseArray<String>> codeTable1 = Splash.getLevelsByType(splashes.get(0), persona);
                // Level codes and scores are both keyed first by score type and then by aspect
                // index.
                SparseArray<SparseIntArray> weightTable1 = Splash.getScoresByType(splashes.get(0), persona);

                SparseArray<String> recipe1 = codeTable1.get(Lookup.ScoreType.ASPECT.ordinal());
                SparseIntArray scores1 = weightTable1.get(Lookup.ScoreType.ASPECT.ordinal());

                // the last aspect with the highest score wins
                Integer highestScore1 = 0;
                Integer highestScoreIndex1 = 0;
                // Example: scores {0: 3, 2: 5, 6: 5} give highestScoreIndex1 = 6, because
                // SparseIntArray iterates keys in ascending order. An empty table leaves the index
                // at 0.
                for (int i = 0; i < scores1.size(); i++) {
                    Integer score = scores1.valueAt(i);
                    Integer index = scores1.keyAt(i);

                    if (score >= highestScore1) {
                        highestScore1 = score;
                        highestScoreIndex1 = index;
                    }
                }

                // The opposite aspect supplies the second recipe of the intro key.
                Integer oppositeAspectIndex1 = toOppositeAspect(highestScoreIndex1);
                // Index 0 of the learner's names is used as the first name everywhere in this
                // method.
                String first1 = splashes.get(0).getLearner().getNames().get(0).getValue();

                if (splashes.size() == 1) {
                    tapAspectTipView.setText(getString(R.string.TIP_4).replace("{{FIRST1}}", first1));

                    // Example: with recipe "a" at aspect 1 and "b" at aspect 5, a top aspect of
                    // either 1 or 5 produces SELF_INTRODUCTION_1_a_b.
                    String introID = buildIntroKey("SELF_INTRODUCTION", highestScoreIndex1, recipe1.get(highestScoreIndex1), recipe1.get(oppositeAspectIndex1), null, null);

                    int resourceID;
                    String text = null;
                    // Personas other than EUO first try the key with an upper-cased persona code
                    // appended. getIdentifier returns 0 when no such string exists, and a string
                    // whose text is EMPTY also falls back to the plain key.
                    if (persona != Lookup.Code.EUO) {
                        resourceID = getResources().getIdentifier(introID + "_" + Lookup.codes[persona.ordinal()].toUpperCase(), "string", getActivity().getPackageName());
                        if (resourceID != 0) {
                            text = getString(resourceID);

                            if (text != null && text.equals("EMPTY")) {
                                text = null;
                            }
                        }
                    }
                    // When no matching resource exists, introductionView keeps its previous text.
                    if (text == null) {
                        resourceID = getResources().getIdentifier(introID, "string", getActivity().getPackageName());
                        if (resourceID != 0) {
                            text = getString(resourceID);
                        }
                    }

                    if (text != null) {
                        SplashUri uri = splashes.get(0).getSplashUri();
                        // A splash whose URI names one particular product gets the low-fidelity
                        // intro sentence appended.
                        if (uri != null && uri.getProduct().equals("Speed Reading")) {
                            text += " " + getString(R.string.STATIC_LOW_FIDELITY_SPLASH_INTRO);
                        }
                        introductionView.setText(text.replace("{{FIRST1}}", first1));
                    }

                    // color holds an aspect index, not a colour value; the accent is derived from
                    // it below.
                    color = highestScoreIndex1;
                } else if (splashes.size() == 2) {

                    // The second splash's tables are read under the same persona as the first's.
                    SparseArray<SparseArray<String>> codeTable2 = Splash.getLevelsByType(splashes.get(1), persona);
                    SparseArray<SparseIntArray> weightTable2 = Splash.getScoresByType(splashes.get(1), persona);

                    SparseArray<String> recipe2 = codeTable2.get(Lookup.ScoreType.ASPECT.ordinal());
                    SparseIntArray scores2 = weightTable2.get(Lookup.ScoreType.ASPECT.ordinal());

                    Integer highestScore2 = 0;
                    Integer highestScoreIndex2 = 0;
                    for (int i = 0; i < scores2.size(); i++) {
                        Integer score = scores2.valueAt(i);
                        Integer index = scores2.keyAt(i);

                        if (score >= highestScore2) {
                            highestScore2 = score;
                            highestScoreIndex2 = index;
                        }
                    }

                    Integer oppositeAspectIndex2 = toOppositeAspect(highestScoreIndex2);
                    String first2 = splashes.get(1).getLearner().getNames().get(0).getValue();

                    tapAspectTipView.setText(getString(R.string.TIP_5)
                                    .replace("{{FIRST1}}", first1)
                                    .replace("{{FIRST2}}", first2)
                    );

                    // Both recipe pairs are looked up at the second splash's top aspect and its
                    // opposite, with the first splash's pair first. No persona-specific variant is
                    // tried for comparisons.
                    String introKey = buildIntroKey("COMPARE_INTRODUCTION", highestScoreIndex2, recipe1.get(highestScoreIndex2), recipe1.get(oppositeAspectIndex2), recipe2.get(highestScoreIndex2), recipe2.get(oppositeAspectIndex2));
                    int resourceID = getResources().getIdentifier(introKey, "string", getActivity().getPackageName());
                    String text = null;
                    if (resourceID != 0) {
                        text = getString(resourceID);
                    }

                    if (text != null) {
                        introductionView.setText(text
                                        .replace("{{FIRST1}}", first1)
                                        .replace("{{FIRST2}}", first2)
                        );
                    }

                    color = highestScoreIndex2;
                }

                // Two splashes take their colour from the second splash's top aspect; every other
                // count uses the first splash's.
                Integer scoreIndex;
                if (splashes.size() == 2 && color != null) {
                    scoreIndex = color;
                } else {
                    scoreIndex = highestScoreIndex1;
                }

                int colorID = splashView.getCategoryColourRes(scoreIndex);
                // getColor resolves the resource into an ARGB int, which updateHeaderForScroll
                // then reuses for the status bar.
                accentColor = getResources().getColor(colorID);

                // Runs from fully transparent (0) at the top to grey at the bottom.
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0, getResources().getColor(R.color.grey)});
                gradientView.setBackground(gradientDrawable);
                headerLayout.setBackgroundColor(accentColor);

                // With more than one splash, the second name is shown with the rainbow and the
                // stripe. With one splash the slot is shown in capitals with its icon on a
                // translucent white background.
                if (name2View != null) {
                    if (splashes.size() > 1) {
                        name2View.setAllCaps(false);
                        name2Icon.setVisibility(View.GONE);
                        name2Container.setBackgroundColor(Color.TRANSPARENT);
                        name2Rainbow.setVisibility(View.VISIBLE);
                        name2Stripe.setVisibility(View.VISIBLE);
                        // When the two learners lead with different aspects, the first name gets
                        // its own colour, because the header carries the second's.
                        if (!highestScoreIndex1.equals(color)) {
                            splashNameView.setBackgroundColor(getResources().getColor(splashView.getCategoryColourRes(highestScoreIndex1)));
                        }
                        if (splashes.size() == 2) {
                            // With exactly two splashes, the drawing uses the first splash's
                            // colour at half opacity (128 of 255) with a thin white border.
                            splashView.setSplashFillColour(splashView.getCategoryColour(highestScoreIndex1));
                            splashView.setSplashFillAlpha(128);
                            splashView.setBorderColour(Color.WHITE);
                            splashView.setBorderWidth(0.5f);
                        }
                    } else {
                        name2View.setAllCaps(true);
                        name2Icon.setVisibility(View.VISIBLE);
                        name2Container.setBackgroundColor(getResources().getColor(R.color.moretranslucentwhite));
                        name2Stripe.setVisibility(View.GONE);
                    }
                }

                String introText = getString(R.string.INTRODUCTION_SPLASH).replace("{{FIRST1}}", first1);

                // The caption is the splash introduction followed by a persona description; any
                // persona other than E, U or O uses the EUO texts.
                if (persona.equals(Lookup.Code.E)) {
                    personaLabel.setText(getString(R.string.PERSONA_E));
                    splashCaptionView.setText(introText + " " + getString(R.string.PERSONA_E_DESCRIPTION).replace("{{FIRST1}}", first1));
                } else if (persona.equals(Lookup.Code.U)) {
                    personaLabel.setText(getString(R.string.PERSONA_U));
                    splashCaptionView.setText(introText + " " + getString(R.string.PERSONA_U_DESCRIPTION).replace("{{FIRST1}}", first1));
                } else if (persona.equals(Lookup.Code.O)) {
                    personaLabel.setText(getString(R.string.PERSONA_O));
                    splashCaptionView.setText(introText + " " + getString(R.string.PERSONA_O_DESCRIPTION).replace("{{FIRST1}}", first1));
                } else {
                    personaLabel.setText(getString(R.string.PERSONA_EUO));
                    splashCaptionView.setText(introText + " " + getString(R.string.PERSONA_EUO_DESCRIPTION).replace("{{FIRST1}}", first1));
                }
            }
        }
    }

    /**
     * Closes every card and returns true when one was open, and returns false otherwise.
     */
    @Override
    public boolean isValid() {
        if (isCardContainerVisible()) {
            hideCards();
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the stored menu; the activity must be attached, because its inflater is read
     * directly.
     */
    public void refreshMenu() {
        configureMenu(optionsMenu, getActivity().getMenuInflater());
    }

    /**
     * synchronized serialises calls from different threads, but the flag also matters on a single
     * thread: changePersona can call back into this method, and that nested call stops after
     * setting the request flag. Each full run scrolls to the top, resets the header, restarts the
     * view's touch animation and requests practitioner details for the first splash.
     */
    public synchronized void playIntroAnimation() {
        animatePageRequested = true;
        if (!currentlyAnimatingPage) {
            currentlyAnimatingPage = true;
            if (splashView != null) {
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) {
                    changePersona(activity.getPersona());
                    splashScrollView.smoothScrollTo(0, 0);
                    updateHeaderForScroll(0);
                    splashView.setAspectMorphCount(0);
                    splashView.invalidate();
                    splashView.startTouchAnimation();

                    ((MainActivity) getActivity()).getApiClient().fetchDetails(getActivity(), splashes.get(0), new SplashDetailsCallback());
                }
            }
            // Cleared as soon as the calls above return; anything they started keeps running on
            // its own.
            currentlyAnimatingPage = false;
        }
    }

    public void stopSplashAnimation() {
        if (splashView != null) {
            splashView.stopTouchAnimation(false);
        }
    }

    public ArrayList<Splash> getSplashes() {
        return splashes;
    }

    public SplashCalculator getSplashCalculator() {
        return splashCalculator;
    }

    /**
     * Cards stay visible until hideCards runs, so showing a second card without hiding the first
     * leaves both on screen.
     */
    public void showCompareCard1() {
        cardScrollContainer.setVisibility(View.VISIBLE);
        compareCard1View.setVisibility(View.VISIBLE);
    }

    public void showCompareCard2() {
        cardScrollContainer.setVisibility(View.VISIBLE);
        compareCard2View.setVisibility(View.VISIBLE);
    }

    public void showLowFidelityCard() {
        cardScrollContainer.setVisibility(View.VISIBLE);
        lowFidelityCardView.setVisibility(View.VISIBLE);
    }

    /**
     * isValid uses this to decide whether a card is open.
     */
    protected boolean isCardContainerVisible() {
        return cardScrollContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * The container and all three cards are hidden together, so no card reappears the next time
     * the container is shown.
     */
    protected void hideCards() {
        cardScrollContainer.setVisibility(View.GONE);
        compareCard1View.setVisibility(View.GONE);
        compareCard2View.setVisibility(View.GONE);
        lowFidelityCardView.setVisibility(View.GONE);
    }

    /**
     * Handles the result of a QR scan. The activity's scanner lock is taken with tryLock, so a
     * result that arrives while another is being processed is dropped. The activity is held
     * through a weak reference and checked again before each use. An accepted link either opens
     * the pager or, when creatingNewSplash is set, saves the newest stored splash dated just
     * before the current one and resets the back stack; a rejected link shows an error dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        WeakReference<MainActivity> weakActivity = new WeakReference<MainActivity>((MainActivity) getActivity());
        // Returning here skips the finally block, which matters because the lock was never taken.
        if (weakActivity.get() == null || !weakActivity.get().getScannerLock().tryLock()) {
            return;
        }
        try {
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

            // A result with no contents, such as a cancelled scan, is ignored.
            if (scanResult != null && scanResult.getContents() != null) {
                String content = scanResult.getContents();

                if (weakActivity.get() != null && weakActivity.get().openSplashLink(content)) {

                    if (!creatingNewSplash) {
                        int position = -1;
                        if (insideViewPager) {
                            // Inside a pager the position after this page is requested; otherwise
                            // -1 is passed.
                            position = viewPagerPosition + 1;
                        }

                        if (weakActivity.get() != null) {
                            weakActivity.get().showViewPager(position, 0);
                        }
                    } else {
                        // Sorted by creation date ascending, so moveToLast reaches the most
                        // recently created row, which this branch treats as the scanned splash.
                        Cursor cursor = weakActivity.get().getContentResolver().query(SplashDataProvider.SPLASH_CONTENT_URI, new String[]{"_id"}, null, null, "date_created ASC");
                        if (cursor != null && weakActivity.get() != null) {
                            cursor.moveToLast();

                            Splash newSplash = new Splash(weakActivity.get().getApplicationContext(), cursor.getInt(0));
                            // Dates the new splash 60 ms before the first displayed splash, so in
                            // ascending date order it sits just ahead of it.
                            newSplash.setDateCreated(new Date(splashes.get(0).getDateCreated().getTime() - 60L));

                            if (weakActivity.get() != null) {
                                Splash.save(newSplash, weakActivity.get().getApplicationContext(), newSplash.getSplashUri().getProduct(), false);
                            }

                            if (getFragmentManager() != null) {
                                // Pops the whole back stack and runs the pops immediately, before
                                // the activity refreshes its splash state.
                                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                getFragmentManager().executePendingTransactions();
                            }

                            if (weakActivity.get() != null) {
                                weakActivity.get().refreshSplashState(true);
                            }

                            cursor.close();
                        }
                    }
                } else {
                    if (weakActivity.get() != null) {
                        new AlertDialog.Builder(weakActivity.get())
                                .setTitle(getString(R.string.STATIC_SPLASH_SCAN_ERROR_TITLE))
                                .setMessage(getString(R.string.STATIC_SPLASH_SCAN_ERROR_MESSAGE))
                                .setPositiveButton(getString(android.R.string.ok), null)
                                .create()
                                .show();
                    }
                }
            }
        } finally {
            if (weakActivity.get() != null) {
                weakActivity.get().getScannerLock().unlock(); // Always unlock in a finally block
            }
        }
    }

    /**
     * Saved state takes priority over arguments, and fields already set are kept: the list and the
     * calculator are read from the bundle only when null. The flags and the pager position come
     * only from saved state; on a fresh start they keep their defaults or whatever the setters
     * stored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            if (splashes == null) {
                splashes = (ArrayList<Splash>) savedInstanceState.getSerializable("splashes");
            }
            if (splashCalculator == null) {
                splashCalculator = (SplashCalculator) savedInstanceState.getSerializable("splashCalculator");
            }
            animatePageRequested = savedInstanceState.getBoolean("animatePageHasBeenRequested");
            currentlyAnimatingPage = savedInstanceState.getBoolean("currentlyAnimatingPage");
            insideViewPager = savedInstanceState.getBoolean("insideViewPager");
            viewPagerPosition = savedInstanceState.getInt("viewPagerPosition");
        } else if (getArguments() != null) {
            splashes = (ArrayList<Splash>) getArguments().getSerializable("splashes");
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Ignores id and args, and projects only _id, newest first; spinner positions follow this
        // order.
        return new CursorLoader(getActivity(), SplashDataProvider.SPLASH_CONTENT_URI, new String[]{"_id"}, null, null, "date_created DESC");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Stored so refreshMenu can rebuild the same menu later.
        optionsMenu = menu;

        configureMenu(menu, inflater);
    }

    /**
     * The order of binding matters. The header views and splashView must be bound before
     * setSplashes runs, and the card fields before the init methods. The list must be non-empty by
     * this point, because compare cards 1 and 2 read its first element.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_splash_viewer, container, false);

        splashScrollView = (NotifyingScrollView) rootView.findViewById(R.id.splash_viewer_scrollview);
        splashScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        splashNameView = (TextView) rootView.findViewById(R.id.splash_viewer_name);
        introductionView = (TextView) rootView.findViewById(R.id.splash_viewer_introduction);
        personaLabel = (TextView) rootView.findViewById(R.id.splash_viewer_introduction_persona);
        splashCaptionView = (TextView) rootView.findViewById(R.id.splash_viewer_splash_caption);
        tapAspectTipView = (TextView) rootView.findViewById(R.id.splash_viewer_tap_aspect_tip);
        headerLayout = (LinearLayout) rootView.findViewById(R.id.splash_viewer_header);
        splashView = (EditableSplashView) rootView.findViewById(R.id.splash_viewer_splash_view);
        gradientView = rootView.findViewById(R.id.splash_viewer_gradient);
        headerImageBackground = (RelativeLayout) rootView.findViewById(R.id.splash_viewer_header_image_background);
        name2Container = (LinearLayout) rootView.findViewById(R.id.splash_viewer_name2_container);
        name2Rainbow = (ImageView) rootView.findViewById(R.id.splash_viewer_name2_container_rainbow);
        name2Icon = (ImageView) rootView.findViewById(R.id.splash_viewer_name2_icon);
        name2View = (TextView) rootView.findViewById(R.id.splash_viewer_name2);
        name2Stripe = rootView.findViewById(R.id.splash_viewer_name2_stripe);

        setupSplashView();
        // Runs before the persona buttons and cards are bound. Every view it touches (persona
        // label, caption, tip, introduction, gradient, header and name2 views) is already bound
        // above.
        setSplashes(splashes);

        name2Container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A comparison can be started only from a single splash; with two, tapping the
                // container does nothing.
                if (splashes.size() == 1) {
                    showCompareCard1();
                }
            }
        });

        personaEuoButton = (FloatingActionButton) rootView.findViewById(R.id.action_persona_euo);
        personaEButton = (FloatingActionButton) rootView.findViewById(R.id.action_persona_e);
        personaUButton = (FloatingActionButton) rootView.findViewById(R.id.action_persona_u);
        personaOButton = (FloatingActionButton) rootView.findViewById(R.id.action_persona_o);
        personaMenu = (FloatingActionsMenu) rootView.findViewById(R.id.action_persona_menu);

        personaLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                personaMenu.toggle();
            }
        });

        // Shared by all four persona buttons. Each button must carry a String tag, which selects
        // the persona, and an unknown tag falls back to EUO. An incompatible persona opens the
        // low-fidelity card instead.
        View.OnClickListener onPersonaChangeClickListner = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FloatingActionButton fab = (FloatingActionButton) view;

                Lookup.Code persona = Lookup.Code.EUO;
                switch ((String) fab.getTag()) {
                    case "euo":
                        persona = Lookup.Code.EUO;
                        break;
                    case "e":
                        persona = Lookup.Code.E;
                        break;
                    case "u":
                        persona = Lookup.Code.U;
                        break;
                    case "o":
                        persona = Lookup.Code.O;
                        break;
                }

                if (!changePersona(persona)) {
                    showLowFidelityCard();
                }

                personaMenu.collapse();

                // Example timing: the menu disappears 250 ms after the click and comes back at
                // 1750 ms, once the inner 1500 ms delay has passed.
                personaMenu.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        personaMenu.setVisibility(View.GONE);

                        personaMenu.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                personaMenu.setVisibility(View.VISIBLE);
                            }
                        }, 1500);
                    }
                }, 250);
            }
        };

        personaEuoButton.setOnClickListener(onPersonaChangeClickListner);
        personaEButton.setOnClickListener(onPersonaChangeClickListner);
        personaUButton.setOnClickListener(onPersonaChangeClickListner);
        personaOButton.setOnClickListener(onPersonaChangeClickListner);

        practitionerCard = rootView.findViewById(R.id.practitioner_card_container);
        practitionerIntro = (TextView) rootView.findViewById(R.id.practitioner_card_intro);
        practitionerNameInput = (EditText) rootView.findViewById(R.id.practitioner_card_name);
        practitionerEmailInput = (EditText) rootView.findViewById(R.id.practitioner_card_email);
        practitionerMessageInput = (EditText) rootView.findViewById(R.id.practitioner_card_message);
        startConversationButton = (Button) rootView.findViewById(R.id.practitioner_card_start_conversation_button);
        startConversationProgress = (ContentLoadingProgressBar) rootView.findViewById(R.id.practitioner_card_start_conversation_progress);
        startConversationSuccess = (TextView) rootView.findViewById(R.id.practitioner_card_start_conversation_success);

        initPractitionerCard(rootView);
        initCompareCard1(rootView);
        initCompareCard2(rootView);
        initLowFidelityCard(rootView);

        // Loader 0 feeds the existing-splash spinner through onLoadFinished; initLoader reuses an
        // existing loader with the same id.
        getLoaderManager().initLoader(0, null, this);

        return rootView;
    }

    /**
     * Detaches every listener set in onCreateView and onResume, empties the practitioner card
     * container, and stops the splash animation with true. It then drops splashView, so later
     * calls that check it, such as stopSplashAnimation, playIntroAnimation and setSplashes, skip
     * the view.
     */
    @Override
    public void onDestroy() {
        if (splashScrollView != null) {
            splashScrollView.setOnScrollChangedListener(null);
        }
        if (personaLabel != null) {
            personaLabel.setOnClickListener(null);
        }
        if (personaEuoButton != null) {
            personaEuoButton.setOnClickListener(null);
        }
        if (personaEButton != null) {
            personaEButton.setOnClickListener(null);
        }
        if (personaUButton != null) {
            personaUButton.setOnClickListener(null);
        }
        if (personaOButton != null) {
            personaOButton.setOnClickListener(null);
        }
        if (name2Container != null) {
            name2Container.setOnClickListener(null);
        }
        if (splashView != null) {
            splashView.setOnTouchListener(null);
        }
        // By this point in the lifecycle the view may already be gone, hence the null check.
        if (getView() != null) {
            ViewGroup container = (ViewGroup) getView().findViewById(R.id.practitioner_card_container);
            if (container != null) {
                container.removeAllViews();
            }
        }
        if (splashView != null) {
            splashView.stopTouchAnimation(true);
            splashView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The loader types are raw, so the data is cast to Cursor here.
        populateExistingSplashes(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        existingSplashAdapter = null;
    }

    /**
     * The gallery item calls the activity's showLoginScreen. The share item runs the same
     * confirmation and chooser as compare card 2.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_splash_gallery:
                ((MainActivity) getActivity()).showLoginScreen();
                return true;
            case R.id.action_share_splash_menu_button:
                shareSplash();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing this forces the toolbar bottom to be measured again on the next scroll update.
        headerHeight = null;
        if (splashView != null) {
            splashView.stopTouchAnimation(false);
            splashView.finishAspectMorph();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The menu passed in replaces the stored one before refreshMenu rebuilds it.
        optionsMenu = menu;

        refreshMenu();
    }

    /**
     * Needs an attached MainActivity and a created view. Restores the system UI, navigation and
     * action bar, attaches the scroll listener that drives the header, and syncs the persona with
     * the activity. It also restarts the touch animation and replays any pending intro.
     */
    @Override
    public void onResume() {
        super.onResume();

        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        ((MainActivity) getActivity()).setNavigationVisible(true);
        ((MainActivity) getActivity()).setActionBarVisible(true);
        if (getView() != null) {
            // Requests a new layout half a second after resume; the view may be gone by then, and
            // the catch absorbs that case.
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        getView().requestLayout();
                    } catch (Exception ex) {
                        // ignore
                    }
                }
            }, 500);
        }
        splashScrollView.setOnScrollChangedListener(new NotifyingScrollView.ScrollListener() {
            @Override
            public void onScrolled(ScrollView scrollView, int l, int t, int oldl, int oldt) {
                updateHeaderForScroll(t);
            }
        });
        // Picks up a persona chosen elsewhere while this fragment was paused; an incompatible one
        // is refused here without any message.
        changePersona(((MainActivity) getActivity()).getPersona());
        if (splashView != null) {
            splashView.startTouchAnimation();
        }
        // The intro is replayed only when one was requested earlier and none is running; the
        // request flag survives recreation through saved state.
        if (animatePageRequested && !currentlyAnimatingPage) {
            playIntroAnimation();
        }
    }

    /**
     * The list and the calculator are stored as Serializable, so both must serialise. The keys
     * match those read in onCreate, including animatePageHasBeenRequested for the request flag.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (splashes != null) {
            outState.putSerializable("splashes", splashes);
        }
        if (splashCalculator != null) {
            outState.putSerializable("splashCalculator", splashCalculator);
        }
        outState.putBoolean("animatePageHasBeenRequested", animatePageRequested);
        outState.putBoolean("currentlyAnimatingPage", currentlyAnimatingPage);
        outState.putBoolean("insideViewPager", insideViewPager);
        outState.putInt("viewPagerPosition", viewPagerPosition);
    }
}
