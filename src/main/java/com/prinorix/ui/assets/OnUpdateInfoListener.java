/*
 * Callback that refills a header from a content object.
 */
package com.prinorix.ui.assets;

import com.prinorix.entity.CODESContentObject;

public interface OnUpdateInfoListener {
    void updateHeaderData(CODESContentObject object);
}
