/*
 * Shows a basic item, plus a rendition icon for video objects. The icon is visible only when the
 * video has at least one rendition, and its click is passed to RecordingPrepareHelper.
 */
package com.prinorix.ui.adapter.holder;

import android.view.View;
import android.widget.ImageView;

import com.prinorix.R;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.ObjectType;
import com.prinorix.entity.Video;
import com.prinorix.manager.configuration.Row;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.videorecording.ui.RecordingPrepareHelper;

public class SimpleViewHolder extends BaseItemViewHolder {

    private ImageView renditionView;

    public SimpleViewHolder(Arguments arguments) {
        super(arguments.setType(HolderType.SIMPLE));

        renditionView = itemView.findViewById(R.id.icon_rendition);

        applyTheme();

    }

    @Override
    public void update(int position, CODESContentObject object, Row row) {
        super.update(position, object, row);

        // Non-video rows hide the icon and drop its listener, so a recycled holder keeps no
        // earlier video's click.
        if(ObjectType.VIDEO.isTypeFor(object)){
            updateRenditionIcon((Video) object);
        } else {
            renditionView.setVisibility(View.GONE);
            renditionView.setOnClickListener(null);
        }

    }

    private void updateRenditionIcon(Video video) {
        // Only whether a first rendition exists matters; it is mapped straight to VISIBLE. The
        // listener and pressed effect are set even when the icon ends up GONE.
        final int visibility = video.getRenditions().findFirst().map(r -> View.VISIBLE).orElse(View.GONE);

        renditionView.setVisibility(visibility);
        renditionView.setOnClickListener((v) -> RecordingPrepareHelper.onRenditionIconClick(v.getContext(), video));
        CODESViewUtils.applyPressedEffect(renditionView);
    }
}
