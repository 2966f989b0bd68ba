/*
 * Shows a list of share channels and sends a fixed app invitation (title, body and URL) through
 * the one the user taps. onCreate builds the three texts once from string resources and the URL
 * argument. onViewCreated wires a SharingAdapter to a vertical list with this fragment as its
 * click listener, so each tap comes back through onClickShareItem. That method switches on the
 * item type to email, SMS, clipboard, the Facebook share dialog, WhatsApp or the system share
 * sheet.
 */
package com.prinorix.ui.social;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prinorix.R;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.ui.adapter.SharingAdapter;
import com.prinorix.ui.base.BaseFragment;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.IntentUtils;
import com.prinorix.utils.Utils;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java8.util.Optional;

import timber.log.Timber;

/**
 * Create instances with newInstance so the URL reaches onCreate through the arguments bundle,
 * which the fragment keeps when it is recreated.
 */
public class ShareFragment extends BaseFragment implements SharingAdapter.OnClickShareItemListener {
    public static final String TAG = "ShareFragment";

    private static final String PARAM_URL = "param_url";

    /**
     * The three share texts are set once in onCreate and read by every share method.
     */
    private String shareTitle;
    private String shareBody;
    private String shareUrl;

    public static ShareFragment newInstance(String url) {
        ShareFragment fragment = new ShareFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills the app name into the title format, so "Try %1$s" with app name "Prinorix" gives
        // "Try Prinorix".
        shareTitle = getString(R.string.sharing_app_title, getString(R.string.app_name));
        shareBody = getString(R.string.sharing_app_body);

        // If the arguments bundle is null, shareUrl stays null; the Facebook path still returns
        // early because TextUtils.isEmpty treats null as empty.
        Bundle args = getArguments();
        if (args != null) {
            // Fall back to the app store link when no URL was passed
            shareUrl = Optional.ofNullable(args.getString(PARAM_URL))
                    .or(() -> constants.map(Constants::getAppStoreLink))
                    .orElse("");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_share, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The background is applied only when a theme is present, the fragment is attached and the
        // theme gives a background for this context.
        theme.ifPresent(theme -> {
            if (getContext() != null) {
                String background = theme.getAppBackground(getContext());
                if (background != null) {
                    Utils.setBackground(getContext(), view, background);
                }
            }
        });

        view.findViewById(R.id.close_button).setOnClickListener(v -> popBackStackSafely());

        RecyclerView recyclerView = view.findViewById(R.id.itemsRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        // The adapter gets this fragment as its listener, so taps on rows land in
        // onClickShareItem.
        SharingAdapter adapter = new SharingAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onClickShareItem(SharingAdapter.ShareItem item, int pos) {
        // Returns early when the fragment is detached, which guards every branch below, not only
        // the copy branch that takes the context.
        Context context = getContext();
        if (context == null) {
            return;
        }

        // There is no default case, so a type not listed here does nothing.
        switch (item.getType()) {
            case EMAIL:
                shareByEmail();
                break;
            case MESSAGE:
                shareBySMS();
                break;
            case COPY:
                copyLink(context);
                break;
            case FACEBOOK:
                shareWithFacebook();
                break;
            case WHATSAPP:
                shareWithWhatsApp();
                break;
            case OTHER:
                showMore();
                break;
        }
    }

    private void copyLink(Context context) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager != null) {
            // Uses the URL as both clip label and clip text. The toast and the analytics event
            // happen only when the clipboard service was found.
            ClipData clipData = ClipData.newPlainText(shareUrl, shareUrl);
            clipboardManager.setPrimaryClip(clipData);
            DialogUtils.showShortToast(context, R.string.link_copied);
            AnalyticsManager.logEvent(R.string.event_share_app_completed, "type", "copy");
        }
    }

    private void shareByEmail() {
        // Email uses the title as subject and puts body and URL on separate lines of the message.
        IntentUtils.sendEmail(getContext(), shareTitle, shareBody + "\n" + shareUrl);
    }

    private void shareBySMS() {
        // SMS has no subject, so the title, body and URL all go into one message, one per line.
        IntentUtils.sendSms(getContext(), shareTitle + "\n" + shareBody + "\n" + shareUrl);
    }

    private void showMore() {
        // The system share sheet and WhatsApp put a blank line between the title and the body.
        IntentUtils.share(getContext(), shareTitle + "\n\n" + shareBody + "\n" + shareUrl);
    }

    private void shareWithWhatsApp() {
        IntentUtils.shareToWhatsApp(getContext(), shareTitle + "\n\n" + shareBody + "\n" + shareUrl);
    }

    private void shareWithFacebook() {
        // Nothing happens with no URL, because a Facebook link share needs a content URL.
        if (TextUtils.isEmpty(shareUrl)) {
            return;
        }

        // canShow reports whether the Facebook SDK can present link content on this device. If it
        // cannot, the else branch logs the error and shows a toast.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(shareUrl))
                    .build();

            // The dialog is built on this fragment and is in AUTOMATIC mode, which lets the SDK
            // pick how the dialog is shown.
            ShareDialog shareDialog = new ShareDialog(this);
            shareDialog.show(linkContent, ShareDialog.Mode.AUTOMATIC);
        } else {
            Timber.e("ShareDialog can't show ShareLinkContent");
            DialogUtils.showShortToast(getContext(), R.string.error_sharing_link);
        }
    }

}
