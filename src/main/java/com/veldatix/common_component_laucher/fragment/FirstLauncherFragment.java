/*
 * Fragment that only inflates fragment_firstlauncher for the container it is given, without
 * attaching it, and holds no state or logic of its own.
 */
package com.veldatix.common_component_laucher.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veldatix.common_component_laucher.R;

/**
 * The first launcher page: the splash shown while WelcomeActivity waits.
 */
public class FirstLauncherFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // false leaves attaching the view to the fragment manager.
        return inflater.inflate(R.layout.fragment_firstlauncher, container, false);
    }
}
