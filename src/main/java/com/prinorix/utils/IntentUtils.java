/*
 * Launches other apps through Android intents: opening URLs, deep links or store pages, composing
 * email or SMS, and sharing text. Each method starts the activity from the given context. It adds
 * FLAG_ACTIVITY_NEW_TASK when that context is not an Activity, because starting an activity from a
 * non-Activity context needs a new task. openApp parses a query-style string and either opens its
 * deep link or passes the app id to openMarket.
 */
package com.prinorix.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.prinorix.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class IntentUtils {

    /**
     * A null context or URL is logged and nothing opens. Otherwise the URL is shown through a
     * chooser with an empty title.
     */
    public static void openUrl(@Nullable Context context, @Nullable String urlString) {
        if (context == null) {
            Timber.e("context is null");
            return;
        }

        if (urlString == null) {
            Timber.e("urlString is null");
            return;
        }

        Intent intent = Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(urlString)), "");
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static final String APP_ID = "id";
    private static final String DEEP_LINK = "path";

    public static boolean openApp(@Nullable Context context, @Nullable String urlString) {
        if (context == null || TextUtils.isEmpty(urlString))
            return false;

        String[] params = Uri.decode(urlString).split("&");
        Map<String, String> paramsMap = new HashMap<>();
        for(int i = 0; i < params.length; i++) {
            String[] p = params[i].split("=");
            if (p.length > 1 && p[0] != null && p[1] != null) {
                paramsMap.put(p[0], p[1]);
            }
        }
        if (paramsMap.get(APP_ID) != null && paramsMap.get(DEEP_LINK) != null) {
            String deeplink = paramsMap.get(DEEP_LINK);
            String[] split = deeplink.split("://");
            if (split.length == 0) return false;

            deeplink = deeplink.replace(split[0] + "://", "");
            deeplink = Uri.encode(deeplink);
            deeplink = split[0] + "://" + deeplink;

            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink));
            // If no activity handles the deep link, the method returns openMarket's result. With
            // only an id, it opens the store and returns true whatever openMarket reports. With
            // neither key, it does nothing and still returns true.
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(i,0 );
            if (list.size() == 0)
                return openMarket(context, paramsMap.get(APP_ID));
            else {
                if (!(context instanceof Activity)) {
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(i);
            }
        }
        else if (paramsMap.get(APP_ID) != null) {
            openMarket(context, paramsMap.get(APP_ID));
        }
        return true;
    }

    /**
     * Launches the app if its package has a launch intent. Otherwise it tries a market: URI and
     * then the store web page, and returns false only when neither resolves to an activity.
     */
    public static boolean openMarket(@Nullable Context context, @NonNull final String id) {
        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(id);
        if (intent == null){
            // Bring user to the market or let them choose an app?
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + id));
            List<ResolveInfo> list = pm.queryIntentActivities(intent,0 );
            if (list.size() == 0) {
                intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + id));
                list = pm.queryIntentActivities(intent,0 );
                if (list.size() == 0) {
                    return false;
                }
            }
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
        else {
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
        return true;
    }

    public static void sendEmail(@Nullable final Context context, @NonNull final String subject, @NonNull final String content) {
        if (context == null) {
            Timber.w("Can't open email client because context is null");
            return;
        }

        // SENDTO with a bare mailto: URI offers only apps that handle that scheme and leaves the
        // recipient empty.
        final Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        final Intent chooser = Intent.createChooser(intent, context.getString(R.string.email_chooser_title));
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    public static void sendSms(@Nullable final Context context, @NonNull final String content) {
        if (context == null) {
            Timber.w("Can't open sms client because context is null");
            return;
        }

        final Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("smsto:"));
        // The text goes in the "sms_body" extra, with an smsto: URI that names no recipient.
        intent.putExtra("sms_body", content);
        final Intent chooser = Intent.createChooser(intent, context.getString(R.string.sms_chooser_title));
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    public static void shareToWhatsApp(@Nullable final Context context, @NonNull final String shareText) {
        if (context == null) {
            Timber.w("Can't share because context is null");
            return;
        }

        // Targets one package directly with no chooser. If that package is missing, startActivity
        // throws ActivityNotFoundException, which is caught below and shown as a short toast.
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        intent.setType("text/plain*");
        intent.setPackage("com.whatsapp");
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        try {
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException ex) {
            DialogUtils.showShortToast(context, R.string.whatsapp_not_installed);
        }

    }

    public static void share(@Nullable final Context context, @NonNull final String shareText) {
        if (context == null) {
            Timber.w("Can't share because context is null");
            return;
        }

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        // The wildcard type offers share targets for any MIME type, listed in a chooser.
        intent.setType("*/*");
        final Intent chooser = Intent.createChooser(intent, context.getString(R.string.share_chooser_title));
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(chooser);
    }

}
