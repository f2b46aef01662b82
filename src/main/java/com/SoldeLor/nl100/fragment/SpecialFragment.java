package com.SoldeLor.nl100.fragment;

import androidx.fragment.app.Fragment;

/**
 * Page of one kind of installed software. The store and the software manager raise sAppChange
 * when installed software changes.
 */
public class SpecialFragment extends Fragment {
    public static boolean sAppChange = false;
}
