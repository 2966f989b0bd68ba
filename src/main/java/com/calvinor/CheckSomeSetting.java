/*
 * Clears a ListView's overscroll footer drawable, only on Gingerbread and later, where that setter
 * exists.
 */
package com.calvinor;

import android.os.Build;
import android.widget.ListView;

public class CheckSomeSetting {

    public static void setOverscrollFooterNull (ListView listView)
    {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD)
        {
            listView.setOverscrollFooter(null);
        }
    }
}
