/*
 * Shows a web page in a WebView with JavaScript and DOM storage on, optionally with a bar of back,
 * forward and refresh buttons. The factory methods store the URL and display flags as arguments,
 * onCreate reads them together with theme colours, and onViewCreated sets up the WebView and its
 * page callbacks. onResume loads the argument URL every time the fragment resumes. The page
 * callbacks toggle the progress indicator, and when the bar is shown they set isLoading and the
 * refresh icon, which onClick reads to choose between stopping and reloading. After each page
 * finishes, the toolbar title may be taken from the page and white text may be injected.
 */
package com.prinorix.ui.tools;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;

import com.prinorix.R;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.ui.base.rows.BaseToolsFragment;
import com.prinorix.utils.Utils;

public class WebViewFragment extends BaseToolsFragment implements View.OnClickListener{

    public static final String FRAGMENT_TAG = "WebViewFragment";

    /**
     * Argument keys written by the factory methods and read back in onCreate; they are protected
     * so subclasses can use the same keys.
     */
    protected static final String PARAM_URL = "param_url";
    protected static final String PARAM_TITLE = "param_title";
    protected static final String PARAM_TITLE_LOGO = "param_title_logo";
    protected static final String PARAM_USE_WHITEFONT = "is_use_white_font";
    protected static final String PARAM_SHOW_CONTROLS = "param_show_controls";
    protected static final String PARAM_HIDE_BACKGROUND = "param_hide_background";

    private String url;
    protected WebView webView;


    protected View webControlLayout;
    protected ImageView backView;
    protected ImageView forwardView;
    protected ImageView refreshView;

    /**
     * Both nav values come from the theme in onCreate and are read only by initControls when it
     * styles the control bar.
     */
    private String navBackground;
    private int navTint;

    private boolean isUseWhiteFont = false;
    private boolean showControls = false;
    /**
     * Changed only by the page callbacks when controls are shown, so outside that mode it stays
     * false.
     */
    private boolean isLoading = false;
    private boolean isHideBackground = false;
    
    /**
     * The options string is stored under the title key, so a non-empty value fixes the toolbar
     * title and onPageFinished never replaces it with the page's own title.
     */
    public static WebViewFragment newInstance(final String url,
                                              final String options,
                                              final boolean isUseWhiteFont,
                                              final boolean showControls,
                                              final boolean isHideBackground){
        Bundle arguments = new Bundle();
        arguments.putString(PARAM_URL, url);
        arguments.putString(PARAM_TITLE, options);
        arguments.putBoolean(PARAM_USE_WHITEFONT, isUseWhiteFont);
        arguments.putBoolean(PARAM_SHOW_CONTROLS, showControls);
        arguments.putBoolean(PARAM_HIDE_BACKGROUND, isHideBackground);
        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * No title argument is stored, so title starts null and onPageFinished fills it from the first
     * loaded page.
     */
    public static WebViewFragment newInstance(final String url,
                                              final boolean isUseWhiteFont,
                                              final boolean showControls,
                                              final boolean isHideBackground){
        Bundle arguments = new Bundle();
        arguments.putString(PARAM_URL, url);
        arguments.putBoolean(PARAM_USE_WHITEFONT, isUseWhiteFont);
        arguments.putBoolean(PARAM_SHOW_CONTROLS, showControls);
        arguments.putBoolean(PARAM_HIDE_BACKGROUND, isHideBackground);
        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        navBackground = theme.map(Theme::getNavBackground).orElse(null);
        // An absent theme falls back to a black nav tint, since the field is an int.
        navTint = theme.map(Theme::getNavTint).orElse(Color.BLACK);

        // Without arguments the flags keep their false defaults and url stays null.
        Bundle arguments = getArguments();
        if(arguments != null){
            isUseWhiteFont = arguments.getBoolean(PARAM_USE_WHITEFONT);
            // A dark theme text colour overrides the white-font argument, so white is injected
            // only when the theme text is light. Without a theme the argument stands.
            if (theme.map(Theme::getTextColor).map(Utils::isDark).orElse(false)) {
                isUseWhiteFont = false;
            }
            url = arguments.getString(PARAM_URL);
            title = arguments.getString(PARAM_TITLE);
            showControls = arguments.getBoolean(PARAM_SHOW_CONTROLS);
            isHideBackground = arguments.getBoolean(PARAM_HIDE_BACKGROUND);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web_view, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundResource(R.drawable.static_back);
        updateToolBar(view);

        webView = view.findViewById(R.id.webView);

        // JavaScript is also needed by the white-font step in onPageFinished, which runs through a
        // javascript: URL.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                showProgress();
                // refreshView is assigned only by initControls, which runs under the same
                // showControls flag, so the icon swap never meets an unset view in this mode.
                if (showControls) {
                    isLoading = true;
                    refreshView.setImageResource(R.drawable.ic_close_black_24dp);
                }

                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                hideProgress();
                if (showControls) {
                    isLoading = false;
                    refreshView.setImageResource(R.drawable.ic_replay_black_24dp);
                }

                // The page title is used only while no title is set, e.g. a page titled "News"
                // sets title to "News" with no logo, and later pages keep "News"; a page without a
                // title leaves title empty and shows the title drawable as the logo instead.
                if (TextUtils.isEmpty(title)) {
                    title = view.getTitle();
                    if (!TextUtils.isEmpty(title)) {
                        logoResId = 0;
                    } else {
                        final int titleResId = R.drawable.title;
                        logoResId = titleResId;
                    }
                }

                // The page can finish after the fragment's view is gone, so the toolbar is
                // refreshed only while a view exists.
                final View currentView = getView();
                if (currentView != null) {
                    updateToolBar(currentView);
                }

                // The text colour is set on the loaded document's body, so it is reapplied after
                // every finished page.
                if (isUseWhiteFont) {
                    view.loadUrl("javascript:document.body.style.setProperty(\"color\", \"white\");");
                }
            }
        });

        // A transparent WebView lets the drawable set on the root view show behind the page.
        if (isHideBackground) {
            webView.setBackgroundColor(Color.TRANSPARENT);
        }

        if (showControls) {
            initControls(view);
        }
    }

    /**
     * Called only when showControls is set; it reveals the bar, routes all three buttons to
     * onClick and colours the bar and its icons.
     */
    private void initControls(@NonNull View view) {
        backView = view.findViewById(R.id.backView);
        forwardView = view.findViewById(R.id.forwardView);
        refreshView = view.findViewById(R.id.refreshView);
        webControlLayout = view.findViewById(R.id.webControlLayout);

        webControlLayout.setVisibility(View.VISIBLE);
        backView.setOnClickListener(this);
        forwardView.setOnClickListener(this);
        refreshView.setOnClickListener(this);

        // A theme nav background string is applied when present and the fragment is attached;
        // otherwise the bar is black tinted with navTint, which is itself black without a theme.
        if (!TextUtils.isEmpty(navBackground) && getContext() != null) {
            Utils.setBackground(getContext(), webControlLayout, navBackground);
        } else {
            webControlLayout.setBackgroundColor(Color.BLACK);
            ViewCompat.setBackgroundTintList(webControlLayout, ColorStateList.valueOf(navTint));
        }

        // All three icons share the inherited text colour so they match the toolbar text.
        ColorStateList colorStateList = ColorStateList.valueOf(textColor);

        ImageViewCompat.setImageTintList(backView, colorStateList);
        ImageViewCompat.setImageTintList(forwardView, colorStateList);
        ImageViewCompat.setImageTintList(refreshView, colorStateList);
    }
    @Override
    public void onPause() {
        super.onPause();
        // Pausing the WebView with the fragment stops its page activity while the fragment is not
        // in front.
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
        // Loads the argument URL on every resume, so returning to the fragment starts again from
        // that URL rather than the last visited page.
        onLoadData();
    }

    /**
     * Walks back through the WebView history first and leaves the fragment only when there is no
     * earlier page, by popping the activity's fragment back stack.
     */
    public void onBackPressed() {
        if(webView.canGoBack()){
            webView.goBack();
        } else if (getActivity() != null) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    protected void onLoadData() {
        webView.loadUrl(url);
    }

    /**
     * Lets subclasses read the URL parsed in onCreate without being able to replace it.
     */
    protected final String getUrl(){
        return url;
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.backView:
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                }
                break;
            case R.id.forwardView:
                if (webView != null && webView.canGoForward()) {
                    webView.goForward();
                }
                break;
            case R.id.refreshView:
                if (webView != null) {
                    // The refresh button doubles as a stop button while a page is loading,
                    // matching the close icon set in onPageStarted.
                    if (isLoading) {
                        webView.stopLoading();
                    } else {
                        webView.reload();
                    }

                }
                break;
        }
    }

}
