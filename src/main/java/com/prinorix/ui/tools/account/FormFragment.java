/*
 * Concrete form screen that gives the base form class the fragment_form layout and new
 * CodesFieldLayout instances, doing nothing extra when a field is created.
 */
package com.prinorix.ui.tools.account;

import android.view.View;

import com.prinorix.R;
import com.prinorix.ui.view.custom.CodesFieldLayout;

public class FormFragment extends AbstractFormFragment {

    @Override
    protected int getFragmentLayoutId() {
        return R.layout.fragment_form;
    }

    @Override
    protected CodesFieldLayout createFieldLayout() {
        return new CodesFieldLayout(getActivity());
    }

    @Override
    protected void onFieldCreated(View field) {

    }

}
