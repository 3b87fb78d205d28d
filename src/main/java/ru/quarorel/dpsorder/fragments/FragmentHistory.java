package ru.quarorel.dpsorder.fragments;

import androidx.fragment.app.Fragment;

import org.androidannotations.annotations.EFragment;

/**
 * The account's past orders.
 */
@EFragment
public class FragmentHistory extends Fragment {

    public void refreshHistory() {
    }
}
