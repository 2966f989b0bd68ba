/*
 * Contract for one variant of the search screen: it builds the screen's view and moves focus when
 * updateFocus is called.
 */
package com.prinorix.ui.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface SearchStrategy {

    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState);

    void updateFocus();

}
