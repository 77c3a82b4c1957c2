/*
 * Shows one or two Splash records in a NavigableSplashView and keeps a title ("NN% aspect") and a
 * description in step with whichever aspect the user brings into view. A touch goes to the splash
 * view, and the aspect it then reports is passed to setSelectedAspect. That fades the description
 * out, and when the fade ends animateProgress refills the text from string resources and counts
 * the percentage toward the new score. Tooltip onboarding is driven by the view's stage callbacks
 * and is marked finished in preferences. Back handling in isValid closes the aspect card first,
 * then fades the view out and pops the back stack from onFadedOut. The splashes, calculator,
 * selected aspect and onboarding flag survive recreation through the saved-state bundle.
 */
package com.melvelia.splash;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvelia.splash.model.Lookup;
import com.melvelia.splash.model.Splash;

import java.util.ArrayList;

public class AspectNavigatorFragment extends Fragment implements NavigableSplashView.OnboardingCallback, NavigableSplashView.FadeOutCallback, Validatable {
    /**
     * Index 0 is the primary splash. When there are exactly two, setupSplashView switches to
     * compare mode, and updateDescriptionText uses the first two whenever there is more than one.
     */
    protected ArrayList<Splash> splashes;
    protected SplashCalculator splashCalculator;
    /**
     * Set at the start of every stage callback and cleared only by the final stage; it is saved so
     * that a recreated fragment still forces onboarding in setupSplashView.
     */
    protected boolean onboardingInProgress = false;
    /**
     * Aspect index. The title, description and card-image tables cover 0 to 7; other values give
     * empty text and the first card image.
     */
    protected int selectedAspect;
    /**
     * The value currently shown in the title, stepped by the animator in animateProgress through
     * setPercentageTextInt.
     */
    protected int percentage;
    /**
     * Chooses which score and level set Splash returns, and whether mode-specific description
     * strings are looked up.
     */
    protected Lookup.Code mode = Lookup.Code.EUO;
    protected NavigableSplashView splashView;
    protected TextView tooltip, tooltipWelcome, aspectDescription;
    protected LinearLayout tooltipLayout;
    protected RelativeLayout aspectDescriptionContainer;
    protected Button readMoreButton;
    protected View navigationControls;
    protected Menu menu;
    /**
     * Assigned in initialize and inflated again each time the menu is created or prepared.
     */
    protected int menuResId;
    /**
     * Once true, isValid returns false, so further back presses do not restart the fade-out.
     */
    protected boolean exiting;

    /**
     * The list travels under the "splashes" argument key, which onCreate reads only when there is
     * no saved state.
     */
    public static AspectNavigatorFragment newInstance(ArrayList<Splash> splashes) {
        AspectNavigatorFragment aspectNavigatorFragment = new AspectNavigatorFragment();
        Bundle args = new Bundle();
        args.putSerializable("splashes", splashes);
        aspectNavigatorFragment.setArguments(args);
        return aspectNavigatorFragment;
    }

    /**
     * Builds a resource name from the aspect and both level strings; for aspect 3 with levels A
     * and B it is "COMPARE_TAP_3_A_B". When no such string exists, the description keeps its
     * previous text.
     */
    private void setCompareTapText(SparseArray<String> aspectScoresA, SparseArray<String> aspectScoresB, String nameA, String nameB) {
        // getIdentifier returns 0 for a missing name, which is why resId is checked before
        // getString.
        int resId = getResources().getIdentifier("COMPARE_TAP_" + selectedAspect + "_" + aspectScoresA.get(selectedAspect) + "_" + aspectScoresB.get(selectedAspect), "string", getActivity().getPackageName());
        String description = null;
        if (resId != 0) {
            description = getString(resId);
        }
        if (description != null) {
            // The two name placeholders are filled with the first names of the first and second
            // learners.
            aspectDescription.setText(description.replace("{{FIRST1}}", nameA).replace("{{FIRST2}}", nameB));
        }
    }

    /**
     * Tries a mode-specific string first, such as "SELF_TAP_2_A_" plus the mode's code in upper
     * case. It then falls back to the generic "SELF_TAP_2_A", and leaves the text unchanged if
     * neither exists.
     */
    private void setSelfTapText(SparseArray<String> aspectScores, String nameA) {
        String description = null;
        // In EUO mode no mode-specific string is looked up, so only the generic name is tried.
        if (mode == Lookup.Code.EUO) {
        } else {
            int resId = getResources().getIdentifier("SELF_TAP_" + selectedAspect + "_" + aspectScores.get(selectedAspect) + "_" + Lookup.codes[mode.ordinal()].toUpperCase(), "string", getActivity().getPackageName());
            if (resId != 0) {
                description = getString(resId);
                // A mode-specific value of "EMPTY" counts as absent, so the generic string is used
                // instead.
                if (description.equals("EMPTY")) {
                    description = null;
                }
            }
        }

        if (description == null) {
            int resId = getResources().getIdentifier("SELF_TAP_" + selectedAspect + "_" + aspectScores.get(selectedAspect), "string", getActivity().getPackageName());
            if (resId != 0) {
                description = getString(resId);
            }
        }

        if (description != null) {
            aspectDescription.setText(description.replace("{{FIRST1}}", nameA));
        }
    }

    public AspectNavigatorFragment() {
    }

    /**
     * Order matters. splashView must be found before setSplashes configures it, and
     * aspectDescriptionContainer before fadeOutDescription, whose end listener does the first text
     * fill once the 250 ms fade finishes.
     */
    protected View bindViews(View view) {
        splashView = (NavigableSplashView) view.findViewById(R.id.splash_navigator_splash_view);
        setSplashes(splashes);
        aspectDescription = (TextView) view.findViewById(R.id.splash_navigator_aspect_description);
        aspectDescriptionContainer = (RelativeLayout) view.findViewById(R.id.splash_navigator_aspect_description_container);
        // The description and the read-more button sit in this group; subclasses may hide it.
        navigationControls = view.findViewById(R.id.splash_navigator_navigation_controls);
        fadeOutDescription();
        tooltip = (TextView) view.findViewById(R.id.splash_navigator_tooltip);
        tooltipLayout = (LinearLayout) view.findViewById(R.id.splash_navigator_tooltip_layout);
        tooltipWelcome = (TextView) view.findViewById(R.id.splash_navigator_tooltip_welcome);
        readMoreButton = (Button) view.findViewById(R.id.splash_navigator_read_more);
        // Read more keeps the navigation bar visible, because leanback leaves out HIDE_NAVIGATION.
        // It then fills the card for the current aspect.
        readMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterLeanbackMode();
                showAspectCard();
            }
        });
        // The aspect-card views must be bound before the read-more button or isValid can use them.
        aspectCard = view.findViewById(R.id.aspect_card);
        aspectCardHeaderImage = (ImageView) view.findViewById(R.id.aspect_card_header_image);
        aspectCardTitle = (TextView) view.findViewById(R.id.aspect_card_title);
        aspectCardDescription = (TextView) view.findViewById(R.id.aspect_card_description);
        return view;
    }

    /**
     * Called by the splash view after the fade started in isValid. It restores the system bars and
     * hides the menu, then pops this fragment. Nothing happens when the fragment has no
     * FragmentManager.
     */
    @Override
    public void onFadedOut() {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            exitImmersiveMode();
            fm.popBackStack();
        }
    }

    /**
     * Stage 2 fades the tooltip layout in. Stages 1 and 3 cross-fade the tooltip: 250 ms out, swap
     * the text, 250 ms in. Any other stage ends onboarding with a 1000 ms fade-out and records
     * completion.
     */
    @Override
    public void onStageChanged(int stage) {
        try {
            // Set before the branch so that every stage except the last leaves onboarding marked
            // as running.
            onboardingInProgress = true;
            ObjectAnimator animator;
            if (stage == 2) {
                animator = ObjectAnimator.ofFloat(tooltipLayout, "alpha", 0, 1);
                animator.setDuration(500);
                animator.setInterpolator(new AccelerateDecelerateInterpolator());
            } else if (stage == 1) {
                animator = ObjectAnimator.ofFloat(tooltip, "alpha", 1, 0);
                animator.setDuration(250);
                animator.setInterpolator(new AccelerateDecelerateInterpolator());
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) { }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // getText throws when the fragment is no longer attached; that exception
                        // is ignored here, so the text is simply not swapped.
                        try {
                            tooltip.setText(getText(R.string.STATIC_EXPLAIN_NEXT_ASPECT));
                            ObjectAnimator mAnimator = ObjectAnimator.ofFloat(tooltip, "alpha", 0, 1);
                            mAnimator.setDuration(250);
                            mAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                            mAnimator.start();
                        } catch (Exception ignored) {}
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) { }

                    @Override
                    public void onAnimationRepeat(Animator animation) { }
                });
            } else if (stage == 3) {
                animator = ObjectAnimator.ofFloat(tooltip, "alpha", 1, 0);
                animator.setDuration(250);
                animator.setInterpolator(new AccelerateDecelerateInterpolator());
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) { }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        try {
                            tooltip.setText(getText(R.string.STATIC_EXPLAIN_OPPOSITE_ASPECT));
                            ObjectAnimator mAnimator = ObjectAnimator.ofFloat(tooltip, "alpha", 0, 1);
                            mAnimator.setDuration(250);
                            mAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                            mAnimator.start();
                        } catch (Exception ignored) {}
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) { }

                    @Override
                    public void onAnimationRepeat(Animator animation) { }
                });
            } else {
                onboardingInProgress = false;
                animator = ObjectAnimator.ofFloat(tooltipLayout, "alpha", 1, 0);
                animator.setDuration(1000);
                animator.setInterpolator(new AccelerateDecelerateInterpolator());
                animator.start();
                ((BaseActivity) getActivity()).getPrefsEditor().putBoolean("PREF_ONBOARDED_NAVIGATOR", true).commit();
                // Returns early because this branch already started its own animator.
                return;
            }
            animator.start();
        } catch (Exception ignored) {}
    }

    /**
     * Rebuilds the view from scratch. It sets onboarding and the calculator, clears and re-adds
     * the splashes, sets the compare styling for two splashes, then applies the mode and morphs to
     * selectedAspect.
     */
    protected void setupSplashView(NavigableSplashView splashView, ArrayList<Splash> splashes, boolean includeOnboarding) {
        if (includeOnboarding) {
            // Onboarding is forced when it was still running before recreation or has never been
            // completed.
            if (onboardingInProgress || !((BaseActivity) getActivity()).getPrefs().getBoolean("PREF_ONBOARDED_NAVIGATOR", false)) {
                splashView.setRequiresOnboard(true);
            }
            splashView.setOnboardingCallback(this);
        }
        splashView.setSplashCalculator(splashCalculator);
        splashView.clearSplashes();

        // Add the splashes
        for (int i = splashes.size() - 1; i >= 0; i--) {
            splashView.addSplash(splashes.get(i));
        }

        // Compare mode
        if (splashes.size() == 2) {
            SparseArray<SparseArray<String>> aspectScoreDescriptions = Splash.getLevelsByType(splashes.get(0), mode);
            SparseArray<SparseIntArray> aspectScoresAndColourCodes = Splash.getScoresByType(splashes.get(0), mode);
            SparseArray<String> aspectDescriptions = aspectScoreDescriptions.get(Lookup.ScoreType.ASPECT.ordinal());
            SparseIntArray aspectScores = aspectScoresAndColourCodes.get(Lookup.ScoreType.ASPECT.ordinal());

            // Looks for the aspect with the highest score in the first splash. Because the test is
            // >=, a tie goes to the later key: for scores {0:40, 3:70, 5:70}, colourIndex ends as
            // 5. An empty score array leaves index 0.
            Integer highestScore = 0, colourIndex = 0;
            for (int i = 0; i < aspectScores.size(); i++) {
                Integer score = aspectScores.valueAt(i);
                if (score >= highestScore) {
                    highestScore = score;
                    colourIndex = aspectScores.keyAt(i);
                }
            }

            splashView.setSplashFill2Colour(splashView.getCategoryColour(colourIndex));
            // 128 of 255 makes the second fill about half transparent.
            splashView.setSplashFill2Alpha(128);
            splashView.setBorderColour(Color.WHITE);
            splashView.setBorderWidth(0.5F);
        }
        splashView.setSplashType(mode, true);
        splashView.animateAspectMorph(selectedAspect);
    }

    public void setSplashCalculator(SplashCalculator splashCalculator) {
        this.splashCalculator = splashCalculator;
    }

    public void setMode(Lookup.Code mode) {
        this.mode = mode;
    }

    /**
     * Any index outside 0 to 7 returns "", so updateTitle shows just the percentage, as in "65% ".
     */
    protected String getAspectTitle(int aspect) {
        int resId;
        switch (aspect) {
            case 0: resId = R.string.ASPECT_0;break;
            case 1: resId = R.string.ASPECT_1;break;
            case 2: resId = R.string.ASPECT_2;break;
            case 3: resId = R.string.ASPECT_3;break;
            case 4: resId = R.string.ASPECT_4;break;
            case 5: resId = R.string.ASPECT_5;break;
            case 6: resId = R.string.ASPECT_6;break;
            case 7: resId = R.string.ASPECT_7;break;
            default: return "";
        }
        return getString(resId);
    }

    /**
     * A non-null list replaces the stored one. The splash view is then rebuilt with onboarding
     * enabled and given a fresh touch listener.
     */
    protected void setSplashes(ArrayList<Splash> splashes) {
        if (splashes != null) {
            this.splashes = splashes;
        }
        if (splashView != null) {
            setupSplashView(splashView, splashes, true);
        }
        splashView.setOnTouchListener(createTouchListener());
    }

    /**
     * Back handling. It returns true when it took an action itself: closing the card, or starting
     * the fade-out and telling MainActivity. It returns false when already exiting or when the
     * splash zoom is exactly 1.
     */
    @Override
    public boolean isValid() {
        if (isAspectCardVisible()) {
            hideAspectCard();
            enterImmersiveMode();
            return true;
        } else if (exiting || splashView.getSplashZoom() == 1) {
            return false;
        } else {
            exiting = true;
            splashView.fadeOutThen(this);
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null) {
                mainActivity.onNavigatorExit();
            }
            return true;
        }
    }

    /**
     * In E, U or O mode it first tries a mode-specific name, such as
     * "ASPECT_4_DESCRIPTION_UNDERLYING" for index 4 in U. A missing string or "EMPTY" falls
     * through to the general description.
     */
    protected String getAspectDescription(int index) {
        if (mode != Lookup.Code.EUO) {
            String modifier;
            switch (mode) {
                case E: modifier = "EVERYDAY";break;
                case U: modifier = "UNDERLYING";break;
                case O: modifier = "OVEREXTENDED";break;
                default: modifier = null;
            }
            if (modifier != null) {
                int resId = getResources().getIdentifier("ASPECT_" + index + "_DESCRIPTION_" + modifier, "string", getActivity().getPackageName());
                if (resId != 0) {
                    String description = getString(resId);
                    if (!description.equals("EMPTY")) {
                        return description;
                    }
                }
            }
        }
        int generalResId;
        switch (index) {
            case 0: generalResId = R.string.ASPECT_0_DESCRIPTION;break;
            case 1: generalResId = R.string.ASPECT_1_DESCRIPTION;break;
            case 2: generalResId = R.string.ASPECT_2_DESCRIPTION;break;
            case 3: generalResId = R.string.ASPECT_3_DESCRIPTION;break;
            case 4: generalResId = R.string.ASPECT_4_DESCRIPTION;break;
            case 5: generalResId = R.string.ASPECT_5_DESCRIPTION;break;
            case 6: generalResId = R.string.ASPECT_6_DESCRIPTION;break;
            case 7: generalResId = R.string.ASPECT_7_DESCRIPTION;break;
            default: return "";
        }
        return getString(generalResId);
    }

    /**
     * Called from onCreate before any saved state is read; enterImmersiveMode needs the activity
     * to be a MainActivity.
     */
    protected void initialize() {
        setHasOptionsMenu(true);
        menuResId = R.menu.splash_navigator;
        enterImmersiveMode();
    }

    /**
     * Indexes outside 0 to 7 reuse the first card image.
     */
    protected int getAspectCardImage(int index) {
        switch (index) {
            case 0: return R.drawable.aspect_card_0;
            case 1: return R.drawable.aspect_card_1;
            case 2: return R.drawable.aspect_card_2;
            case 3: return R.drawable.aspect_card_3;
            case 4: return R.drawable.aspect_card_4;
            case 5: return R.drawable.aspect_card_5;
            case 6: return R.drawable.aspect_card_6;
            case 7: return R.drawable.aspect_card_7;
            default: return R.drawable.aspect_card_0;
        }
    }

    /**
     * Every event re-applies immersive mode, because touching the screen can bring the bars back.
     * setSelectedAspect runs only when the visible aspect actually changes, so dragging within one
     * aspect does not restart the fade. Returning true consumes every event.
     */
    protected View.OnTouchListener createTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                enterImmersiveMode();
                splashView.handleTouch(motionEvent);
                int detectedAspect = splashView.getVisibleAspect();
                if (selectedAspect != detectedAspect) {
                    setSelectedAspect(detectedAspect);
                }
                return true;
            }
        };
    }

    protected void animateProgress() {
        // The text is replaced while the container is still transparent from the fade-out, and
        // only then faded in over 500 ms.
        updateDescriptionText();

        ObjectAnimator descriptionAlphaAnimator = ObjectAnimator.ofFloat(aspectDescriptionContainer, "alpha", 0f, 1f);
        descriptionAlphaAnimator.setDuration(500);
        descriptionAlphaAnimator.setInterpolator(new DecelerateInterpolator());

        // With no splashes only the title and description are refreshed.
        if (splashView != null && splashes.size() > 0) {
            SparseIntArray aspectScores = Splash.getScoresByType(splashes.get(0), mode).get(Lookup.ScoreType.ASPECT.ordinal());
            // ObjectAnimator calls setPercentageTextInt by reflection, so the property name must
            // match that setter. With percentage 40 and a score of 70, the title counts up from 40
            // to 70 over 250 ms. A missing aspect key reads as 0 from SparseIntArray.
            ObjectAnimator progressAnimator = ObjectAnimator.ofInt(this, "percentageTextInt", percentage, aspectScores.get(selectedAspect));
            progressAnimator.setDuration(250);
            progressAnimator.setInterpolator(new DecelerateInterpolator());

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(progressAnimator, descriptionAlphaAnimator);
            animatorSet.start();
        }
    }

    /**
     * When called from onCreate no views exist yet, so only the index is stored; setupSplashView
     * later morphs to it.
     */
    public void setSelectedAspect(int aspect) {
        selectedAspect = aspect;
        fadeOutDescription(); // animateProgress runs when the fade-out ends

        // A touch-driven change already matches the visible aspect, so the morph runs only when
        // the aspect is chosen from code.
        if (splashView != null && splashView.getVisibleAspect() != selectedAspect) {
            splashView.animateAspectMorph(aspect);
        }
    }

    protected void updateTitle() {
        // For percentage 65 and aspect 2, the title becomes "65% " followed by the ASPECT_2
        // string.
        String header = percentage + "% ";
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.setTitle(header + getAspectTitle(selectedAspect));
        }
    }

    /**
     * Requires the fragment to be attached to a MainActivity. On API levels above KITKAT it hides
     * both the status bar and the navigation bar; with the IMMERSIVE flag a swipe brings them
     * back.
     */
    public void enterImmersiveMode() {
        ((MainActivity) getActivity()).setMenuVisible(true);
        ((MainActivity) getActivity()).setTranslucentStatusBar(false);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }

    /**
     * Hides the menu and clears all system-UI flags, undoing enterImmersiveMode before the
     * fragment is popped.
     */
    public void exitImmersiveMode() {
        ((MainActivity) getActivity()).setMenuVisible(false);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * Uses the same flags as immersive mode except HIDE_NAVIGATION, so the navigation bar stays
     * visible. Menu visibility is left unchanged.
     */
    public void enterLeanbackMode() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }

    /**
     * Does nothing until the container is bound, which also means animateProgress is not reached.
     * Otherwise the 250 ms fade ends by calling animateProgress.
     */
    protected void fadeOutDescription() {
        if (aspectDescriptionContainer != null) {
            Animator.AnimatorListener listener = new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) { }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animateProgress();
                }

                @Override
                public void onAnimationCancel(Animator animation) { }

                @Override
                public void onAnimationRepeat(Animator animation) { }
            };

            ObjectAnimator animator = ObjectAnimator.ofFloat(aspectDescriptionContainer, "alpha", 1f, 0f);
            animator.setDuration(250);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addListener(listener);
            animator.start();
        }
    }

    /**
     * One splash gives the self text; two or more give the compare text for the first two. Each
     * name is the value of the learner's first name entry.
     */
    protected void updateDescriptionText() {
        updateTitle();
        if (splashes.size() > 0) {
            SparseArray<SparseArray<String>> scoreDescriptions = Splash.getLevelsByType(splashes.get(0), mode);
            SparseArray<String> aspectScoreDescriptionsA = scoreDescriptions.get(Lookup.ScoreType.ASPECT.ordinal());
            String nameA = splashes.get(0).getLearner().getNames().get(0).getValue();

            if (splashes.size() == 1) {
                setSelfTapText(aspectScoreDescriptionsA, nameA);
            } else if (splashes.size() > 1) {
                SparseArray<String> aspectScoreDescriptionsB = Splash.getLevelsByType(splashes.get(1), mode).get(Lookup.ScoreType.ASPECT.ordinal());
                String nameB = splashes.get(1).getLearner().getNames().get(0).getValue();
                setCompareTapText(aspectScoreDescriptionsA, aspectScoreDescriptionsB, nameA, nameB);
            }
        }
    }

    /**
     * The card's visibility is the state that isValid checks first. These fields are bound in
     * bindViews.
     */
    private View aspectCard;
    private ImageView aspectCardHeaderImage;
    private TextView aspectCardTitle;
    private TextView aspectCardDescription;

    /**
     * Fills the card from selectedAspect each time it opens, so it always matches the current
     * aspect.
     */
    protected void showAspectCard() {
        aspectCardHeaderImage.setImageResource(getAspectCardImage(selectedAspect));
        aspectCardTitle.setText(getAspectTitle(selectedAspect));
        aspectCardDescription.setText(getAspectDescription(selectedAspect));
        aspectCard.setVisibility(View.VISIBLE);
    }
    protected void hideAspectCard() {
        aspectCard.setVisibility(View.GONE);
    }
    protected boolean isAspectCardVisible() {
        return aspectCard.getVisibility() == View.VISIBLE;
    }

    /**
     * Ends the splash view's touch-point pulse, if it is running.
     */
    protected void stopTouchAnimation() {
        if (splashView != null) {
            splashView.stopTouchAnimation(false);
        }
    }

    /**
     * Lays the toolbar out again so that items changed in place (such as a new title) take their
     * new size. The menu is not rebuilt: onPrepareOptionsMenu would replace those items with fresh
     * ones from menuResId.
     */
    protected void refreshOptionsMenu() {
        Activity activity = getActivity();
        if (activity != null) {
            View toolbar = activity.findViewById(R.id.toolbar_actionbar);
            if (toolbar != null) {
                toolbar.requestLayout();
            }
        }
    }

    /**
     * Restored values fill only fields that are still null, so a splash list or calculator already
     * set on the instance is kept. Without saved state, only the splashes come from the arguments;
     * the calculator has to be supplied through setSplashCalculator.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialize();
        if (savedInstanceState != null) {
            if (splashes == null) {
                splashes = (ArrayList<Splash>) savedInstanceState.getSerializable("splashes");
            }
            if (splashCalculator == null) {
                splashCalculator = (SplashCalculator) savedInstanceState.getSerializable("splashCalculator");
            }
            // No views exist at this point, so this only stores the aspect for setupSplashView to
            // morph to.
            setSelectedAspect(savedInstanceState.getInt("selectedAspect", 0));
            if (savedInstanceState.getBoolean("onboardingInProgress", false)) {
                onboardingInProgress = true;
            }
        } else if (getArguments() != null) {
            splashes = (ArrayList<Splash>) getArguments().getSerializable("splashes");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes items added by the activity or other fragments, so only this fragment's menu is
        // shown.
        menu.clear();
        inflater.inflate(menuResId, menu);
        this.menu = menu;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return bindViews(inflater.inflate(R.layout.fragment_splash_navigator, container, false));
    }

    @Override
    public void onDestroy() {
        // Hides the card and detaches the callback and listeners, so the views no longer call back
        // into this destroyed fragment.
        hideAspectCard();
        if (splashView != null) {
            splashView.setOnboardingCallback(null);
        }
        if (splashView != null) {
            splashView.setOnTouchListener(null);
        }
        if (readMoreButton != null) {
            readMoreButton.setOnClickListener(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_tips:
                // The tips item restarts onboarding at the current aspect, and the view then
                // reports stages through onStageChanged.
                splashView.startOnboarding(selectedAspect);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The menu is cleared and inflated again every time it is prepared, so items changed in
        // place do not last.
        menu.clear();
        getActivity().getMenuInflater().inflate(menuResId, menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the system-UI flags and the title on return, since another screen may have
        // changed both.
        enterImmersiveMode();
        updateTitle();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored under the same keys that onCreate reads back. Null fields are left out, so
        // onCreate then keeps whatever the instance already has.
        if (splashes != null) {
            outState.putSerializable("splashes", splashes);
        }
        if (splashCalculator != null) {
            outState.putSerializable("splashCalculator", splashCalculator);
        }

        outState.putInt("selectedAspect", selectedAspect);
        outState.putBoolean("onboardingInProgress", onboardingInProgress);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Setter target for the "percentageTextInt" animator in animateProgress. It refreshes the
     * title on each animation step.
     */
    public void setPercentageTextInt(int percentage) {
        this.percentage = percentage;
        updateTitle();
    }
}
