package com.prinorix.social;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public final class ScreensAccess {
    public static <T extends Fragment> T find(FragmentActivity a, Class<T> c) { return Screens.find(a, c); }
}
