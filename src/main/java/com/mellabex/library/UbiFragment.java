package com.mellabex.library;

import android.support.v4.app.Fragment;

/**
 * Centralizes the initializations for every fragment that has Mellabex functionality added
 */
public class UbiFragment extends Fragment {

}
