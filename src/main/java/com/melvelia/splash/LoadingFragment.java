/*
 * Shows a static loading layout with no behaviour of its own; the empty constructor and factory
 * let the framework recreate it.
 */
package com.melvelia.splash;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class LoadingFragment extends Fragment {
    public LoadingFragment() {
        // Required empty public constructor
    }

    public static LoadingFragment newInstance() {
        LoadingFragment fragment = new LoadingFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container.
        View rootView = inflater.inflate(R.layout.fragment_loading, container, false);
        return rootView;
    }
}
