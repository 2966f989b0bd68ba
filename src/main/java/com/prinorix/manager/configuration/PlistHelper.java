/*
 * Reads a property list from the app's assets, parses it into an NSDictionary and fills an
 * AppConfiguration through PListLoader. Callers pick either the default file or the target file,
 * whose asset path is fixed at class load from Common.isTV(). Before loading, two reference
 * resolvers are registered: one for string resources, and one built from the dictionary's own
 * constants and theme entries with a device-specific thumbnail width. Failures to open or parse an
 * asset surface as IllegalStateException.
 */
package com.prinorix.manager.configuration;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import com.prinorix.app.Common;
import com.prinorix.device.DeviceInfo;
import com.prinorix.manager.configuration.plist.DictReferenceResolver;
import com.prinorix.manager.configuration.plist.PListLoader;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import timber.log.Timber;

/**
 * Loads the app configuration from plist files in the assets.
 */
@SuppressWarnings("ConstantConditions")
public class PlistHelper {

    private static final String PATH_DEFAULT_PLIST = "default_settings.plist";

    private static final String PATH_TARGET_DEFAULT = "settings.plist";

    private static final String PATH_TARGET_PLIST_TV = "tv" + File.separator + "settings.plist";

    /**
     * Evaluated once when the class initialises, so a later change in TV mode does not change
     * which target file is read.
     */
    private static final String PATH_TARGET_PLIST = Common.isTV() ? PATH_TARGET_PLIST_TV : PATH_TARGET_DEFAULT;


    public void loadDefaultPlist(Context context, AppConfiguration config) {
        loadPlist(context, config, PATH_DEFAULT_PLIST);
    }

    /**
     * Writes into the AppConfiguration instance the caller passes, just as loadDefaultPlist does.
     */
    public void loadTargetPlist(Context context, AppConfiguration config) {
        loadPlist(context, config, PATH_TARGET_PLIST);
    }

    private void loadPlist(Context context, final AppConfiguration config, String path) {
        Timber.i("loading configuration from assets");
        final NSDictionary nsDict = loadDictFromAssets(context, path);
        // loadDictFromAssets already throws on missing or unparsable files; this check only covers
        // a null parse result.
        if (nsDict != null) {
            loadDictionary(context, nsDict, config);
        } else {
            throw new IllegalStateException("dict " + path + " could not be loaded");
        }
    }

    private NSDictionary loadDictFromAssets(Context context, String fileName) {
        final AssetManager assetManager = context.getAssets();
        try (InputStream is = assetManager.open(fileName)) {
            // The cast also fails, and is rethrown as IllegalStateException, when the root object
            // is not a dictionary.
            return (NSDictionary) PropertyListParser.parse(is);
        } catch (Exception e) {
            throw new IllegalStateException("config file " + fileName + " is missing", e);
        }
    }

    /**
     * Unlike the asset loader, this looks in the public Documents directory and returns null
     * instead of throwing when the file is absent, unreadable or malformed, logging the cause.
     */
    private NSDictionary loadDictFromFile(String fileName) {
        File outsideFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), fileName);
        if (outsideFile.exists()) {
            try {
                return (NSDictionary) PropertyListParser.parse(outsideFile);
            } catch (IOException e) {
                Timber.w("couldn't read external config file %1$s", fileName);
                Timber.e(e);
            } catch (Exception e) {
                Timber.w("external config file %1$s is damaged", fileName);
                Timber.e(e);
            }
        } else {
            Timber.i("couldn't find external config file at %1$s", outsideFile.getAbsolutePath());
        }
        return null;
    }

    /*
    Loads the dictionary into the configuration, resolving string resource and constant references.
     */
    private void loadDictionary(Context context, NSDictionary nsDictionary, AppConfiguration configuration) {
        PListLoader pListLoader = new PListLoader();
        // Resolvers are added in this order: string resources first, then constants.
        pListLoader.addReferenceResolver(PListLoader.newStringReferenceResolver(context));
        pListLoader.addReferenceResolver(prepareConstantsReferenceResolver(nsDictionary, context));
        pListLoader.loadObjectFromDict(configuration, nsDictionary);
    }

    private DictReferenceResolver prepareConstantsReferenceResolver(NSDictionary nsDictionary, Context context) {
        DictReferenceResolver constantsResolver = PListLoader.newDictReferenceResolver((NSDictionary) nsDictionary.get("constants"),
                (NSDictionary) nsDictionary.get("theme"));
        // Registers the thumbnail size that DeviceInfo computes for this device as an override for
        // content_thumb_width.
        constantsResolver.registerOverride("content_thumb_width", NSObject.wrap(new DeviceInfo(context).getThumbnailSize()));
        return constantsResolver;
    }

}
