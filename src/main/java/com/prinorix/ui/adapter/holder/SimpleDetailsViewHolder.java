/*
 * Binds a simple details item. Title and description are set up once in the constructor, and each
 * update lets the base class bind the object, then reapplies image layout theming to item_layout.
 */
package com.prinorix.ui.adapter.holder;

import com.prinorix.R;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.manager.configuration.Row;
import com.prinorix.ui.view.custom.RoundRectLayout;

public class SimpleDetailsViewHolder extends DetailsBaseItemViewHolder {


    public SimpleDetailsViewHolder(Arguments arguments) {
        super(arguments.setType(HolderType.SIMPLE));

        setUpTitle();
        setUpDescription();
    }

    @Override
    public void update(int position, CODESContentObject object, Row row) {
        super.update(position, object, row);

        // Looked up again on every bind rather than kept in a field.
        RoundRectLayout itemLayout = itemView.findViewById(R.id.item_layout);
        applyThemeForImageLayout(itemLayout);
    }
    
    
}
