/*
 * Collects the user's first name and, if they are on a workshop, a practitioner name, then passes
 * both to MainActivity.showSpeedReading. practitionerMode is set through setPractitionerMode and
 * restored from saved state. It swaps the intro and instruction texts and turns the start button
 * into a dialog choice between two reading paths. setupCard binds the input fields, and the start
 * button calls showConfirmDialog. That method checks the inputs and either goes on or shows a
 * dialog naming the missing value.
 */
package com.melvelia.splash;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

public class WelcomePage3Fragment extends Fragment {
    private boolean practitionerMode;

    private CheckBox workshopCheckBox;
    private EditText practitionerNameInput;
    private EditText nameInput;

    public static WelcomePage3Fragment newInstance() {
        return new WelcomePage3Fragment();
    }

    /**
     * Activity.runOnUiThread runs the block at once when called on the UI thread, as it is from
     * the start button's click handler.
     */
    private void showConfirmDialog() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The fields stay null when the card or its views are absent, so each read falls
                // back to empty text or false.
                final String firstName = nameInput == null ? "" : nameInput.getText().toString();
                boolean onWorkshop = false;
                String practitionerName = "";
                if (workshopCheckBox != null) {
                    onWorkshop = workshopCheckBox.isChecked();
                    // The practitioner name is read only while the box is checked, so a name left
                    // over from earlier is ignored once the box is unchecked.
                    if (onWorkshop && practitionerNameInput != null)
                        practitionerName = practitionerNameInput.getText().toString();
                }
                // Because && binds tighter than ||, the inputs are valid when a first name is
                // given and the user is either not on a workshop or has given a practitioner name.
                // "Ann", checked, "" fails; "Ann", unchecked passes.
                if (firstName.length() > 0 && (onWorkshop && practitionerName.length() > 0 || !onWorkshop)) {
                    // Only practitioner mode asks how to run the reading. The other mode calls
                    // showSpeedReading at once with both flags false.
                    if (practitionerMode) {
                        // This final copy lets the anonymous listeners below capture the
                        // practitioner name, which is reassigned above.
                        final String finalPractitionerName = practitionerName;
                        new AlertDialog.Builder(getActivity())
                                .setMessage(
                                        getString(R.string.STATIC_SPEED_READ_1).replace("{{FIRST1}}",
                                                firstName))
                                .setPositiveButton(
                                        getString(R.string.STATIC_SPEED_READ_1_THEMSELVES_BUTTON)
                                                .replace("{{FIRST1}}", firstName),
                                        new DialogInterface.OnClickListener() {
                                            // The positive button starts the reading with the
                                            // flags true and false.
                                            public void onClick(DialogInterface dialog, int which) {
                                                ((MainActivity) getActivity()).setNavigationVisible(true);
                                                ((MainActivity) getActivity()).showSpeedReading(firstName,
                                                        finalPractitionerName, true, false);
                                            }
                                        }).setNeutralButton(
                                        getString(
                                                R.string.STATIC_SPEED_READ_1_PERCEPTION_BUTTON)
                                                .replace("{{FIRST1}}", firstName),
                                        new DialogInterface.OnClickListener() {
                                            // The neutral button opens a second, non-cancelable
                                            // dialog whose only button starts the reading with
                                            // both flags true.
                                            public void onClick(DialogInterface dialog, int which) {
                                                new AlertDialog.Builder(getActivity())
                                                        .setTitle(
                                                                getString(
                                                                        R.string.STATIC_SPEED_READ_2_PERCEPTION_1_SHORT)
                                                                        .replace("{{FIRST1}}",
                                                                                firstName))
                                                        .setMessage(
                                                                getString(R.string.STATIC_SPEED_READ_3)
                                                                        .replace("{{FIRST1}}", firstName))
                                                        .setPositiveButton(
                                                                getString(R.string.STATIC_CONTINUE),
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(
                                                                            DialogInterface dialog, int which) {
                                                                        ((MainActivity) getActivity())
                                                                                .setNavigationVisible(true);
                                                                        ((MainActivity) getActivity())
                                                                                .showSpeedReading(firstName,
                                                                                        finalPractitionerName,
                                                                                        true, true);
                                                                    }
                                                                }).setCancelable(false).show();
                                            }
                                        }).setCancelable(true).show();
                    } else {
                        ((MainActivity) getActivity()).setNavigationVisible(true);
                        ((MainActivity) getActivity()).showSpeedReading(firstName, practitionerName, false,
                                false);
                    }
                } else {
                    // With a first name present, validation can only have failed on the
                    // practitioner name, so that prompt is chosen; otherwise the user is asked for
                    // their name.
                    String confirmMessage = (firstName.length() > 0)
                            ? getString(R.string.STATIC_SPEED_READ_CONFIRM_PRACTITIONER_NAME)
                            : getString(R.string.STATIC_SPEED_READ_CONFIRM_NAME);

                    // A custom title view is used so the prompt can be bold, 20sp, padded and
                    // black.
                    TextView title = new TextView(getActivity());
                    title.setText(confirmMessage);
                    title.setTypeface(Typeface.DEFAULT_BOLD);
                    title.setTextSize(20F);
                    int paddingDp = 24;
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    // Converts 24dp to pixels for the current screen; at a density of 2.0 this
                    // gives 48px.
                    int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingDp,
                            metrics);
                    title.setPadding(padding, padding, padding, padding);
                    title.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
                    new AlertDialog.Builder(getActivity()).setCustomTitle(title)
                            .setPositiveButton(getString(android.R.string.ok), null).create().show();
                }
            }
        });
    }

    /**
     * practitionerMode must already be set when this runs from onCreateView, or the default intro
     * text stays.
     */
    protected View initPage(View page) {
        if (practitionerMode) {
            TextView pageIntro = (TextView) page.findViewById(R.id.welcome_page3_introduction_0);
            pageIntro.setText(getString(R.string.STATIC_SPEED_READ_0));
        }
        setupCard(page);
        return page;
    }

    /**
     * Affects the texts only if called before the view is built. onSaveInstanceState keeps the
     * value across recreation.
     */
    public void setPractitionerMode(boolean mode) {
        practitionerMode = mode;
    }

    public void setupCard(View page) {
        // When detached, the method returns before binding anything, so the inputs stay null and
        // showConfirmDialog sees an empty name.
        if (getActivity() == null) {
            return;
        }
        TextView instruction = (TextView) page.findViewById(R.id.speed_reading_instruction);
        // The instruction text differs between practitioner mode and normal mode.
        instruction.setText(
                getString(practitionerMode ? R.string.STATIC_SPEED_READ_CONFIRM_NAME
                        : R.string.STATIC_CONFIRM_NAME));

        Button start = (Button) page.findViewById(R.id.speed_reading_start_button);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).hideKeyboard();
                // Validation happens only when the dialog flow starts, not as the user types.
                showConfirmDialog();
            }
        });

        // The card may be missing from the layout, in which case all three input fields stay null.
        CardView card = (CardView) page.findViewById(R.id.welcome_page_speed_reading_card_1);
        if (card != null) {
            workshopCheckBox = (CheckBox) card.findViewById(R.id.speed_reading_on_workshop);
            practitionerNameInput = (EditText) card
                    .findViewById(R.id.speed_reading_on_workshop_practitioner);

            nameInput = (EditText) card.findViewById(R.id.speed_reading_name);
            if (workshopCheckBox != null) {
                // The listener only shows or hides the practitioner field. Its starting visibility
                // comes from the layout.
                workshopCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        if (practitionerNameInput != null) {
                            practitionerNameInput.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the mode on recreation. On a fresh start the field keeps the setter's value, or
        // false.
        if (savedInstanceState != null) {
            practitionerMode = savedInstanceState.getBoolean("practitionerMode");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_welcome_page3, container, false);
        return initPage(rootView);
    }

    @Override
    public void onResume() {
        // Every time the page resumes, the navigation is shown and the default style applied
        // again, undoing the hidden navigation set by the first page's onResume.
        super.onResume();
        ((MainActivity) getActivity()).setNavigationVisible(true);
        ((MainActivity) getActivity()).applyDefaultStyle();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same key that onCreate reads back.
        outState.putBoolean("practitionerMode", practitionerMode);
    }
}
