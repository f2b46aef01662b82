package com.SoldeLor.nl100.fragment;

import androidx.fragment.app.Fragment;

/**
 * Holds the flag that the store and the software manager raise when the installed software
 * changes (BrandFragment keeps the same flag and rebuilds its pages on every start).
 */
public class SpecialFragment extends Fragment {
    public static boolean sAppChange = false;
}
