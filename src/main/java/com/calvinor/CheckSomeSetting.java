package com.calvinor;

import android.os.Build;
import android.widget.ListView;

public class CheckSomeSetting {

    public static void setOverscrollFooterNull (ListView geto_list)
    {
        // setOverscrollFooter does not exist below API 9, so older devices skip the call.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD)
        {
            geto_list.setOverscrollFooter(null);
        }
    }
}
