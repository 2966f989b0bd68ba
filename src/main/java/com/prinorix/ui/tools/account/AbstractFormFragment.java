/*
 * Builds a form screen at runtime from a configured Form, turning each row into a spacer, a text
 * label or labelled checkbox, an input field, a multi-line text box or a button, and adding them
 * in order to the container layout. Subclasses supply the layout id, the field class and a hook
 * called for each created view. A shared text watcher and the checkbox click listeners re-check
 * required inputs after every change and enable or shade the submit button. Button links with the
 * "local" scheme run login, registration, Facebook sign-in, back-stack returns or token-guarded
 * form posts, and any other link goes to the router. When a token is requested, the form is built
 * only after the token response arrives, and that response may replace the form's rows.
 */
package com.prinorix.ui.tools.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentManager;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.UserInfo;
import com.prinorix.event.ResetRowsEvent;
import com.prinorix.event.UserAuthenticatedEvent;
import com.prinorix.livedata.UserInfoLiveData;
import com.prinorix.livedata.VideoServiceLiveData;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.manager.configuration.forms.Form;
import com.prinorix.manager.configuration.forms.Option;
import com.prinorix.manager.configuration.forms.RowInForm;
import com.prinorix.manager.routing.RoutingManager;
import com.prinorix.network.ResponseContainer;
import com.prinorix.network.content.PermissionCheckContent;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.ui.SplashActivity;
import com.prinorix.ui.base.rows.BaseToolsFragment;
import com.prinorix.ui.dialog.ForgotPasswordDialog;
import com.prinorix.ui.tools.tv.TVMenuFragment;
import com.prinorix.ui.utils.DatePickerFragment;
import com.prinorix.ui.view.custom.CodesButton;
import com.prinorix.ui.view.custom.CodesDimmedButton;
import com.prinorix.ui.view.custom.CodesFieldLayout;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.ChoiceItem;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.DrawableUtils;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.SharedPreffUtils;
import com.prinorix.utils.StringChoiceItem;
import com.prinorix.utils.StringUtils;
import com.prinorix.utils.TimeUtils;
import com.prinorix.utils.Utils;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.kochava.base.Tracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import java8.util.Optional;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public abstract class AbstractFormFragment extends BaseToolsFragment implements View.OnClickListener, DatePickerFragment.OnDateSelectedListener, DialogInterface.OnCancelListener {
    /**
     * Holds each checkbox with its row; only checkBoxForRow adds to it. toggleSubmitButton reads
     * it to find required boxes that are not ticked, and addLabelsParams reads it to send "1" or
     * "0" per box. setupForm clears it on every build.
     */
    private List<Pair<TextView, RowInForm>> labelList = new ArrayList<>();

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    protected static final String PARAM_FORM_NAME = "param_form_name";
    protected static final String PARAM_FORM_SUBMISSIONS = "param_form_submissions";
    protected static final String PARAM_FORM_USE_TOKEN = "param_form_use_token";

    /**
     * When true, onCreate asks the API for a token, and the form rows are built only once
     * onTokenReceived runs.
     */
    private boolean useToken = false;

    protected String formName;
    /**
     * Extra key/value pairs handed in by the caller; only register() sends them, after the same
     * escaping used for field values.
     */
    protected HashMap<String, String> submissions;
    protected Form form;

    /**
     * Created only by loginWithFacebook; onActivityResult forwards results to it only when it is
     * non-null.
     */
    private CallbackManager callbackManager;

    /**
     * Every "field" and "textview" widget in row order. setupFocus treats the form's start indexes
     * as positions in this list, and the "match" check in checkValidData compares a field with the
     * entry just before it.
     */
    protected ArrayList<CodesFieldLayout> fields;
    /**
     * The non-optional subset of fields; toggleSubmitButton keeps submit off while any of them is
     * empty.
     */
    private ArrayList<CodesFieldLayout> requiredFields;
    /**
     * Points to the last field whose row contains a date, so with several date rows only the last
     * one receives onDateSelected.
     */
    private CodesFieldLayout dateField;
    /**
     * Set from the token response. onClick sends generic local form posts only while it is
     * non-null.
     */
    private String token = null;

    protected boolean buttonTextShadowEnabled;

    /**
     * Theme values are read once in onCreate and default to 0 when no theme is present.
     */
    protected int appColor;
    protected int formRowTextHeightPx;
    protected int formRowFieldHeightPx;
    protected int formRowButtonHeightPx;
    protected int formRowTextViewHeightPx;

    private FontManager.Font primaryFont;
    private FontManager.Font secondaryFont;
    private FontManager.Font errorFont;
    private FontManager.Font primaryItalicFont;
    private FontManager.Font secondaryItalicFont;
    private FontManager.Font navTitleFont;

    protected InputMethodManager inputManager;

    /**
     * The last rounded button whose row is marked submit. While it is null, toggleSubmitButton
     * does nothing.
     */
    private CodesButton submitButton;

    /**
     * Copy of the last mode passed to setSubmitButtonMode. On TV the button is only shaded and
     * never disabled, so onClick checks this flag to refuse a submit.
     */
    private boolean submitButtonEnabled = true;

    /**
     * Order for Next-key navigation. Fields are always added, but buttons and checkboxes are added
     * only on TV. A field's focusIndex is its position in this list.
     */
    protected final List<View> focusableViews = new ArrayList<>();
    /**
     * Index into focusableViews of the view that has focus. Field focus listeners and
     * setFocusToView keep it current.
     */
    private int focusIndex = 0;
    
    /**
     * Credentials taken from the username/password fields by addFieldsParams, or set by
     * registerWithFacebook, and posted in UserAuthenticatedEvent after a successful sign-in.
     */
    private String userName;
    private String userPass;

    /**
     * The map sent by the last login or register. onAuthenticationResult reads gender, language
     * and birth date from it to build the registration tracking payload.
     */
    Map<String, String> submittedParameters;

    /**
     * Picks the TV or the phone subclass and stores the arguments in a Bundle, which lets them be
     * read back in onCreate after the fragment is recreated. The submissions map travels as a
     * Serializable.
     */
    public static AbstractFormFragment newInstance(String formName, HashMap<String, String> formSubmissions, boolean useToken) {
        AbstractFormFragment fragment;

        if (Common.isTV()) {
            fragment = new TVFormFragment();
        } else {
            fragment = new FormFragment();
        }

        Bundle args = new Bundle();
        args.putString(PARAM_FORM_NAME, formName);
        args.putSerializable(PARAM_FORM_SUBMISSIONS, formSubmissions);
        args.putBoolean(PARAM_FORM_USE_TOKEN, useToken);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // theme is an Optional here, so a missing theme leaves colours and heights at 0 and
        // shadows off.
        appColor = theme.map(Theme::getAppColor).orElse(0);

        formRowTextViewHeightPx = theme.map(Theme::getFormRowTextViewHeightPx).orElse(0);
        formRowTextHeightPx = theme.map(Theme::getFormRowTextHeightPx).orElse(0);
        formRowFieldHeightPx = theme.map(Theme::getFormRowFieldHeightPx).orElse(0);
        formRowButtonHeightPx = theme.map(Theme::getFormRowButtonHeightPx).orElse(0);

        buttonTextShadowEnabled = theme.map(Theme::isButtonTextShadowEnabled).orElse(false);

        if (getArguments() != null) {
            formName = getArguments().getString(PARAM_FORM_NAME);
            submissions = (HashMap<String, String>) getArguments().getSerializable(PARAM_FORM_SUBMISSIONS);
            useToken = getArguments().getBoolean(PARAM_FORM_USE_TOKEN);
        }

        // A null form is allowed: setupForm then sets only the toolbar and builds no rows.
        form = ConfigurationManager.findForm(formName);

        primaryFont = App.graph().fontManager().getPrimaryFont();
        secondaryFont = App.graph().fontManager().getSecondaryFont();
        errorFont = App.graph().fontManager().getErrorFont();
        primaryItalicFont = App.graph().fontManager().getPrimaryItalicFont();
        secondaryItalicFont = App.graph().fontManager().getSecondaryItalicFont();
        navTitleFont = App.graph().fontManager().getNavTitleFont();

        // Progress stays visible until onTokenReceived. Meanwhile onCreateView sees a null token
        // and draws only the toolbar.
        if (useToken) {
            showProgress();
            App.graph().apiClient().getToken(formName, this::onTokenReceived);
        }
    }

    /**
     * Callback for the token request. It hides progress before reading the data so the spinner
     * goes away even when getData throws. On success it stores the token and swaps in the rows
     * from the response if that response has any. On failure the token stays null and the form is
     * still built, but generic local posts will then not be sent.
     */
    private void onTokenReceived(@NonNull ResponseContainer<PermissionCheckContent> resp) {
        hideProgress();

        try {
            PermissionCheckContent permissionCheckContent = resp.getData();
            if (permissionCheckContent != null) {
                if (permissionCheckContent.getForm() != null) {
                    token = permissionCheckContent.getForm().getToken();

                    if (permissionCheckContent.getForm().getRows() != null) {
                        form.setRows(permissionCheckContent.getForm().getRows());
                    }
                }
            }
        } catch (DataRequestException e) {
            Timber.e(e);
        }

        // getView is null if the response arrives before onCreateView; the stored token then lets
        // onCreateView build the form itself.
        if (useToken) {
            View view = getView();
            if (view != null) {
                setupForm(view);
            }
        }
    }
    
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept for hiding the soft keyboard in onEditorAction and setFocusToView.
        inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(getFragmentLayoutId(), container, false);

        // Cleared so the toolbar shows no stale title while waiting for the token; setupForm puts
        // the form title back.
        title = "";

        // Builds now when no token is needed or one already arrived; otherwise only the toolbar is
        // drawn and onTokenReceived builds the rows later.
        if (!useToken || token != null) {
            setupForm(v);
        } else {
            updateToolBar(v);
        }

        return v;
    }

    /**
     * Called from onCreateView or from onTokenReceived. It resets focus state and the field,
     * required and checkbox lists, then walks the rows in order and creates one view per row by
     * type. Null rows, rows without a type and unknown types are skipped. At the end it syncs the
     * submit button with the current input.
     */
    public void setupForm(View v) {
        if (form != null) {
            title = form.getTitle();
        }

        updateToolBar(v);

        LinearLayout formLayout = v.findViewById(R.id.container_form_layout);

        focusableViews.clear();
        labelList.clear();
        focusIndex = 0;

        fields = new ArrayList<>();
        requiredFields = new ArrayList<>();

        // The lists are already new empty lists at this point, so later loops over fields or
        // requiredFields work even when nothing is built.
        if (form == null || form.getRows() == null) {
            return;
        }
        
        for (int i = 0; i < form.getRows().size(); i++) {
            RowInForm row = form.getRows().get(i);
            
            if (row != null && row.getType() != null) {
                switch (row.getType()) {

                    // Spacing is a dp count stored as a string, so "20" becomes
                    // convertDpToPixels(20). Without a value the height is 44 dp. A non-numeric
                    // string makes Integer.parseInt throw.
                    case "spacer": {
                        // Spacers are not shown on TV
                        if (Common.isTV()) {
                            continue;
                        }
                        View spacer = new View(getActivity());
                        LinearLayout.LayoutParams spacerLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        spacerLayout.setMargins(0, 0, 0, 0);
                        spacer.setLayoutParams(spacerLayout);

                        if (row.getSpacing() != null) {
                            spacer.getLayoutParams().height = Utils.convertDpToPixels(Integer.parseInt(row.getSpacing()));
                        } else {
                            spacer.getLayoutParams().height = Utils.convertDpToPixels(44);
                        }

                        onFieldCreated(spacer);
                        formLayout.addView(spacer);
                        
                        break;
                    }
                    case "text":
                        // Checkbox rows get the row text as a weighted label with the box beside
                        // it; other text rows are a single TextView.
                        if (row.isCheckbox()) {
                            formLayout.addView(checkBoxForRow(row));
                        } else {
                            formLayout.addView(textForRow(row, false));
                        }
                        break;
                    case "field": {
                        // The subclass decides the concrete field class, so TV and phone forms can
                        // differ.
                        CodesFieldLayout field = createFieldLayout();
                        LinearLayout.LayoutParams fieldLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        fieldLayout.setMargins(5, 5, 5, 5);
                        field.setLayoutParams(fieldLayout);
                        field.setHint(row.getPlaceHolder());

                        // Each setInputType call replaces the previous one, so the last matching
                        // rule wins. For example, a row that is both secure and email keyboard
                        // ends up with the email type, not the password type.
                        field.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

                        if (row.isSecure()) {
                            field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        }

                        // The date field cannot be typed into. A tap opens a picker limited by the
                        // row's min and max intervals, and the chosen date comes back through
                        // onDateSelected.
                        if (row.containDate()) {
                            field.setInputType(InputType.TYPE_DATETIME_VARIATION_DATE);
                            dateField = field;

                            field.setEditable(false);
                            dateField.setOnClickListener(dateView -> {
                                hideKeyboard();
                                DatePickerFragment datePickerFragment = DatePickerFragment.newInstance(row.getMinDateInterval(), row.getMaxDateInterval());
                                datePickerFragment.show(getChildFragmentManager(), "DatePickerFragment");
                            });
                        }

                        // The choice list is rebuilt from the row options on every tap. Optional
                        // rows get a skip entry at index 0 with a null value, and picking it
                        // clears the visible text. A real choice shows the option text and stores
                        // the option value as the parameter value.
                        if (row.isDropdown()) {
                            field.setEditable(false);
                            field.setOnClickListener(dropdownView -> {
                                hideKeyboard();

                                if (row.getOptions() != null) {

                                    List<ChoiceItem<String>> choiceItems = new ArrayList<>();
                                    for (Option option : row.getOptions()) {
                                        choiceItems.add(new StringChoiceItem(option.getText(), option.getValue()));
                                    }

                                    if(row.isOptional()) {
                                        choiceItems.add(0, new StringChoiceItem(getString(R.string.skip), null));
                                    }
                                    
                                    DialogUtils.showChoiceDialog(getContext(), choiceItems, item -> {
                                        if(item.getValue() != null) {
                                            field.setText(item.getText());
                                            field.setParameterValue(item.getValue());
                                        }else {
                                            field.setText(null);
                                        }
                                    });
                                }
                            });
                        }

                        // Only the exact value "email" switches the keyboard; any other keyboard
                        // value keeps the type chosen above.
                        if (row.getKeyboard() != null && row.getKeyboard().equals("email")) {
                            field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                        }

                        // The row's error is a string resource name, resolved here to its text in
                        // the current locale.
                        if (row.getError() != null && !TextUtils.isEmpty(row.getError())) {
                            field.setError(Utils.getStringByName(getContext(), row.getError()));
                        }

                        // A "done" row submits straight from the keyboard through submitForm.
                        // Every other field uses Next, which onEditorAction turns into a move to
                        // the following focusable view.
                        if (row.getReturn() != null && row.getReturn().equalsIgnoreCase("done")) {
                            field.setImeOptions(EditorInfo.IME_ACTION_DONE);
                            field.setOnEditorActionListener((editorView, actionId, event) -> {
                                if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE) {
                                    submitForm();
                                    return true;
                                }
                                return false;
                            });
                        } else {
                            field.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                            field.setOnEditorActionListener(AbstractFormFragment.this::onEditorAction);
                        }

                        // Keeps focusIndex in step with focus changes made by touch, so the next
                        // Next action starts from the field the user actually chose.
                        field.setOnFocusChangeListener((view, isFocused) -> {
                            if (isFocused) {
                                focusIndex = field.focusIndex;
                            }
                        });

                        field.row = row;

                        // Autofill runs first and a non-empty configured value runs second, so the
                        // row value wins when both are present.
                        if (row.getAutoFill() != null) {
                            field.setText(getAutoFillForValue(row.getAutoFill()));
                        }

                        if (row.getValue() != null && row.getValue().length() > 0) {
                            field.setText(row.getValue());
                        }

                        setUpField(field, row);

                        formLayout.addView(field);
                        onFieldCreated(field);

                        if (!row.isOptional()) {
                            requiredFields.add(field);
                        }

                        fields.add(field);

                        // Set before adding, so the index equals this field's position in
                        // focusableViews.
                        field.focusIndex = focusableViews.size();
                        focusableViews.add(field);

                        break;
                    }
                    case "textview": {
                        // Built directly rather than through createFieldLayout, and given no
                        // editor-action listener, so the keyboard action here does not move focus
                        // or submit.
                        CodesFieldLayout field = new CodesFieldLayout(getActivity());
                        LinearLayout.LayoutParams layoutField = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutField.setMargins(5, 5, 5, 5);
                        field.setLayoutParams(layoutField);
                        field.setHint(row.getPlaceHolder());
                        field.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                        field.setMultiTextLine(5);

                        field.setOnFocusChangeListener((view, isFocused) -> {
                            if (isFocused) {
                                focusIndex = field.focusIndex;
                            }
                        });

                        field.row = row;

                        if (row.getAutoFill() != null) {
                            field.setText(getAutoFillForValue(row.getAutoFill()));
                        }

                        if (row.getValue() != null && row.getValue().length() > 0) {
                            field.setText(row.getValue());
                        }

                        setUpField(field, row);

                        // Runs after setUpField, replacing the single-line height it set with the
                        // taller text-view height from the theme.
                        field.setTextViewHeight(formRowTextViewHeightPx - edgeMarginPx);

                        formLayout.addView(field);

                        if (!row.isOptional()) {
                            requiredFields.add(field);
                        }

                        onFieldCreated(field);

                        fields.add(field);

                        field.focusIndex = focusableViews.size();
                        focusableViews.add(field);

                        break;
                    }
                    case "button": {
                        LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        buttonLayout.setMargins(10, 10, 10, 10);

                        // A style other than "rounded" gives a flat dimmed button; a missing style
                        // or "rounded" gives a gradient CodesButton. Only the CodesButton branch
                        // can become the submit button.
                        if (row.getStyle() != null && !row.getStyle().equalsIgnoreCase("rounded")) {
                            CodesDimmedButton button = new CodesDimmedButton(getActivity());
                            button.setLayoutParams(buttonLayout);
                            button.setText(row.getText());

                            setUpDimmedButton(button, row);
                            formLayout.addView(button);
                            button.row = row;
                            checkLink(row, button);
                            onFieldCreated(button);

                            if (Common.isTV()) {
                                focusableViews.add(button);
                            }
                        } else {
                            CodesButton button = new CodesButton(getActivity());
                            button.setLayoutParams(buttonLayout);
                            button.setText(StringUtils.capitalize(row.getText()));

                            setUpButton(button, row);

                            formLayout.addView(button);

                            // The submit button's enabled state is left to toggleSubmitButton at
                            // the end of setupForm; every other rounded button is always enabled.
                            if (row.isSubmit()) {
                                submitButton = button;
                            } else {
                                button.setEnabled(true);
                            }

                            button.row = row;

                            checkLink(row, button);
                            onFieldCreated(button);

                            if (Common.isTV()) {
                                focusableViews.add(button);
                            }
                        }
                        break;
                    }
                }
            }
        }

        // Runs after all rows exist, so autofilled or preset values and preset checkboxes decide
        // the first state of the submit button.
        toggleSubmitButton();
    }
    
    /**
     * With weighted true the label takes 0.9 of a parent whose weight sum is 1.0, leaving 0.1 for
     * the checkbox. Vertical centring is combined with the row's own horizontal gravity.
     */
    private TextView textForRow(RowInForm row, boolean weighted) {
        TextView textView = new TextView(getActivity());
        LinearLayout.LayoutParams textLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textLayout.setMargins(10, 10, 10, 10);

        if(weighted) {
            textLayout.weight = 0.9f;
        }

        textView.setLayoutParams(textLayout);

        textView.setText(row.getText());

        textView.setGravity(Gravity.CENTER_VERTICAL | row.getGravity());

        setUpTextRow(textView, row);

        onFieldCreated(textView);
        return textView;
    }

    /**
     * Lays out the label and checkbox side by side. The tick is black on dark text colours and
     * white on light ones, at 30% alpha. A row value of "1" starts the box ticked. Every click
     * re-checks the submit button, and the pair is registered in labelList so its state is both
     * validated and sent on registration.
     */
    @SuppressLint("RtlHardcoded")
    private LinearLayout checkBoxForRow(RowInForm row) {
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setWeightSum(1.0f);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.addView(textForRow(row, true));
        
        CheckBox checkBox = new CheckBox(getContext());
        LinearLayout.LayoutParams checkBoxLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        checkBoxLayout.setMargins(10, 10, 10, 10);
        checkBoxLayout.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        checkBoxLayout.weight = 0.1f;
        checkBox.setLayoutParams(checkBoxLayout);
        int tickColor = Utils.isDark(textColor) ? Color.BLACK : Color.WHITE;
        tickColor = Utils.adjustAlpha(tickColor, 0.3f);
        
        DrawableUtils.setTint(checkBox, appColor, textColor, tickColor);
        
        checkBox.setChecked("1".equals(row.getValue()));
        
        if(Common.isTV()) {
            focusableViews.add(checkBox);
        }
        
        checkBox.setOnClickListener(clicked -> toggleSubmitButton());
        
        labelList.add(new Pair<>(checkBox, row));
        linearLayout.addView(checkBox);
        
        return linearLayout;
    }
    
    /**
     * Returns a stored value only for a logged-in user: "username", "screen_name" and "email" come
     * from the live user info, and "password" comes from saved preferences. An unknown key, a
     * logged-out user or missing user info gives "".
     */
    private String getAutoFillForValue(String value) {

        if (UserInfoLiveData.isLoggedIn()) {
            UserInfo userInfo = UserInfoLiveData.instance().getValue();

            if ("username".equalsIgnoreCase(value)) {
                return userInfo != null ? userInfo.getUsername() : "";
            } else if ("screen_name".equalsIgnoreCase(value)) {
                return userInfo != null ? userInfo.getScreenName() : "";
            } else if ("email".equalsIgnoreCase(value)) {
                return userInfo != null ? userInfo.getEmail() : "";
            } else if ("password".equalsIgnoreCase(value)) {
                return SharedPreffUtils.getUserPassword();
            }
        }

        return "";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View container = view.findViewById(R.id.container_form_layout);

        if (container != null) {
            if (Common.isLandscapeOrientation()) {
                container.getLayoutParams().width = Utils.convertDpToPixels(350);
            } else {
                container.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
        }
    }

    protected abstract CodesFieldLayout createFieldLayout();

    /**
     * On TV it returns false and leaves navigation to the default handling. For Next it moves to
     * the following focusable view, or hides the keyboard at the end. For example, with three
     * focusable views and focusIndex 2, newIndex 3 is not below 3, so the keyboard is hidden.
     * Because focusIndex is updated before setFocusToView, that call finds the indexes equal and
     * leaves the previous view focusable.
     */
    protected boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (Common.isTV()) {
            return false;
        }

        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            int newIndex = focusIndex + 1;
            if (newIndex < focusableViews.size()) {
                focusIndex = newIndex;
                setFocusToView(newIndex);
            } else {
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            return true;
        }

        return false;
    }

    /**
     * Used only for the focus log line. TextView is tested first; a CodesFieldLayout is described
     * by its hint, and anything else by its class name.
     */
    protected String getViewText(View view) {
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            if (tv.getText() != null) {
                return tv.getText().toString();
            } else {
                return "";
            }
        }else if (view instanceof CodesFieldLayout) {
            CodesFieldLayout tv = (CodesFieldLayout) view;
            if (tv.getEditText().getHint() != null) {
                return tv.getEditText().getHint().toString();
            } else {
                return "";
            }
        }else {
            return view.getClass().getSimpleName();
        }
    }

    /**
     * A negative index, such as indexOf's -1 for a view that is not in the list, is ignored. When
     * moving away from a different index, the previous view is made non-focusable. Fields take
     * focus through their inner edit text, and fields that cannot be typed into (date and
     * dropdown) also hide the keyboard.
     */
    private void setFocusToView(int newIndex) {
        if (newIndex < 0) {
            return;
        }

        if(newIndex != this.focusIndex) {
            focusableViews.get(this.focusIndex).setFocusable(false);
        }

        if (newIndex >= 0 && newIndex < focusableViews.size()) {
            this.focusIndex = newIndex;

            View toFocus = focusableViews.get(newIndex);

            toFocus.setFocusable(true);
            toFocus.setFocusableInTouchMode(true);

            Timber.i("setting focus to '%1$s'[%2$d]", getViewText(toFocus), newIndex);

            if (toFocus instanceof CodesFieldLayout) {
                CodesFieldLayout field = (CodesFieldLayout) toFocus;
                field.requestEditTextFocus();

                if (!field.isEditable()) {
                    inputManager.hideSoftInputFromWindow(toFocus.getWindowToken(), 0);
                }
            } else {
                toFocus.requestFocus();
            }
        }else {
            Timber.w("requested focus to invalid view newIndex %s", newIndex);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so focus and keyboard are set up again when returning to the
        // screen.
        setupFocus();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * startAuthenticated takes priority over start. Both are positions in fields, not in
     * focusableViews, and both are range-checked. For example, start 1 with three fields picks the
     * second field, which is then mapped to its focusable index. On TV with no valid start the
     * first field is used. The keyboard is shown only on phones.
     */
    private void setupFocus() {
        if (fields != null) {
            CodesFieldLayout toFocusFirst = null;

            if (form != null) {
                if (form.getStartAuthenticated() != null && fields.size() > form.getStartAuthenticated() && form.getStartAuthenticated() >= 0) {
                    toFocusFirst = fields.get(form.getStartAuthenticated());
                } else if (form.getStart() != null && fields.size() > form.getStart() && form.getStart() >= 0) {
                    toFocusFirst = fields.get(form.getStart());
                }

                if (toFocusFirst == null && Common.isTV() && fields.size() > 0) {
                    toFocusFirst = fields.get(0);
                }

                if (toFocusFirst != null) {
                    setFocusToView(getFocusIndexByView(toFocusFirst));
                    
                    if(!Common.isTV()) {
                        showKeyboard(toFocusFirst.getEditText());    
                    }
                }
            }
        }
    }

    /**
     * Returns -1 when the view is not in focusableViews.
     */
    protected int getFocusIndexByView(View view) {
        return focusableViews.indexOf(view);
    }

    /**
     * A negative index gives an empty Optional; an index past the end makes List.get throw.
     */
    protected Optional<View> getViewByIndex(int index) {
        View view = index >= 0 ? focusableViews.get(index) : null;
        return Optional.ofNullable(view);
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
    }

    protected abstract int getFragmentLayoutId();

    /**
     * Called for spacers, text labels, fields, text views and buttons; checkboxes reach it only
     * through their label.
     */
    protected abstract void onFieldCreated(View view);

    /**
     * Text rows default to the secondary font, and setUpFont may replace it from the row's
     * settings.
     */
    protected void setUpTextRow(TextView textView, RowInForm row) {
        setUpFont(secondaryFont.getTypeFace(), secondaryFont.getSize(), textView, row);

        textView.setTextColor(textColor);

        textView.setMinHeight(formRowTextHeightPx);
    }

    /**
     * The passed typeface and size are defaults. The row's font name replaces both, then its
     * weight replaces only the typeface. For example, font "error" with weight "italic" gives the
     * error font's size with the secondary italic typeface. The result is applied by casting the
     * view according to the row type, with sizes in dip. Callers only pass rows whose type is
     * non-null.
     */
    private void setUpFont(Typeface typeface, float fontSize, View view, RowInForm row) {
        if (row == null) return;

        if ("primary".equalsIgnoreCase(row.getFont())) {
            typeface = primaryFont.getTypeFace();
            fontSize = primaryFont.getSize();
        } else if ("error".equalsIgnoreCase(row.getFont())) {
            typeface = errorFont.getTypeFace();
            fontSize = errorFont.getSize();
        } else if ("nav".equalsIgnoreCase(row.getFont())) {
            typeface = navTitleFont.getTypeFace();
            fontSize = navTitleFont.getSize();
        }

        if ("bold".equalsIgnoreCase(row.getWeight())) {
            typeface = primaryFont.getTypeFace();
        } else if ("italic".equalsIgnoreCase(row.getWeight())) {
            typeface = secondaryItalicFont.getTypeFace();
        } else if ("bold-italic".equalsIgnoreCase(row.getWeight())) {
            typeface = primaryItalicFont.getTypeFace();
        }

        switch (row.getType()) {
            case "text":
                TextView textView = (TextView) view;
                textView.setTypeface(typeface);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
                break;
            case "textview":
            case "field":
                AppCompatEditText editText = (AppCompatEditText) view;
                editText.setTypeface(typeface);
                editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
                break;
            case "button":
                if (row.getStyle() != null && !row.getStyle().equalsIgnoreCase("rounded")) {
                    Button buttonView = (Button) view;
                    buttonView.setTypeface(typeface);
                    buttonView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
                } else {
                    CodesButton codesButton = (CodesButton) view;
                    codesButton.setTypeface(typeface);
                    codesButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
                }
                break;
        }

    }
    
    /**
     * The gradient corner radius is half the button height, so an 88 px button gets 44 px corners.
     * Clicks go to this fragment's onClick.
     */
    protected void setUpButton(CodesButton button, RowInForm row) {
        setUpFont(primaryFont.getTypeFace(), primaryFont.getSize(), button, row);
        button.setTextColor(textColor);
        button.setBackgroundGradient(buttonEnabledUpperGradient, buttonEnabledLowerGradient, buttonDisabledUpperGradient, buttonDisabledLowerGradient, formRowButtonHeightPx * 0.5f);
        
        if (buttonTextShadowEnabled) {
            ConfigurationManager.setShadowLayer(button);
        }
        
        button.setOnClickListener(this);
    }

    /**
     * Text shows the app colour while focused and the normal text colour otherwise, over a
     * transparent background and without forced capitals.
     */
    protected void setUpDimmedButton(Button button, RowInForm row) {
        setUpFont(secondaryFont.getTypeFace(), secondaryFont.getSize(), button, row);
        
        button.setTextColor(new ColorStateList(new int[][]{new int[]{android.R.attr.state_focused}, new int[]{}}, new int[]{appColor, textColor}));
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setAllCaps(false);

        button.setOnClickListener(this);
        CODESViewUtils.applyPressedEffect(button);
    }

    /**
     * Attaches the shared watcher, so every edit in any field re-evaluates whether submit is
     * allowed.
     */
    protected void setUpField(CodesFieldLayout field, RowInForm row) {
        field.setTextViewHeight(formRowFieldHeightPx - edgeMarginPx);
        field.setTextBackground(Utils.adjustAlpha(textColor, 0.1f), Utils.adjustAlpha(Color.BLACK, 0.1f), 40, Utils.convertDpToPixels(1));
        field.setTextColor(textColor);

        setUpFont(secondaryFont.getTypeFace(), secondaryFont.getSize(), field.getEditText(), row);

        field.setErrorColor(errorFont.getColor());
        field.setErrorTypeFace(errorFont.getTypeFace());
        field.setErrorTextSize(errorFont.getSize());

        field.addTextWatcherListener(textWatcher);
    }

    /**
     * Clears the video service and acts only when the splash activity was started. It then pops
     * the back stack inclusively from index 1 when an assets or TV menu fragment is present,
     * keeping that first entry, or from index 0 otherwise, and closes the TV menu. An empty stack
     * or a state-loss error is only logged.
     */
    protected void goToSplash() {
        VideoServiceLiveData.instance().setService(null);
        if (SplashActivity.startSplashActivity(getActivity())) {
            try {
                getParentFragmentManagerSafely().ifPresent(fragmentManager -> {
                    boolean hasVideoPage = fragmentManager.findFragmentByTag("BaseAssetsFragment") != null
                            || fragmentManager.findFragmentByTag("TVMenuFragment") != null;

                    fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(hasVideoPage ? 1 : 0).getId(),
                            FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    if (Common.isTV()) {
                        TVMenuFragment menuFragment = (TVMenuFragment) fragmentManager.findFragmentByTag("TVMenuFragment");
                        if (menuFragment != null) {
                            menuFragment.closeMenu();
                        }
                    }
                });
            } catch (IndexOutOfBoundsException e) {
                Timber.d("AbstractFormFramgnet Can't close menu when going to Splash - IndexOutOfBoundsException");
            } catch (IllegalStateException e) {
                Timber.d("AbstractFormFramgnet Can't close menu when going to Splash - IllegalStateException");
            }
        }
    }

    /**
     * Only afterTextChanged is used; it re-checks the submit state after every edit.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable edt) {
            toggleSubmitButton();
        }
    };

    /**
     * Submit is disabled as soon as a required field is null or empty, or a non-optional checkbox
     * is unticked; if neither happens it is enabled. With no submit button nothing changes.
     */
    private void toggleSubmitButton() {
        if (submitButton != null) {
            for (CodesFieldLayout field : requiredFields) {
                if (field == null || field.isTextEmpty()) {
                    setSubmitButtonMode(false);
                    return;
                }
            }
            
            for (Pair<TextView, RowInForm> p : labelList) {
                if(p.first != null && p.second != null) {
                    boolean isOptional = p.second.isOptional();
                    if(p.first instanceof CheckBox && !isOptional) {
                        if(!((CheckBox) p.first).isChecked()) {
                            setSubmitButtonMode(false);
                            return;
                        }
                    }
                }
            }
            
            setSubmitButtonMode(true);
        }
    }

    /**
     * On TV the button is only shaded so it stays clickable; onClick then reads
     * submitButtonEnabled to refuse the submit.
     */
    private void setSubmitButtonMode(boolean isSubmitButtonEnabled) {
        submitButtonEnabled = isSubmitButtonEnabled;
        if(Common.isTV()) {
            submitButton.setShadowed(!submitButtonEnabled);
        }else {
            submitButton.setEnabled(isSubmitButtonEnabled);
        }
    }

    private void checkLink(RowInForm row, View button) {
        if (row.getLink() != null) {
            if (!row.getLink().contains("http://") && !row.getLink().contains("https://") && !row.getLink().contains("web://")) {
                if (row.getLink().contains("forgotpassword")) {
                }
            }
        }
    }

    /**
     * Reached from a "done" keyboard action. After logging the event it clicks the submit button
     * only when that button has a link, so validation and routing run through onClick exactly as
     * for a tap.
     */
    private void submitForm() {
        if (form != null) {
            if (form.getTitle() != null) {
                AnalyticsManager.logEvent(getString(R.string.event_submit_form, form.getTitle()));
            }

            if (submitButton != null && submitButton.row != null && submitButton.row.getLink() != null) {
                submitButton.performClick();
            }
        }
    }

    /**
     * Shared result handler for login, registration and Facebook registration. On success it sends
     * the tracking events when a tracking id is configured, posts the credentials and user, hides
     * the keyboard, restarts through the splash screen and posts a row reset. On failure it maps
     * known server messages to localized text and shows an alert, but only while attached.
     */
    private void onAuthenticationResult(ResponseContainer<UserInfo> resp) {
        hideProgress();
        try {
            UserInfo userInfo = resp.getData();
            Timber.d("login / register success");

            AnalyticsManager.logEvent(R.string.event_login_register_successful);

            // constants is an Optional, so this also requires the configured id to be present.
            if (constants != null && userInfo != null && constants.map(Constants::getKochavaId).orElse(null) != null) {
                if (formName != null && formName.equalsIgnoreCase("register")) {
                    Tracker.Event registrationEvent = new Tracker.Event(8);
                    JSONObject payload = new JSONObject();
                    try {
                        if (userInfo.getPrimaryId() != null) {
                            payload.put("user_id", userInfo.getPrimaryId());
                        }

                        if (submittedParameters != null) {
                            if (submittedParameters.get("gender") != null) {
                                payload.put("gender", submittedParameters.get("gender"));
                            }

                            if (submittedParameters.get("preferred_language") != null) {
                                payload.put("preferred_language", submittedParameters.get("preferred_language"));
                            }

                            if (submittedParameters.get("date_of_birth") != null) {
                                // Only the derived age is sent, not the birth date itself.
                                payload.put("age", String.valueOf(TimeUtils.getAgeFromBirthDate(submittedParameters.get("date_of_birth"))));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    registrationEvent.setPayload(payload);
                    Tracker.sendEvent(registrationEvent);
                }

                if (userInfo.getPrimaryId() != null) {
                    //Track Device Id to User Id
                    Tracker.setIdentityLink(new Tracker.IdentityLink().add("user_id", userInfo.getPrimaryId()));
                }
            }

            // Posted before goToSplash, so listeners get the credentials captured by
            // addFieldsParams or registerWithFacebook before the screen is replaced.
            EventBus.getDefault().post(new UserAuthenticatedEvent(userName, userPass, userInfo));

            hideKeyboard();
            goToSplash();

            EventBus.getDefault().post(new ResetRowsEvent());
        } catch (DataRequestException e) {
            String msg = e.getMessage();

            Timber.w("login error: %s", msg);

            if (getActivity() != null && isAdded()) {
                String error;
                // The comparisons are exact and case-sensitive; any other message falls through to
                // the generic request-failed text.
                if (msg.equals("Invalid username/password.")) {
                    error = getString(R.string.login_invalid_description);
                } else if (msg.equals("Max devices activated.")) {
                    error = getString(R.string.login_max_devices_description);
                } else if (msg.equals("Username is taken")) {
                    error = getString(R.string.register_username_taken);
                } else if (msg.equals("Email exists")) {
                    error = getString(R.string.register_email_exists);
                } else {
                    error = getString(R.string.request_failed);
                }

                HashMap<String, String> custom = new HashMap<>();
                custom.put("Error", error);

                AnalyticsManager.logEvent(R.string.event_login_register_failure, custom);

                DialogUtils.showAlert(getActivity(), R.string.whoops, error);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == submitButton) {
            if(Common.isTV()) {
                if(! submitButtonEnabled) {
                    return;
                }    
            }
            
            if (!checkValidData()) {
                return;
            }
        }

        RowInForm row = null;
        if (v instanceof CodesButton) {
            row = ((CodesButton) v).row;
        } else if (v instanceof CodesDimmedButton) {
            row = ((CodesDimmedButton) v).row;
        }

        if (row != null) {
            if (row.getLink() != null) {
                Uri uri = Uri.parse(row.getLink());
                if ("local".equals(uri.getScheme())) {
                    String authority = uri.getAuthority();

                    if ("login".equalsIgnoreCase(authority)) {
                        login();
                    } else if ("register".equalsIgnoreCase(authority)) {
                        register();
                    } else if ("returntologin".equalsIgnoreCase(authority)) {
                        // popBackStack is asynchronous, so the count read next still includes the
                        // entry just queued for removal. For example, with four entries and no
                        // video page, the top entry is popped and popTo 1 is below 4, so entry 1
                        // and everything above it are popped, leaving entry 0.
                        getParentFragmentManagerSafely().ifPresent(fragmentManager -> {
                            if (fragmentManager.getBackStackEntryCount() > 0) {
                                FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);
                                fragmentManager.popBackStack(backStackEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            }

                            int popTo = (fragmentManager.findFragmentByTag("BaseAssetsFragment") != null
                                    || fragmentManager.findFragmentByTag("TVMenuFragment") != null) ? 2 : 1;
                            if (popTo < fragmentManager.getBackStackEntryCount()) {
                                FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(popTo);
                                fragmentManager.popBackStack(backStackEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            }
                        });
                    } else if ("facebook".equalsIgnoreCase(authority)) {
                        loginWithFacebook();
                    } else if (token != null) {
                        showProgress();

                        HashMap<String, String> params = new HashMap<>();
                        for (CodesFieldLayout field : fields) {
                            if (!TextUtils.isEmpty(field.getText()) && field.row.getParameter() != null) {
                                params.put(field.row.getParameter(), field.getText());
                            }
                        }

                        if (formName != null) {
                            params.put("form", formName);
                        }

                        if ("profile_edit".equalsIgnoreCase(authority)) {
                            App.graph().apiClient().sendEditProfileForm(params, token, this::onUserInfoUpdated);
                        } else {
                            App.graph().apiClient().sendForm(params, token, this::onFeedbackSent);
                        }
                    }
                } else if (Common.isTV() && "forgotpassword".equals(Uri.parse(row.getLink()).getAuthority())) {
                    getParentFragmentManagerSafely().ifPresent(fragmentManager ->
                            ForgotPasswordDialog.newInstance().show(fragmentManager, "fragment_forgot_password"));
                } else {
                    RoutingManager.route(row.getLink());
                }
            }
        }
    }

    /**
     * Sends field values only. The map is kept in submittedParameters for the result handler.
     */
    private void login() {
        HashMap<String, String> params = new HashMap<>();
        addFieldsParams(params);

        showProgress();

        submittedParameters = params;

        App.graph().apiClient().authenticate(params, this::onAuthenticationResult);
        AnalyticsManager.logEvent(R.string.event_login_attempt);
    }

    /**
     * Fields, then checkboxes, then caller submissions are put into one map, so a later source
     * replaces an earlier one with the same key. For example, a submission named "email" would
     * override the email field.
     */
    private void register() {
        HashMap<String, String> params = new HashMap<>();
        addFieldsParams(params);
        addLabelsParams(params);
        addSubmissionsParams(params);

        showProgress();

        submittedParameters = params;

        App.graph().apiClient().register(params, this::onAuthenticationResult);
        AnalyticsManager.logEvent(R.string.event_registration_requested);
    }

    /**
     * Only fields with a non-empty parameter value are included, and the value sent is that
     * parameter value, not the visible text. The text is used only to capture the username and
     * password. Both are escaped the same way, so "a b,c+d" becomes "a%20b%2Cc%2Bd". The plus sign
     * is escaped in the regex because it is a quantifier.
     */
    private void addFieldsParams(Map<String, String> params) {
        for (CodesFieldLayout field : fields) {
            if (!TextUtils.isEmpty(field.getParameterValue())) {
                String fieldValue = field.getText();
                if (fieldValue != null) {
                    fieldValue = fieldValue.replaceAll(" ", "%20").replaceAll(",", "%2C").replaceAll("\\+", "%2B");
                }

                if ("username".equalsIgnoreCase(field.row.getParameter())) {
                    userName = fieldValue;
                }
                
                if ("password".equalsIgnoreCase(field.row.getParameter())) {
                    userPass = fieldValue;
                }

                if (field.row.getParameter() != null) {
                    String parameterValue = field.getParameterValue();
                    if (parameterValue != null) {
                        parameterValue = parameterValue.replaceAll(" ", "%20").replaceAll(",", "%2C").replaceAll("\\+", "%2B");
                    }
                    
                    params.put(field.row.getParameter(), parameterValue);
                }
            }
        }
    }

    /**
     * Entries with null values are skipped; the others get the same space, comma and plus escaping
     * as field values.
     */
    private void addSubmissionsParams(Map<String, String> params) {
        if (submissions != null) {
            for (Map.Entry<String, String> entry : submissions.entrySet()) {
                String value = entry.getValue();
                if (value != null) {
                    value = value.replaceAll(" ", "%20").replaceAll(",", "%2C").replaceAll("\\+", "%2B");
                    params.put(entry.getKey(), value);
                }
            }
        }
    }

    /**
     * Checkboxes give "1" or "0", keyed by their row parameter, and are not escaped.
     */
    private void addLabelsParams(Map<String, String> params) {
        for (Pair<TextView, RowInForm> p : labelList) {
            if(p.first != null && p.second != null) {
                String value;
                if(p.first instanceof CheckBox) {
                    value = ((CheckBox) p.first).isChecked() ? "1" : "0";
                }else {
                    value = p.first.getText().toString();
                }
                
                params.put(p.second.getParameter(), value);
            }
        }
    }

    /**
     * A new callback manager is registered on every call. A valid cached token skips the login
     * screen. Otherwise the login result returns through onActivityResult to the callback manager,
     * then to onSuccess, which fetches the profile.
     */
    protected void loginWithFacebook() {
        //First of all check if user already logged with Facebook.
        Timber.d("Login with facebook");

        // Initialize the callbackManager
        callbackManager = CallbackManager.Factory.create();

        // Initialize the LoginManager and register the callback
        // with the callbackManager.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            //When the login is successfully, this method is called
            @Override
            public void onSuccess(LoginResult loginResult) {
                Timber.d("Facebook: onSucces");
                fetchFacebookUserInfo(AccessToken.getCurrentAccessToken());
            }

            //When the cancel button is pressed
            @Override
            public void onCancel() {
                Timber.w("Facebook Login Canceled");
            }

            //An error handler method - if the login fails, this is called.
            @Override
            public void onError(FacebookException exception) {
                handleFacebookError(exception.toString());
            }
        });

        AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();

        // If there is an access token and it have not expired, the user is already logged in from Facebook
        if (currentAccessToken != null && !currentAccessToken.isExpired()) {
            Timber.d("Facebook: token exist");
            // Fetch the user info.
            fetchFacebookUserInfo(currentAccessToken);
        } else {
            //Login with permission of public_profile and email. email needed for registering with server.
            LoginManager.getInstance().logInWithReadPermissions(
                    this, Arrays.asList("public_profile", "email"));
        }
    }

    /**
     * This method extract the facebook usre info or handles errors if
     * the information is missing or invalid.
     *
     * @param fbAccessToken - The access token or it's null
     */
    private void fetchFacebookUserInfo(AccessToken fbAccessToken) {
        // Runs a Graph "me" request asynchronously. Names and id come from the current Profile and
        // the email from the response JSON. First and last names give a spaced full name and a
        // joined display name, so "Ann" and "Lee" give "Ann Lee" and "AnnLee"; otherwise the
        // single name is used for both. If any required value is empty an error alert is shown
        // instead of registering.
        GraphRequest request = GraphRequest.newMeRequest(
                fbAccessToken,
                (me, response) -> {
                    try {
                        Timber.i("Response %1$s", response.toString());
                        JSONObject json = response.getJSONObject();
                        //Here we proceed with the user info returned from Facebook's Graph.
                        if (json != null) {
                            Profile profile = null;
                            profile = Profile.getCurrentProfile();

                            //Check if all the fields are filled.
                            String id = profile.getId();
                            String first_name = profile.getFirstName();
                            String last_name = profile.getLastName();
                            String name = profile.getName();
                            String email = json.optString("email");
                            String full_name = null;
                            String display_name = null;

                            //Join together the first and last name, or take the whole name if error.
                            if ((!TextUtils.isEmpty(first_name)) && (!TextUtils.isEmpty(last_name))) {
                                full_name = String.format("%1$s %2$s", first_name, last_name);
                                display_name = String.format("%1$s%2$s", first_name, last_name);
                                if (TextUtils.isEmpty(full_name)) {
                                    // Fall back to the joined name
                                    full_name = display_name;
                                    display_name = full_name;
                                }
                            } else {
                                if (!TextUtils.isEmpty(name)) {
                                    full_name = name;
                                    display_name = name;
                                }
                            }

                            Uri profile_url = profile.getProfilePictureUri(200, 200);

                            if (TextUtils.isEmpty(full_name) || TextUtils.isEmpty(display_name)
                                    || TextUtils.isEmpty(email) || TextUtils.isEmpty(id)) {
                                handleFacebookError(getString(R.string.error_invalid_user_info));
                            } else {
                                registerWithFacebook(id, email, full_name, display_name, profile_url);
                            }
                        } else {
                            handleFacebookError(getString(R.string.error_missing_user_info));
                        }
                    } catch (com.prinorix.helpers.json.JSONException e) {
                        e.printStackTrace();
                    }
                });
        //Requesting the required information
        Bundle parameters = new Bundle();
        // Asks the Graph API for exactly these profile fields; the email check below depends on
        // "email" being among them.
        parameters.putString("fields", "id,name,first_name,last_name,email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * The username keeps only letters and lowercases them, so "AnnLee" becomes "annlee". The
     * screen name keeps letters and spaces, so "Ann Lee" stays as it is. The values are kept in
     * userName and userPass for the authentication event, and the result is handled like a normal
     * registration.
     */
    private void registerWithFacebook(String id, String email, String first_name, String second_name, Uri profile_url) {
        // Username is built from the second name
        String username = second_name.replaceAll("[^a-zA-Z]", "").trim().toLowerCase();
        String screen_name = first_name.replaceAll("[^a-zA-Z ]", "").trim();

        // Password is the MD5 of the username
        String password = Utils.stringFromMD5(username);

        //Save the current registered user
        userName = username;
        userPass = password;

        // Registration parameters
        Map<String, String> params = new HashMap<>();

        params.put("username", username);
        params.put("password", password);
        params.put("email", email);
        params.put("screenname", screen_name);

        //We have a photo profile pic.
        if (profile_url != null) {
            params.put("avatar_url", profile_url.toString());
        }

        showProgress();

        App.graph().apiClient().register(params, this::onAuthenticationResult);
    }

    /**
     * Wraps the detail text in the localized Facebook error message, then logs it and shows it.
     */
    private void handleFacebookError(String message) {
        final String msg = getString(R.string.error_facebook_login, message);
        Timber.e(msg);
        DialogUtils.showAlert(getActivity(), R.string.whoops, msg, null);
    }

    @Override
    public void onCancel(DialogInterface dialog) {

    }

    /**
     * Forwards the result to the callback manager first so the Facebook login callbacks run.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the updated user and leaves the screen only while attached. The finally block hides
     * progress on both success and failure.
     */
    private void onUserInfoUpdated(@NonNull ResponseContainer<UserInfo> resp) {
        try {
            UserInfo userInfo = resp.getData();
            UserInfoLiveData.updateUserInfo(userInfo);
            if (isAdded()) {
                popBackStackSafely();
            }
        } catch (DataRequestException e) {
            Timber.e(e);
        } finally {
            hideProgress();
        }
    }

    /**
     * getData is called only for its exception; the thank-you toast and leaving the screen happen
     * only when it does not throw.
     */
    private void onFeedbackSent(@NonNull ResponseContainer<PermissionCheckContent> resp) {
        hideProgress();
        try {
            resp.getData();
            DialogUtils.showShortToast(getActivity(), R.string.thank_you_feedback);
            if (isAdded()) {
                popBackStackSafely();
            }
        } catch (DataRequestException e) {
            Timber.e(e);
        }
    }

    /**
     * With no fields built it returns false. Required fields are flagged when empty. A "match"
     * field must equal the text of the field just before it in fields, such as a confirmation
     * placed right after its password. An "email" field must match the platform email pattern.
     * Each check updates the field's error display, and any counted error makes the result false.
     */
    private boolean checkValidData() {
        Timber.d("checkValidData");

        if (fields == null) {
            return false;
        }

        boolean isError = false;
        int error = 0;

        int i = 0;

        for (CodesFieldLayout field : fields) {
            if (field.row != null) {
                if (!field.row.isOptional()) {
                    isError = field.isTextEmpty();
                    field.showError(isError);
                }

                if (field.row.getValidation() != null) {
                    if (field.row.getValidation().equalsIgnoreCase("match") && i > 0) {
                        isError = !field.getText().equals(fields.get(i - 1).getText());
                        field.showError(isError);
                    }
                }

                if (field.row.getValidation() != null) {
                    if (field.row.getValidation().equalsIgnoreCase("email") && i > 0) {
                        isError = !Patterns.EMAIL_ADDRESS.matcher(field.getText()).matches();
                        field.showError(isError);
                    }
                }

                if (isError) {
                    error++;
                }
            }

            i++;
        }

        return error == 0;
    }

    @Override
    public void onDateSelected(String stringDate) {
        if (dateField != null) {
            dateField.setText(stringDate);
        }
    }
}
