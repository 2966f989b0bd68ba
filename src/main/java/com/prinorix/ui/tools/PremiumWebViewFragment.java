/*
 * Shows the premium landing page with an optional bottom button that serves either as "upgrade to
 * premium" or as "update". onViewCreated removes the "upgrade" route from the stack, styles the
 * button, then decides both its label and whether the container is shown. The click handler reads
 * the button's current label to choose between selecting the premium product and installing an
 * update. onLoadData can swap the remote page for bundled HTML when configuration asks for it.
 */
package com.prinorix.ui.tools;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.cues.Product;
import com.prinorix.livedata.UserInfoLiveData;
import com.prinorix.livedata.VideoServiceLiveData;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.ui.base.CODESBaseRootActivity;
import com.prinorix.ui.utils.update.UpdateAvailable;
import com.prinorix.ui.view.custom.CodesButton;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.Utils;
import com.prinorix.web.RequestHelper;

import timber.log.Timber;

/**
 * Fragment used for showing the premium main page
 */
public class PremiumWebViewFragment extends WebViewFragment {

    /**
     * Same argument keys as the other web view fragments, plus param_hide_background set to true.
     */
    public static PremiumWebViewFragment newInstance(String url, String title) {
        Bundle args = new Bundle();
        args.putString("param_url", url);
        args.putString("param_title", title);
        args.putBoolean("is_use_white_font", true);
        args.putBoolean("param_hide_background", true);
        PremiumWebViewFragment webViewFragment = new PremiumWebViewFragment();
        webViewFragment.setArguments(args);
        return webViewFragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    private int getLayoutId() {
        if (Common.isTV()) { // layout for tv
            return R.layout.fragment_tv_premium;
        } else { // layout for other devices
            return R.layout.fragment_tools_premium;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        RoutingManager.tryRemoveFromStack("upgrade");

        final View bottomButtonContainer = view.findViewById(R.id.bottom_button_container);
        final CodesButton upgradeToPremiumButton = view.findViewById(R.id.btnBottom);
        // A layout lacking either view skips all button setup, leaving only what
        // super.onViewCreated did.
        if (bottomButtonContainer == null || upgradeToPremiumButton == null) {
            return;
        }

        // setUpBottomButton ends by setting the upgrade label; the checks below may keep or
        // overwrite it.
        setUpBottomButton(view);

        // Worked cases: a premium user with no update gets the container GONE. A non-premium user
        // gets the upgrade label and a visible container. If an update also applies, the "update"
        // label set below wins because it is written later.
        boolean shouldDisplayContainer = false;
        if (!UserInfoLiveData.isPremiumUser() && !UserInfoLiveData.isPremiumRadioUser()) {
            shouldDisplayContainer = true;
            upgradeToPremiumButton.setText(R.string.upgrade_to_premium);
        }

        UpdateAvailable updateAvailable = UpdateAvailable.getInstance();
        Timber.d("Update Current Version: " + App.getAppVersionName() +
                " Update Version: " + updateAvailable.getVersionUpdate() +
                " Update Available: " + "Is " + (updateAvailable.isInstalled() ? "Installed" : "Not Installed"));
        // The installed version name is parsed as a float for the comparison, e.g. a name of "2.5"
        // against an update version of 2.6 shows "update", but only while RequestHelper reports
        // the device online.
        if (updateAvailable.getVersionUpdate() > Float.valueOf(App.getAppVersionName()) && RequestHelper.isOnline()) {
            upgradeToPremiumButton.setText(R.string.update);
            shouldDisplayContainer = true;
        }

        if (shouldDisplayContainer) {
            bottomButtonContainer.setVisibility(View.VISIBLE);
        } else {
            bottomButtonContainer.setVisibility(View.GONE);
        }
    }

    private void setUpBottomButton(View view) {
        FontManager.Font font = App.graph().fontManager().getPrimaryFont();

        final CodesButton upgradeToPremiumButton = view.findViewById(R.id.btnBottom);
        upgradeToPremiumButton.setTypeface(font.getTypeFace());
        upgradeToPremiumButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font.getSize());
        upgradeToPremiumButton.setTextColor(textColor);
        // The button is 350 dp wide in landscape and spans the parent otherwise.
        upgradeToPremiumButton.getLayoutParams().width = Common.isLandscapeOrientation()
                ? Utils.convertDpToPixels(350.0F)
                : ViewGroup.LayoutParams.MATCH_PARENT;
        upgradeToPremiumButton.setBackgroundGradient(buttonEnabledUpperGradient,
                buttonEnabledLowerGradient, buttonDisabledUpperGradient, buttonDisabledLowerGradient,
                Utils.convertDpToPixels(40.0F));
        ConfigurationManager.setShadowLayer(upgradeToPremiumButton);

        upgradeToPremiumButton.setOnClickListener(v -> {
            // The label is the state: an exact match with upgrade_to_premium selects the premium
            // product and routes to "upgrade". Any other label asks a CODESBaseRootActivity host
            // to install the update, and other hosts do nothing.
            if (((CodesButton) v).getText().equals(getResources().getString(R.string.upgrade_to_premium))) {
                VideoServiceLiveData.instance().selectProduct(Product.createUpdateToPremium());
                redirectToNav("upgrade");
            } else {
                if (getActivity() instanceof CODESBaseRootActivity) {
                    ((CODESBaseRootActivity) getActivity()).installUpdate();
                }
            }
        });

        upgradeToPremiumButton.setText(R.string.upgrade_to_premium);
    }

    @Override
    protected void onLoadData() {
        // Bundled HTML is used only when constants holds isUseLocalPremiumHtml true and the URL
        // contains "premium"; otherwise the base class loads the page.
        if (constants.map(Constants::isUseLocalPremiumHtml).orElse(false) && getUrl().contains("premium")) {
            webView.loadData(getString(R.string.premium_html), "text/html", "UTF-8");
            webView.requestFocus();
        } else {
            super.onLoadData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // On TV the web view takes focus again each time the fragment resumes.
        if (Common.isTV()) {
            webView.requestFocus();
        }
    }
}
