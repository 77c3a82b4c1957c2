/*
 * Presents an email and password login form for practitioners and sends the credentials through
 * MainActivity's API client with a Retrofit callback. While a request is in flight, setLoading
 * disables the inputs and swaps the login button for a progress bar. Each error path shows a
 * dialog and re-enables the form. Success stores the email, plus the login time when "remember me"
 * is checked, in BaseActivity preferences and opens the gallery; the saved email is prefilled the
 * next time the form is built. One options item clears the back stack and returns to learner mode.
 */
package com.melvelia.splash;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.melvelia.splash.api.model.SplashLogin;

import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PractitionerLoginFragment extends Fragment {
    /**
     * This and the view fields below are assigned in setupViews, so setLoading must not run before
     * onCreateView has built the views.
     */
    private ContentLoadingProgressBar progressBar;

    public PractitionerLoginFragment() {
        // Required empty public constructor
    }

    private EditText emailField;
    private EditText passwordField;
    private CheckBox rememberMeBox;
    private Button loginButton;

    public static PractitionerLoginFragment newInstance() {
        PractitionerLoginFragment fragment = new PractitionerLoginFragment();
        return fragment;
    }

    /**
     * Setting alpha to zero hides the button while it stays in the layout, so the surrounding
     * views do not shift while the progress bar is shown.
     */
    private void setLoading(boolean loading) {
        emailField.setEnabled(!loading);
        passwordField.setEnabled(!loading);
        rememberMeBox.setEnabled(!loading);
        loginButton.setEnabled(!loading);

        loginButton.setAlpha(loading ? 0.0f : 1.0f);
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        ((MainActivity) getActivity()).resetToolbar();
        menu.clear();
        menuInflater.inflate(R.menu.practitioner_login, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView =
            setupViews(inflater.inflate(R.layout.fragment_practitioner_login, container, false));
        return rootView;
    }

    private View setupViews(View rootView) {
        progressBar = (ContentLoadingProgressBar) rootView.findViewById(R.id.practitionerlogin_loginbutton_progress);
        emailField = (EditText) rootView.findViewById(R.id.practitionerlogin_email);
        // Prefills the email saved by the last successful login; when none was saved, the
        // preference is null and the field keeps its layout value.
        String existingEmail = ((BaseActivity) getActivity()).getPrefs().getString("PREF_LOGIN_EMAIL", null);
        if (existingEmail != null) {
            emailField.setText(existingEmail);
        }
        passwordField = (EditText) rootView.findViewById(R.id.practitionerlogin_password);
        rememberMeBox = (CheckBox) rootView.findViewById(R.id.practitionerlogin_rememberme);

        loginButton = (Button) rootView.findViewById(R.id.practitionerlogin_loginbutton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLoading(true);

                // The messages are read here, while the fragment is attached, so the callback can
                // use them as captured final values.
                final String title = getString(R.string.STATIC_API_ERROR_TITLE);
                final String serverError = getString(R.string.STATIC_API_SERVER_ERROR);
                final String localError = getString(R.string.STATIC_API_LOCAL_ERROR);
                final String loginError = getString(R.string.STATIC_API_LOGIN_ERROR);
                final String licenceError = getString(R.string.STATIC_API_LICENCE_ERROR);
                final String licenceError2 = getString(R.string.STATIC_API_LICENCE_ERROR_2);

                ((MainActivity) getActivity()).getApiClient().login(getActivity(),
                    emailField.getText().toString(), passwordField.getText().toString(),
                    new Callback() {

                    // Both flags must be non-null, or the server error is shown. A validLogin of
                    // "1" and a validLicence of "1" mean success. A login of "1" with any other
                    // licence value gives a licence error, using the second message when the
                    // licence is "2"; for example, "1" and "2" show licenceError2. Any other login
                    // value gives the login error.
                    private void handleLogin(SplashLogin splashLogin, Response response) {
                        Activity activity = getActivity();
                        // The response can arrive after the fragment has left its activity;
                        // returning here then skips both the dialog and setLoading.
                        if (activity == null) {
                            return;
                        }

                        AlertDialog.Builder builder;
                        boolean loginValid = false;
                        boolean licenceValid = false;
                        boolean status2 = false;
                        if (splashLogin.getValidLogin() != null &&
                            splashLogin.getValidLicence() != null) {
                            loginValid = splashLogin.getValidLogin().equals("1");
                            licenceValid = splashLogin.getValidLicence().equals("1");
                            status2 = splashLogin.getValidLicence().equals("2");
                            if (loginValid) {
                                if (licenceValid) {
                                    // Success
                                    if (loginValid && licenceValid) {
                                        // The login time is saved only when "remember me" is
                                        // checked, but the email is saved after every successful
                                        // login.
                                        if (rememberMeBox.isChecked()) {
                                            ((BaseActivity) activity).getPrefsEditor()
                                                .putLong("PREF_LOGIN_TIME", (new Date()).getTime())
                                                .commit();
                                        }
                                        ((BaseActivity) activity).getPrefsEditor().putString(
                                            "PREF_LOGIN_EMAIL", emailField.getText().toString())
                                            .commit();
                                        ((MainActivity) activity).showGallery();
                                    }
                                    // Returning here skips setLoading(false), so the form is still
                                    // in its loading state when the gallery is shown.
                                    return;
                                } else {
                                    builder = new AlertDialog.Builder(activity).setTitle(title)
                                        .setMessage(status2 ? licenceError2 : licenceError);
                                }
                            } else {
                                builder = new AlertDialog.Builder(activity).setTitle(title)
                                    .setMessage(loginError);
                            }
                        } else {
                            // Unknown server error
                            builder = new AlertDialog.Builder(activity).setTitle(title)
                                .setMessage(serverError);
                        }

                        // Every branch except success assigns builder, so it is always set when
                        // execution reaches this line.
                        builder.setPositiveButton(getString(android.R.string.ok), null)
                            .create().show();

                        setLoading(false);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }

                        new AlertDialog.Builder(activity).setTitle(title).setMessage(localError)
                            .setPositiveButton(getString(android.R.string.ok), null)
                            .create().show();

                        setLoading(false);
                    }

                    @Override
                    public void success(Object apiObject, Response response) {
                        // The cast requires the API client to deliver a SplashLogin for this
                        // request.
                        handleLogin((SplashLogin) apiObject, response);
                    }
                });
            }
        });

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_learner_mode_menu_button) {
            // Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every back-stack
            // entry. executePendingTransactions applies the pop at once, so refreshSplashState
            // runs against the emptied stack.
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getFragmentManager().executePendingTransactions();
            ((MainActivity) getActivity()).refreshSplashState(true);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume makes the system bars visible, enables the translucent status bar and shows
        // the menu.
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        ((MainActivity) getActivity()).setTranslucentStatusBar(true);
        ((MainActivity) getActivity()).setMenuVisible(true);

        // Request a fresh layout shortly after resuming
        if (getView() != null) {
            // The runnable fetches the view again after 500 ms, and any exception from
            // requestLayout, including one from a view that is gone by then, is swallowed.
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        getView().requestLayout();
                    } catch (Exception e) {

                    }
                }
            }, 500);
        }
    }
}
