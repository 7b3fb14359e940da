/*
 * Shows a static screen: onCreateView only inflates the visited layout and attaches nothing to it,
 * so the fragment holds no state.
 */
package com.zalvilia.zalvilia.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zalvilia.zalvilia.R;

public class VisitedFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_visited, container, false);
    }

}
