/*
 * Shows a section screen on top of the base section fragment. newInstance stores the section in
 * the arguments, and the view inflates fragment_section and takes the theme's app background. On
 * every resume, the fragment refreshes the video header and adds any missing row fragments.
 */
package com.prinorix.ui.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;

import com.prinorix.R;
import com.prinorix.manager.configuration.Section;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.Utils;

public class CODESSectionFragment extends CODESBaseSectionFragment implements ToolBarListener {

    private Space videoHeaderSpace;

    public static CODESSectionFragment newInstance(Section section) {

        CODESSectionFragment fragment = new CODESSectionFragment();

        Bundle args = new Bundle();
        args.putSerializable(PARAM_SECTION, section);
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_section, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept as a field because onResume sizes it through updateVideoHeader each time the
        // fragment resumes.
        videoHeaderSpace = view.findViewById(R.id.space_video_header);
        theme.ifPresent((t) -> {
            if (getContext() != null) {
                final String appBk = t.getAppBackground(getContext());
                if (appBk != null) {
                    Utils.setBackground(getContext(), view, appBk);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        CODESViewUtils.updateVideoHeader(section, videoHeaderSpace, theme);
        // Rows that are already present are skipped by their tag, so each later resume adds only
        // rows that are missing.
        updateRows();
    }
}
