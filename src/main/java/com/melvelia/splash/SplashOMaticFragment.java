package com.melvelia.splash;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.view.MotionEventCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melvelia.splash.model.Lookup;
import com.melvelia.splash.model.Scorecard;
import com.melvelia.splash.model.Splash;

import java.util.ArrayList;

/**
 * Editor for a single Splash: an editable main view, a mini preview in the bottom sheet header, a
 * name field and eight aspect sliders. Being Validatable lets it intercept back navigation.
 */
public class SplashOMaticFragment extends Fragment implements Validatable
    {
    /**
     * Action bar height divided by screen height, set in setupBottomSheet and read by onSlide to
     * decide when the navigation hides.
     */
    private double actionBarRatio;
    /**
     * Set once the user confirms discarding, so the next isValid call returns false and back
     * navigation can proceed.
     */
    private boolean discardConfirmed;
    private BottomSheetBehavior bottomSheet;
    private LinearLayout drawer;
    private LinearLayout drawerHeader;
    private ImageButton saveButton;
    /**
     * Read only in onCreateView; when true the top-right button starts with the white save icon.
     */
    private boolean saveIconVisible;

    private Splash splash;
    private SplashCalculator splashCalculator;
    private EditableSplashView splashView;
    private SplashView miniSplashView;
    private EditText nameEdit;
    private ArrayList<SeekBar> sliders;
    private ArrayList<TextView> sliderTexts;

    // Fragment initialisation parameters
    private static final String ARG_SPLASH = "splash";

    /**
     * The splash goes into the arguments as a Serializable so onCreate can read it back. The
     * fragment cannot be recreated unless Splash serialises.
     */
    public static SplashOMaticFragment newInstance (Splash splash)
        {
        SplashOMaticFragment fragment = new SplashOMaticFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_SPLASH, splash);
        fragment.setArguments(args);
        return fragment;
        }

    /**
     * The background is only enabled if its drawable loads. Nothing happens while the fragment is
     * detached and getActivity() is null.
     */
    private void updateBackground ()
        {
        MainActivity parent = (MainActivity) getActivity();
        if (parent != null)
            {
            if (parent.getBitmap(R.drawable.splash_background) != null)
                {
                splashView.setShowSplashBackground(true);
                }
            }
        }

    /**
     * Clears the view first so it shows only this splash. The calculator is set before the splash
     * is added.
     */
    private void bindSplash (SplashView splashView, Splash splash)
        {
        splashView.setSplashCalculator(splashCalculator);
        splashView.clearSplashes();
        splashView.addSplash(splash);
        }

    /**
     * The mandala and the 0.15 canvas padding are only turned on together, and only if the mandala
     * drawable loads.
     */
    private void updateMandala ()
        {
        MainActivity parent = (MainActivity) getActivity();
        if (parent != null)
            {
            if (parent.getBitmap(R.drawable.splash_mandala) != null)
                {
                splashView.setShowSplashMandala(true);
                splashView.setCanvasPaddingFactor(0.15f);
                }
            }
        }

    /**
     * Needs drawerHeader and bottomSheet to be assigned already. saveButton and nameEdit are only
     * used inside the callbacks, so they can be assigned afterwards.
     */
    private void setupBottomSheet ()
        {
        // Calc the ratio of action bar to screen size
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);
        int screenHeight = outSize.y;
        // Example: a 168 px action bar on a 1920 px screen gives 0.0875. If the theme has no
        // action bar size the ratio is 0.
        actionBarRatio = ((double) getActionBarSize()) / ((double) screenHeight);

        // Set all the transparency to max (some loading effects need it at 0)
        drawerHeader.getBackground().setAlpha(255);

        // Setup the listener to handle navigation visibility
        bottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback()
            {
                @Override
                public void onSlide(View bottomSheet, float slideOffset)
                {
                    // Hide the navigation as the sheet is swiped up
                    if (slideOffset >= (1.0 - (actionBarRatio * 2.0)))
                        {
                        ((MainActivity) getActivity()).setNavigationVisible(false);
                        }
                    else
                        {
                        ((MainActivity) getActivity()).setNavigationVisible(true);
                        }
                }

                @Override
                public void onStateChanged(View bottomSheet, int newState)
                {
                    switch (newState)
                        {
                        // Swap the top button to the save icon when expanded
                        case BottomSheetBehavior.STATE_EXPANDED:
                            {
                            saveButton.setImageResource(R.drawable.ic_save_grey600_24dp);
                            }
                            break;
                        // Swap the top button to the tune icon and hide the keyboard when collapsed
                        case BottomSheetBehavior.STATE_COLLAPSED:
                            {
                            saveButton.setImageResource(R.drawable.ic_tune_grey600_24dp);
                            // Moves focus off the name field so it does not keep focus in the
                            // closed sheet before the keyboard is hidden.
                            drawerHeader.requestFocus();
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(nameEdit.getWindowToken(),0);
                            }
                            break;
                        }
               }
            });
        }

    /**
     * Must run after splashView and miniSplashView are assigned. onCreateView calls it before
     * setSplash.
     */
    private void setupListeners ()
        {
        // Update decorative settings and features
        updateMandala();
        updateBackground();

        // Handle splash touches
        splashView.setOnTouchListener(new View.OnTouchListener()
            {
            @Override
            public boolean onTouch(View view, MotionEvent event)
                {
                EditableSplashView splashView = (EditableSplashView) view;
                // Touches always edit the first splash (index 0). While the view handles the
                // touch, parents are told not to intercept it, so a drag is not taken over by an
                // enclosing scroll or sheet.
                boolean handled = splashView.onTouchSplash(event, 0);
                view.getParent().requestDisallowInterceptTouchEvent(handled);

                // Check if the event is complete
                int action = MotionEventCompat.getActionMasked(event);
                // The preview and sliders update only when the gesture ends, not on every move.
                if (action == MotionEvent.ACTION_UP)
                    {
                    // Refresh the mini splash preview
                    refreshMiniPreview();

                    // Update the slider positions
                    updateSliders();
                    }

                return handled;
                }
            });

        // Show/hide the drawer when the mini splashview is clicked
        miniSplashView.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick(View view)
                {
                // Toggle the sheet between expanded and collapsed
                if (bottomSheet != null)
                    {
                    int state = bottomSheet.getState();
                    switch (state)
                        {
                        case BottomSheetBehavior.STATE_EXPANDED:
                            {
                            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                            }
                            break;
                        case BottomSheetBehavior.STATE_COLLAPSED:
                            {
                            bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                            }
                            break;
                        }
                    }
                }
            });
        }

    private void setupEditor ()
        {
        // Set the existing name
        if (splash.getLearner() != null)
            {
            nameEdit.setText(splash.getLearner().joinNames());
            }

        // When the text box is touched, expand the drawer
        nameEdit.setOnTouchListener(new View.OnTouchListener()
            {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
                {
                if (bottomSheet != null)
                    {
                    // The first touch on a collapsed sheet expands it and hands the same event to
                    // the field directly. It returns true so the event is not delivered a second
                    // time.
                    if (bottomSheet.getState() == BottomSheetBehavior.STATE_COLLAPSED)
                        {
                        bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                        nameEdit.onTouchEvent(motionEvent);
                        return true;
                        }
                    }

                return false;
                }
            });

        // Attach the text change listener
        nameEdit.addTextChangedListener(new TextWatcher()
            {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count)
                {
                String textVal = nameEdit.getText().toString();
                // A blank or whitespace-only name stores the default name, while the field keeps
                // showing what was typed.
                if (textVal.trim().length() < 1) textVal = getString(R.string.DEFAULT_SPLASH_NAME);
                if (splash.getLearner() != null) splash.getLearner().setNames(textVal);
                }

            @Override
            public void afterTextChanged(Editable s)
                {
                }
            });

        // Set the range of each slider and attach its change listener
        for (SeekBar slider : sliders)
            {
            // Progress runs 0..99 (9 * 11 = 99). Adding one gives values 1..100.
            slider.setMax(9 * 11);
            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                    if (fromUser)
                        {
                        // Get the value between 1 and 100 and apply it to the splash
                        int newVal = (progress + 1);
                        // The aspect index comes from the slider's tag, so
                        // "splash_o_matic_slider_3" gives 3. A tag outside this pattern makes
                        // parseInt throw. The same index picks the matching text view.
                        int aspect = Integer.parseInt(((String) seekBar.getTag()).replace("splash_o_matic_slider_", ""));
                        // While dragging, only the main view's aspect changes. The mini preview is
                        // refreshed on release.
                        splashView.setAspectValue(splashView.splashes.get(0), aspect, newVal, true, false);

                        // Apply the new value to the text box
                        sliderTexts.get(aspect).setText(String.valueOf(newVal));
                        }
                    }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                    {

                    }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    // Recalculate the score sums etc. based on the slider result
                    int aspect = Integer.parseInt(((String) seekBar.getTag()).replace("splash_o_matic_slider_", ""));
                    int newVal = seekBar.getProgress() + 1;
                    // On release the final value is applied again with the last flag set to true,
                    // which the drag updates leave false.
                    splashView.setAspectValue(splashView.splashes.get(0), aspect, newVal, true, true);

                    // Refresh the mini preview
                    refreshMiniPreview();

                    // Apply the new value to the text box
                    sliderTexts.get(aspect).setText(String.valueOf(newVal));
                    }
                });
            }

        // The sliders reflect the values on the first load
        updateSliders();

        // Expand the drawer when it's collapsed, otherwise save and close
        saveButton.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick(View view)
                {
                // Without a bottom sheet the button always saves.
                if (bottomSheet != null)
                    {
                    if (bottomSheet.getState() == BottomSheetBehavior.STATE_COLLAPSED)
                        {
                        bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }
                    else
                        {
                        saveAndClose();
                        }
                    }
                else
                    {
                    saveAndClose();
                    }
                }
            });
        }

    /**
     * Invalidate the mini preview thumbnail
     */
    private void refreshMiniPreview ()
        {
        // The fill colour is worked out in a task posted to the UI thread, which redraws the
        // preview once it is set. The rebuild and invalidate below do not wait for it. If there
        // are no aspect totals, the colour stays unchanged.
        if (miniSplashView != null)
            {
            // Calculate the main colour on the UI thread, after the edits in progress
            miniSplashView.post(new Runnable()
                {
                @Override
                public void run()
                    {
                    SparseIntArray aspectTotals = Splash.getScoresByType(splash, Lookup.Code.EUO)
                            .get(Lookup.ScoreType.ASPECT.ordinal());
                    if (aspectTotals != null)
                        {
                        Integer dominantAspect = Splash.findMaxKey(aspectTotals);
                        miniSplashView.setSplashFillColour(miniSplashView.getCategoryColour(dominantAspect));
                        miniSplashView.invalidateSafely();
                        }
                    }
                });

            // Redraw the thumbnail
            miniSplashView.rebuildSplashPaths();
            miniSplashView.invalidateSafely();
            }
        }

    /**
     * Invalidate the main splash view
     */
    private void refreshMainView ()
        {
        splashView.rebuildSplashPaths();
        splashView.invalidateSafely();
        }

    /**
     * Every scorecard is rebuilt before saving so the stored scores reflect the edits. Failures
     * are printed and return false, and saveAndClose then keeps the screen open.
     */
    private boolean saveSplashToFile ()
        {
        // Rebuild the scorecard for this splash and save it
        try
            {
            for (Scorecard scorecard : splash.getPersonas())
                {
                scorecard.rebuildScores();
                }
            return Splash.save(splash,getActivity(),"Splash-O-Matic", true);
            }
        catch (Exception e)
            {
            e.printStackTrace();
            return false;
            }
        }

    /**
     * Saves first, then, once saved, pops every back stack entry (null with INCLUSIVE).
     * popBackStack is asynchronous, so getActivity() is still available for hiding the keyboard
     * and restoring navigation.
     */
    private void saveAndClose ()
        {
        // Save the file; if that fails, say so and keep the edits open
        if (!saveSplashToFile())
            {
            Toast.makeText(getActivity(), R.string.STATIC_API_ERROR_TITLE, Toast.LENGTH_SHORT).show();
            return;
            }

        // Close the fragment
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        // Hide the keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);

        // Show the main navigation
        ((MainActivity) getActivity()).setNavigationVisible(true);
        }

    /**
     * Requires sliders and sliderTexts to exist, and no more aspect entries than the eight
     * sliders.
     */
    private void updateSliders ()
        {
        SparseIntArray aspectTotals = Splash.getScoresByType(splash, Lookup.Code.EUO)
                .get(Lookup.ScoreType.ASPECT.ordinal());

        for (int i = 0; i < aspectTotals.size(); i++)
            {
            int total = aspectTotals.get(aspectTotals.indexOfKey(i));
            // Inverse of the +1 in the slider listener: a total of 50 sets progress 49.
            sliders.get(i).setProgress(total - 1);
            sliderTexts.get(i).setText(String.valueOf(total));
            }
        }

    /**
     * Calculate the action bar's size in pixels
     * @return The pixel length that the action bar occupies
     */
    private int getActionBarSize ()
        {
        TypedValue tv = new TypedValue();
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            {
            return TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            }
        else
            {
            return 0;
            }
        }

    /**
     * Load a new SplashCalcultor with the fragment
     */
    public void setSplashCalculator(SplashCalculator newCalc)
        {
        splashCalculator = newCalc;
        }

    /**
     * Swap the Splash to display
     */
    public void setSplash(Splash newSplash)
        {
        if (newSplash != null)
            {
            splash = newSplash;
            }

        if (newSplash != null)
            {
            if (splashView != null)
                {
                bindSplash(splashView, splash);
                }

            if (miniSplashView != null)
                {
                // Hide the border and circle
                miniSplashView.setBorderColour(Color.TRANSPARENT);
                miniSplashView.setDrawCircle(false);

                // Bind the splash to the previews
                bindSplash(miniSplashView, splash);
                refreshMiniPreview();
                }

            // When called from onCreateView the sliders do not exist yet and this is skipped.
            // setupEditor fills them on first load instead.
            if (sliders != null && sliderTexts != null)
                {
                updateSliders();
                }
            }
        }

    @Override
    public boolean isValid()
        {
        // If the drawer is open, then close it and return true
        if (bottomSheet != null && bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED)
            {
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            return true;
            }

        if (discardConfirmed) return false;

        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.STATIC_CANCEL_ARE_YOU_SURE))
                .setPositiveButton(R.string.STATIC_CONFIRM_DISCARD_CHANGES,
                        new DialogInterface.OnClickListener()
                        {
                        public void onClick(DialogInterface dialog, int which)
                            {
                            discardConfirmed = true;
                            getActivity().onBackPressed();
                            }
                        })
                .setNegativeButton(R.string.STATIC_RESUME_EDITING, null).show();

        // Stay on this screen until the user confirms
        return true;
        }

    @Override
    public void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Restore the prior Splash being viewed
        if (savedInstanceState != null)
            {
            // Fields already set keep their values. Saved state is preferred over the arguments,
            // which hold only the splash passed to newInstance.
            if (splash == null) splash = (Splash) savedInstanceState.getSerializable(ARG_SPLASH);
            // The calculator is restored only from saved state. Otherwise it must come through
            // setSplashCalculator.
            if (splashCalculator == null) splashCalculator = (SplashCalculator) savedInstanceState.getSerializable("splashCalculator");
            }
        else if (getArguments() != null)
            {
            splash = (Splash) getArguments().getSerializable(ARG_SPLASH);
            }
        }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
        {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears items added by others so only this screen's menu shows.
        menu.clear();
        inflater.inflate(R.menu.splash_o_matic, menu);
        }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
        // The order matters. The sheet setup needs drawer and header, the listeners and setSplash
        // need both splash views, and setupEditor needs the name field, sliders, texts and save
        // button.
        View view = inflater.inflate(R.layout.fragment_splash_o_matic, container,false);

        // Setup the bottom sheet
        drawer = (LinearLayout) view.findViewById(R.id.splash_o_matic_drawer);
        bottomSheet = BottomSheetBehavior.from(drawer);
        drawerHeader = (LinearLayout) view.findViewById(R.id.splash_o_matic_drawer_header);
        setupBottomSheet();

        // Setup the splashView and mini preview
        splashView = (EditableSplashView) view.findViewById(R.id.splash_o_matic_splash_view);
        miniSplashView = (SplashView) view.findViewById(R.id.splash_o_matic_mini_splash_view);
        setupListeners();
        setSplash(splash);

        // Setup the editing fields
        nameEdit = (EditText) view.findViewById(R.id.splash_o_matic_edit_name);

        // Initialise the sliders
        sliders = new ArrayList<>();
        // A list index equals both the aspect index and the number in the slider's tag.
        // sliderTexts uses the same indices.
        sliders.add(0, (SeekBar) view.findViewById(R.id.splash_o_matic_slider_0));
        sliders.add(1, (SeekBar) view.findViewById(R.id.splash_o_matic_slider_1));
        sliders.add(2, (SeekBar) view.findViewById(R.id.splash_o_matic_slider_2));
        sliders.add(3, (SeekBar) view.findViewById(R.id.splash_o_matic_slider_3));
        sliders.add(4, (SeekBar) view.findViewById(R.id.splash_o_matic_slider_4));
        sliders.add(5, (SeekBar) view.findViewById(R.id.splash_o_matic_slider_5));
        sliders.add(6, (SeekBar) view.findViewById(R.id.splash_o_matic_slider_6));
        sliders.add(7, (SeekBar) view.findViewById(R.id.splash_o_matic_slider_7));

        // Initialise the slider value showers
        sliderTexts = new ArrayList<>();
        sliderTexts.add(0, (TextView) view.findViewById(R.id.splash_o_matic_slider_text_0));
        sliderTexts.add(1, (TextView) view.findViewById(R.id.splash_o_matic_slider_text_1));
        sliderTexts.add(2, (TextView) view.findViewById(R.id.splash_o_matic_slider_text_2));
        sliderTexts.add(3, (TextView) view.findViewById(R.id.splash_o_matic_slider_text_3));
        sliderTexts.add(4, (TextView) view.findViewById(R.id.splash_o_matic_slider_text_4));
        sliderTexts.add(5, (TextView) view.findViewById(R.id.splash_o_matic_slider_text_5));
        sliderTexts.add(6, (TextView) view.findViewById(R.id.splash_o_matic_slider_text_6));
        sliderTexts.add(7, (TextView) view.findViewById(R.id.splash_o_matic_slider_text_7));

        // Use the white save icon if requested
        saveButton = (ImageButton) view.findViewById(R.id.splash_o_matic_drawer_top_right_button);
        if (saveIconVisible) saveButton.setImageResource(R.drawable.ic_save_white_24dp);
        setupEditor();

        return view;
        }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
        {
        // Handle item selection
        switch (item.getItemId())
            {
            // Regenerate random scores and apply them to the splash
            case R.id.action_randomise_scores:
                {
                // Every scorecard gets new scores. The main view, preview and sliders are then
                // redrawn from them.
                for (Scorecard scorecard : splash.getPersonas())
                    {
                    scorecard.generateScores(-1);
                    }
                refreshMainView();
                refreshMiniPreview();
                updateSliders();
                }
                return true;
            case R.id.action_save_splash:
                { saveAndClose(); }
                // After saving and closing, the result still comes from super.
                break;

            default:
                break;
            }
        return super.onOptionsItemSelected(item);
        }

    @Override
    public void onSaveInstanceState (Bundle saveState)
        {
        super.onSaveInstanceState(saveState);

        // Save the splash and its calculator
        if (splash != null) saveState.putSerializable(ARG_SPLASH,splash);
        if (splashCalculator != null) saveState.putSerializable("splashCalculator",splashCalculator);
        }
    }
