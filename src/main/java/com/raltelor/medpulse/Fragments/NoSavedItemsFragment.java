/*
 * Displays a fixed layout for when there are no saved items, with no state or logic of its own.
 */
package com.raltelor.medpulse.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltelor.medpulse.R;

public class NoSavedItemsFragment extends Fragment {


    /**
     * Android recreates fragments through this no-argument constructor, so it must stay public.
     */
    public NoSavedItemsFragment() {
        // Required empty public constructor
    }

    public static NoSavedItemsFragment newInstance() {
        return new NoSavedItemsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_no_saved_items, container, false);
    }


}
