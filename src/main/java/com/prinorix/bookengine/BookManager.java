/*
 * Exposes native book-storage queries through one eagerly created instance. init loads the native
 * library named by the app's android.app.lib_name manifest meta-data, then initialises
 * Cocos2dxHelper with the given context.
 */
package com.prinorix.bookengine;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxHelper;

public class BookManager {

    private static BookManager sBookManager = new BookManager();

    public static void init(Context context, String packageName) {
        // Any failure here is printed and swallowed, including a missing package, absent meta-data
        // or a library that will not load, and Cocos2dxHelper.init still runs.
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            String libName = bundle.getString("android.app.lib_name");
            System.loadLibrary(libName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Cocos2dxHelper.init(context);
    }

    public static BookManager getInstance() {
        return sBookManager;
    }

    private BookManager() {
    }

    public native boolean isBookDownloaded(String id);
    public native void deleteBook(String id);
    public native void deleteAllBooks();
}
