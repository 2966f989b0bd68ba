/*
 * Shows a just-recorded video for review and lets the user play it, save a copy to the device or
 * send it to the server. onCreate reads the video path, thumbnail path, Video reference, record
 * type and record format from the launching intent, applies theme colors and fonts, and routes
 * every button to onClick. Saving goes through PermissionDelegate for storage access, validates
 * the typed name and copies the file in SaveVideoAsync. Sending either creates a social post for
 * RENDITION recordings or asks the server for upload permission, which may lead through a
 * parent-email prompt before uploadVideo runs. Both background tasks hold the activity only
 * through a WeakReference and skip UI work once it has been collected.
 */
package com.prinorix.videorecording.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.app.VideoFileUtils;
import com.prinorix.entity.Meta;
import com.prinorix.entity.MetaItem;
import com.prinorix.entity.Video;
import com.prinorix.entity.gallery.MediaItem;
import com.prinorix.entity.social.CODESCategory;
import com.prinorix.entity.social.Post;
import com.prinorix.entity.upload.UploadPost;
import com.prinorix.event.ContentChangedEvent;
import com.prinorix.livedata.UserInfoLiveData;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.network.ContentResponseContainer;
import com.prinorix.network.FileUploadProgressListener;
import com.prinorix.network.ResponseContainer;
import com.prinorix.network.content.BooleanContent;
import com.prinorix.network.content.PermissionCheckContent;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.ui.BaseAppCompatActivity;
import com.prinorix.ui.base.pager.CreateContentFragment;
import com.prinorix.ui.view.custom.CodesButton;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.PermissionDelegate;
import com.prinorix.utils.SharedPreffUtils;
import com.prinorix.utils.Utils;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

import java8.util.Optional;
import java8.util.stream.RefStreams;
import java8.util.stream.StreamSupport;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class VideoPreviewActivity extends BaseAppCompatActivity implements View.OnClickListener {
    /**
     * Request code handed to PermissionDelegate for the storage request;
     * onRequestPermissionsResult forwards results so the delegate can match them against this
     * code.
     */
    public static final int REQUEST_CODE_STORAGE = 1172;
    /**
     * Intent extra keys written by startWith and read back in onCreate; both sides must use the
     * same keys.
     */
    private static final String KEY_VIDEO_PATH = "video_path";
    private static final String KEY_THUMB_PATH = "thumb_path";
    private static final String KEY_VIDEO_REFERENCE = "video_reference";
    private static final String KEY_RECORD_TYPE = "record_type";
    private static final String KEY_RECORD_FORMAT = "record_format";
    /**
     * Substrings that make a save name invalid in isFilenameValid. Any one of them anywhere in the
     * name rejects it, e.g. "clip:1" fails on ":".
     */
    private static final String[] ILLEGAL_CHARACTERS = {"/", "\n", "\r", "\t", "\0", "\f", "`", "?", "*", "\\", "<", ">", "|", "\"", ":"};
    /**
     * Theme colors are filled in onCreate, falling back to 0 when no theme is configured, and are
     * used by setUpButton.
     */
    protected int buttonEnabledUpperGradient;
    protected int buttonEnabledLowerGradient;
    protected int buttonDisabledUpperGradient;
    protected int buttonDisabledLowerGradient;
    protected boolean assetUseLightStyle;
    protected int textColor;
    /**
     * These defaults only last until onCreate, which overwrites both from the intent; a missing
     * extra leaves null here, not the default.
     */
    private RecordType recordType = RecordType.NONE;
    private RecordFormat recordFormat = RecordFormat.WIDESCREEN;
    private String videoPath;
    /**
     * Video passed by the caller; when it is null, preparePost returns null and sending a
     * RENDITION does nothing.
     */
    private Video videoReference;
    private String thumbnailPath;
    private ImageView thumbView;
    private EditText nameView;
    private EditText descriptionView;
    private View blurBackground;
    private ImageView btnPlay;
    private ImageView btnPause;
    private ImageView btnRewind;
    /**
     * Save spinner, dismissed by SaveVideoAsync.onPostExecute.
     */
    private ProgressDialog progressDialog;
    /**
     * Replaced on each showUploadProgressDialog call; hideUploadProgressDialog dismisses whichever
     * instance was created last.
     */
    private ProgressDialog uploadDialog;
    private FontManager.Font primaryFont;
    private FontManager.Font navTitleFont;
    private VideoView videoView;
    /**
     * Read once when the instance is constructed; an empty Optional turns every color into 0 and
     * the light style off.
     */
    private Optional<Theme> theme = ConfigurationManager.getTheme();
    /**
     * Blocks a second createVideoPost while one request is in flight; cleared in the finally block
     * of onPostSubmitCompleted.
     */
    private boolean postInProgress = false;
    private PermissionDelegate permissionDelegate = new PermissionDelegate();
    /**
     * Last confirmation dialog, kept so confirmEmail can avoid stacking a second one on top of a
     * visible one.
     */
    private AlertDialog requestConfirmEmail = null;
    // Prevent the user from entering any spaces or other blank characters
    InputFilter filter = (source, start, end, dest, dstart, dend) -> {
        // Only the newly inserted range is scanned. Returning "" drops the whole insertion if any
        // character is whitespace, so pasting "a b" inserts nothing; returning null keeps the
        // input as typed.
        for (int i = start; i < end; i++) {
            if (Character.isWhitespace(source.charAt(i))) {
                return "";
            }
        }
        return null;
    };
    /**
     * Taken from Constants in onCreate; it controls the send button's visibility and feeds
     * isHideLabels.
     */
    private boolean recordUploadEnabled;
    /**
     * True while the preview plays; onBackPressed uses it to pause instead of leaving.
     */
    private boolean isPlaying;

    /**
     * Launches the preview for a result: RESULT_OK after the home button or a successful upload,
     * RESULT_CANCELED after back or return.
     */
    public static void startWith(Activity activity, String videoPath, String thumbPath,
                                RecordType type, RecordFormat format, Video video, int requestCode) {
        activity.startActivityForResult(new Intent(activity, VideoPreviewActivity.class)
                .putExtra(KEY_VIDEO_PATH, videoPath)
                .putExtra(KEY_THUMB_PATH, thumbPath)
                .putExtra(KEY_VIDEO_REFERENCE, video)
                .putExtra(KEY_RECORD_TYPE, type)
                .putExtra(KEY_RECORD_FORMAT, format), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Type and format are read before super.onCreate so setUpOrientation can request the
        // orientation before the layout is inflated.
        recordType = (RecordType) getIntent().getSerializableExtra(KEY_RECORD_TYPE);
        recordFormat = (RecordFormat) getIntent().getSerializableExtra(KEY_RECORD_FORMAT);
        setUpOrientation();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_preview);

        // Each theme value falls back to 0 or false when no theme is configured.
        textColor = theme.map(Theme::getTextColor).orElse(0);
        buttonEnabledUpperGradient = theme.map(Theme::getButtonEnabledUpperGradient).orElse(0);
        buttonEnabledLowerGradient = theme.map(Theme::getButtonEnabledLowerGradient).orElse(0);
        buttonDisabledUpperGradient = theme.map(Theme::getButtonDisabledUpperGradient).orElse(0);
        buttonDisabledLowerGradient = theme.map(Theme::getButtonDisabledLowerGradient).orElse(0);
        assetUseLightStyle = theme.map(Theme::isAssetUseLightStyle).orElse(false);

        recordUploadEnabled = ConfigurationManager.getConstants().map(Constants::isRecordUploadEnabled).orElse(false);

        primaryFont = App.graph().fontManager().getPrimaryFont();
        navTitleFont = App.graph().fontManager().getNavTitleFont();

        videoPath = getIntent().getStringExtra(KEY_VIDEO_PATH);
        videoReference = (Video) getIntent().getSerializableExtra(KEY_VIDEO_REFERENCE);
        thumbnailPath = getIntent().getStringExtra(KEY_THUMB_PATH);

        // finish() only marks the activity to close; the rest of onCreate still runs, and the null
        // check further down takes the back path.
        if (TextUtils.isEmpty(videoPath)) {
            finish();
        }
        videoView = findViewById(R.id.video_preview);
        nameView = findViewById(R.id.et_video_name);
        descriptionView = findViewById(R.id.et_video_description);

        CodesButton homeBtn = findViewById(R.id.btn_home);
        setUpButton(homeBtn);
        CodesButton saveBtn = findViewById(R.id.btn_save);
        setUpButton(saveBtn);
        // The save button is visible only when Constants enable saving; see
        // getSaveButtonVisibility.
        saveBtn.setVisibility(getSaveButtonVisibility());
        CodesButton sendBtn = findViewById(R.id.btn_send);
        setUpButton(sendBtn);

        // The home button follows the same hide rule as the text fields.
        homeBtn.setVisibility(isHideLabels() ? View.GONE : View.VISIBLE);
        sendBtn.setVisibility(recordUploadEnabled ? View.VISIBLE : View.GONE);

        // Play and rewind become visible only once the video is prepared, through the listener set
        // in setUpVideoView.
        btnPlay = findViewById(R.id.btn_play);
        btnPlay.setImageResource(R.drawable.play_button);
        CODESViewUtils.applyPressedEffect(btnPlay);
        btnPause = findViewById(R.id.btn_pause);
        btnPause.setImageResource(R.drawable.pause_button);
        CODESViewUtils.applyPressedEffect(btnPause);
        btnRewind = findViewById(R.id.btn_rewind);
        btnRewind.setImageResource(R.drawable.rewind_button);
        CODESViewUtils.applyPressedEffect(btnRewind);
        View btnReturn = findViewById(R.id.btn_return);
        thumbView = findViewById(R.id.iv_thumb);

        // Both fields turn invisible when isHideLabels is true; otherwise they get the Done
        // handler and the primary font.
        setUpEditText(nameView);
        setUpEditText(descriptionView);

        btnPlay.setOnClickListener(this);
        btnPause.setOnClickListener(this);
        btnRewind.setOnClickListener(this);
        btnReturn.setOnClickListener(this);

        if (videoPath == null) {
            isPlaying = false;
            onBackPressed();
        } else {
            setUpVideoView();
            // The thumbnail is decoded off the main thread; the bitmap also becomes the background
            // behind the blur.
            new ReadImageAsync(this).execute(thumbnailPath);
            setUpBlur();
            // A portrait, non-widescreen rendition shows the upload title instead of the labels,
            // using the same condition as isHideLabels.
            if (recordType == RecordType.RENDITION && !Common.isLandscapeOrientation()
                    && recordFormat != RecordFormat.WIDESCREEN) {
                updateUploadTitle();
            }
        }
    }

    /**
     * TV devices keep their default orientation. Elsewhere the screen is locked to landscape when
     * the device is landscape or the recording is not a RENDITION, and to portrait otherwise; e.g.
     * a rendition on a portrait device gets portrait.
     */
    private void setUpOrientation() {
        if (Common.isTV()) {
            return;
        }
        if (Common.isLandscapeOrientation() || recordType != RecordType.RENDITION) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    /**
     * In portrait the video view is stretched to full width. On completion stopPreview runs, so
     * the buttons and isPlaying return to the idle state.
     */
    private void setUpVideoView() {
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            videoView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        videoView.setVideoPath(videoPath);
        videoView.setOnPreparedListener(mediaPlayer -> {
            btnPlay.setVisibility(View.VISIBLE);
            btnRewind.setVisibility(View.VISIBLE);
        });
        videoView.setOnCompletionListener(mediaPlayer -> stopPreview());
    }

    /**
     * && binds tighter than ||, so labels hide when uploads are disabled, or for a rendition shown
     * in portrait whose format is not WIDESCREEN. E.g. uploads on, RENDITION, portrait,
     * non-widescreen gives true; the same with WIDESCREEN gives false.
     */
    private boolean isHideLabels() {
        return !recordUploadEnabled ||
                recordType == RecordType.RENDITION
                        && !Common.isLandscapeOrientation()
                        && recordFormat != RecordFormat.WIDESCREEN;
    }

    /**
     * GONE when there are no Constants or saving is disabled.
     */
    private int getSaveButtonVisibility() {
        return ConfigurationManager.getConstants()
                .map(Constants::isRecordSaveEnabled)
                .map(enabled-> enabled ?  View.VISIBLE: View.GONE)
                .orElse(View.GONE);
    }

    /**
     * Shows the title in the nav font in white, with margins taken from the theme's edge margin (0
     * without a theme).
     */
    private void updateUploadTitle() {
        TextView title = findViewById(R.id.view_upload_title);
        Utils.applyFont(title, navTitleFont, Color.WHITE);
        CODESViewUtils.setMargins(title, theme.map(Theme::getEdgeMarginPx).orElse(0));
        title.setVisibility(View.VISIBLE);
    }

    /**
     * When shown, the Done key hides the keyboard and consumes the event; any other action is left
     * to the default handling.
     */
    private void setUpEditText(EditText text) {
        if (isHideLabels()) {
            text.setVisibility(View.INVISIBLE);
        } else {
            text.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard(v);
                    return true;
                }
                return false;
            });
            text.setTypeface(primaryFont.getTypeFace());

        }
    }

    /**
     * Shared styling for the home, save and send buttons: font, size, text color, and the four
     * theme gradients with a 40dp value converted to pixels. Every button routes its clicks to
     * onClick.
     */
    protected void setUpButton(final CodesButton button) {
        button.setTypeface(primaryFont.getTypeFace());
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, primaryFont.getSize());
        button.setTextColor(textColor);
        button.setBackgroundGradient(
                buttonEnabledUpperGradient,
                buttonEnabledLowerGradient,
                buttonDisabledUpperGradient,
                buttonDisabledLowerGradient,
                Utils.convertDpToPixels(40.0F));
        ConfigurationManager.setShadowLayer(button);
        button.setOnClickListener(this);
    }

    /**
     * With blur enabled, BlurView blurs the content root at radius 20 over the window background,
     * with one of two overlay colors chosen by assetUseLightStyle. Otherwise only a fixed shadow
     * color from resources is applied. blurBackground is stored so ReadImageAsync can later put
     * the thumbnail behind it.
     */
    private void setUpBlur() {
        blurBackground = findViewById(R.id.blurBackground);
        final BlurView blurView = findViewById(R.id.blurView);

        if (Utils.isEnabledBlur()) {
            final View decorView = getWindow().getDecorView();
            //Activity's root View. Can also be root View of your layout
            final ViewGroup rootView = decorView.findViewById(android.R.id.content);

            //set background, if your root layout doesn't have one
            final Drawable windowBackground = decorView.getBackground();

            if (assetUseLightStyle) {
                blurView.setOverlayColor(0x88ffffff);
            } else {
                blurView.setOverlayColor(0x88000000);
            }
            if (blurView != null) {
                blurView.setupWith(rootView)
                        .windowBackground(windowBackground)
                        .blurAlgorithm(new RenderScriptBlur(this, true))
                        .blurRadius(20.0F);
            }
        } else {
            if (assetUseLightStyle) {
                blurView.setOverlayColor(getResources().getColor(R.color.white_non_blur_shadow));
            } else {
                blurView.setOverlayColor(getResources().getColor(R.color.black_non_blur_shadow));
            }
        }
    }

    /**
     * During playback the first back press only pauses; the next one cancels and closes.
     */
    @Override
    public void onBackPressed() {
        if (isPlaying) {
            stopPreview();
        } else {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    /**
     * Dispatches on the view id; clicks from views not listed here are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_play:
                startPreview();
                break;
            case R.id.btn_pause:
                stopPreview();
                break;
            case R.id.btn_rewind:
                // Rewind only seeks to the start; it neither starts nor pauses playback.
                videoView.seekTo(0);
                break;
            case R.id.btn_return:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.btn_save:
                onSavePressed();
                break;
            case R.id.btn_send:
                onSendPressed();
                break;
            case R.id.btn_home:
                goHome();
                break;
        }
    }

    /**
     * Reports RESULT_OK to the caller and closes.
     */
    private void goHome() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Renditions become a social post; any other recording first asks the server for upload
     * permission.
     */
    private void onSendPressed() {
        if (recordType == RecordType.RENDITION) {
            createVideoPost();
        } else {
            checkPermissions();
        }
    }

    /**
     * Does nothing when preparePost returns null or a post is already in progress. The response
     * arrives in onPostSubmitCompleted.
     */
    private void createVideoPost() {
        UploadPost post = preparePost();
        if (post != null && !postInProgress) {
            postInProgress = true;
            showUploadProgressDialog(ProgressDialog.STYLE_SPINNER);
            App.graph().apiClient().createPost(post, this::onPostSubmitCompleted);
        }
    }

    /**
     * getData throws DataRequestException on failure, which shows a toast. On success the user's
     * post count goes up, the first returned post is broadcast as a ContentChangedEvent, and the
     * alert's button leads to goHome. The finally block dismisses the dialog and clears
     * postInProgress in both cases.
     */
    private void onPostSubmitCompleted(ContentResponseContainer<Post> container) {
        try {
            final List<Post> objects = container.getData().getObjects();
            Timber.d("Video upload success");
            UserInfoLiveData.instance().incrementNumPosts();
            if (!objects.isEmpty()) {
                EventBus.getDefault().post(new ContentChangedEvent(true, objects.get(0)));
            }
            DialogUtils.showMessageAlert(this, R.string.social_first_video_post_message, (dialog, which) -> goHome());
        } catch (DataRequestException e) {
            e.printStackTrace();
            DialogUtils.showShortToast(getApplicationContext(), R.string.post_failed);
        } finally {
            hideUploadProgressDialog();
            postInProgress = false;
        }
    }

    /**
     * Builds the post from the Video reference: the status text, the lowercase VIDEO type name,
     * the category taken from its meta, and a single attachment; the two other arguments stay
     * null.
     */
    private UploadPost preparePost() {
        if (videoReference == null) {
            return null;
        }
        String status = createPostStatus(videoReference);
        List<MediaItem> attachment = createPostAttachment();
        return new UploadPost(status,
                CreateContentFragment.PostType.VIDEO.name().toLowerCase(),
                null,
                getCodesCategory(),
                null,
                attachment);
    }

    /**
     * Takes the first category in the video's meta. A null Video, meta or category list, or an
     * empty list, yields null.
     */
    private CODESCategory getCodesCategory() {
        return Optional.ofNullable(videoReference)
                .map(Video::getMeta)
                .map(Meta::getCategories)
                .map(StreamSupport::stream)
                .orElseGet(RefStreams::empty)
                .findFirst()
                .map(VideoPreviewActivity::convertToCategory)
                .orElse(null);
    }

    /**
     * Copies only the id and name of the meta item into a new category.
     */
    private static CODESCategory convertToCategory(MetaItem value) {
        final CODESCategory category = new CODESCategory();
        category.setPrimaryId(value.getId());
        category.setName(value.getName());
        return category;
    }

    /**
     * A single MediaItem built from the local video and thumbnail paths and the VideoView's
     * duration in milliseconds.
     */
    private List<MediaItem> createPostAttachment() {
        MediaItem mediaItem = new MediaItem(true);
        mediaItem.setFileUri(videoPath);
        mediaItem.setThumbnailUri(thumbnailPath);
        mediaItem.setDurationMillis(videoView.getDuration());
        return Collections.singletonList(mediaItem);
    }

    /**
     * Name, then a newline and the brief, each added only when non-null. E.g. name "Run" and brief
     * "Fast" give "Run\nFast"; a null name with brief "Fast" gives "\nFast"; both null give "".
     */
    private String createPostStatus(Video video) {
        StringBuilder builder = new StringBuilder();
        if (video.getName() != null) {
            builder.append(video.getName());
        }
        if (video.getBrief() != null) {
            builder.append("\n");
            builder.append(video.getBrief());
        }
        return builder.toString();
    }

    /**
     * Asks for write-storage access; when granted, saveToDevice runs, and when denied a message is
     * shown on the blur background. Results come back through onRequestPermissionsResult.
     */
    private void onSavePressed() {
        permissionDelegate.checkPermissions(this,
                this::saveToDevice,
                () -> DialogUtils.showPermissionDeniedMessage(findViewById(R.id.blurBackground), R.string.photos_blocked),
                REQUEST_CODE_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The name field's text becomes the saved file's name; an invalid name shows a toast and
     * nothing is copied.
     */
    private void saveToDevice() {
        String filename = nameView.getText().toString();
        if (isFilenameValid(filename)) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setTitle(R.string.preview_save_progress_title);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();
            new SaveVideoAsync(this).execute(videoPath, filename);
        } else {
            DialogUtils.showShortToast(this, R.string.video_name_invalid);
        }
    }

    /**
     * Forwarding is what lets PermissionDelegate run the granted or denied callback passed in
     * onSavePressed.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionDelegate.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The server's answer is handled in onPermissionCheckResult.
     */
    private void checkPermissions() {
        App.graph().apiClient().checkUploadPermissions(this::onPermissionCheckResult);
    }

    /**
     * Hides play and the thumbnail so the video shows, then starts playback and marks it as
     * playing.
     */
    private void startPreview() {
        btnPlay.setVisibility(View.INVISIBLE);
        thumbView.setVisibility(View.INVISIBLE);
        btnPause.setVisibility(View.VISIBLE);
        videoView.start();
        isPlaying = true;
    }

    /**
     * Pauses rather than stops, so play resumes from the current position.
     */
    private void stopPreview() {
        videoView.pause();
        btnPause.setVisibility(View.INVISIBLE);
        btnPlay.setVisibility(View.VISIBLE);
        isPlaying = false;
    }

    /**
     * First rejects any name containing an illegal substring, then requires the canonical file's
     * name to equal the input, which also rejects names such as ".." whose canonical name differs.
     * An IOException counts as invalid.
     */
    private boolean isFilenameValid(String file) {
        File f = new File(file);
        try {
            for (String character : ILLEGAL_CHARACTERS) {
                if (file.contains(character)) {
                    return false;
                }
            }
            return f.getCanonicalFile().getName().equals(file);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Closes the soft keyboard attached to the given view's window.
     */
    private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Returns early once the activity is finishing or destroyed, because this network callback can
     * arrive after the user has left. If upload is allowed, uploadVideo runs; otherwise the
     * server's form goes to confirmEmail. A failure is only logged.
     */
    private void onPermissionCheckResult(ResponseContainer<PermissionCheckContent> container) {
        if (isFinishing() || isDestroyed()) return;
        try {
            PermissionCheckContent content = container.getData();
            if (content.isAllowed()) {
                uploadVideo();
            } else {
                confirmEmail(content.getForm());
            }
        } catch (DataRequestException e) {
            Timber.e(e);
        }
    }

    /**
     * getData is called only so that a failed request throws and is logged instead of showing the
     * success alert.
     */
    private void onParentEmailSent(ResponseContainer<PermissionCheckContent> container) {
        if (isFinishing() || isDestroyed()) return;
        try {
            container.getData();
            DialogUtils.showAlert(this, R.string.hey, R.string.approval_email_sent);
        } catch (DataRequestException e) {
            Timber.e(e);
        }
    }

    /**
     * Returns early if a confirmation dialog is already showing. The dialog cannot be dismissed by
     * tapping outside it; Continue opens the email prompt with the same form.
     */
    private void confirmEmail(final PermissionCheckContent.Form form) {
        if (requestConfirmEmail != null && requestConfirmEmail.isShowing()) {
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.hey);
        builder.setMessage(R.string.need_parent_approval);
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        builder.setNeutralButton(R.string._continue, (dialog, which) -> {
            dialog.dismiss();
            requestParentsEmail(form);
        });
        builder.setCancelable(false);
        requestConfirmEmail = builder.create();
        requestConfirmEmail.show();
    }

    /**
     * The input rejects whitespace through filter. Continue checks the text against
     * Patterns.EMAIL_ADDRESS; a valid address is stored in SharedPreffUtils and sent with the
     * form's name and token, a null form shows an unavailable-feature toast, and an invalid
     * address shows a toast asking for a valid email.
     */
    private void requestParentsEmail(final PermissionCheckContent.Form form) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(R.string.enter_parents_email);
        final EditText input = new EditText(this);
        input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        input.setFilters(new InputFilter[]{filter});
        alert.setView(input);

        alert.setPositiveButton(R.string._continue, (dialog, whichButton) -> {
            String value = input.getText().toString();
            if (Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
                dialog.dismiss();
                SharedPreffUtils.setParentEmailAddress(value);
                if (form != null) {
                    App.graph().apiClient().sendParentEmail(value, form.getName(), form.getToken(), this::onParentEmailSent);
                } else {
                    DialogUtils.showShortToast(this, R.string.unavailable_feature);
                }
            } else {
                DialogUtils.showShortToast(this, R.string.register_valid_email);
            }
        });
        alert.setNegativeButton(R.string.cancel, (dialog, whichButton) -> dialog.dismiss());
        alert.show();
    }

    /**
     * Shows a horizontal progress dialog and uploads the file with the typed name and description.
     * Progress updates are posted to the UI thread before they touch uploadDialog.
     */
    private void uploadVideo() {
        showUploadProgressDialog(ProgressDialog.STYLE_HORIZONTAL);
        String name = nameView.getText().toString();
        String description = descriptionView.getText().toString();

        FileUploadProgressListener progressListener = (progress) -> runOnUiThread(() -> uploadDialog.setProgress(progress));

        App.graph().apiClient().uploadVideo(new File(videoPath), name, description, progressListener, this::onVideoUploaded);
    }

    /**
     * Skipped once the activity is closing. Success shows an alert whose button reports RESULT_OK
     * and closes; failure logs the error and shows an error alert. Both paths dismiss the progress
     * dialog first.
     */
    private void onVideoUploaded(ResponseContainer<BooleanContent> container) {
        if (isFinishing() || isDestroyed()) return;
        try {
            container.getData();
            hideUploadProgressDialog();
            DialogUtils.showAlert(this, R.string.success, getString(R.string.sucessfully_uploaded),
                    (dialogInterface, i) -> {
                        setResult(RESULT_OK);
                        finish();
                    });
        } catch (DataRequestException e) {
            Timber.e(e);
            hideUploadProgressDialog();
            DialogUtils.showAlert(this, R.string.whoops, R.string.request_failed);
        }
    }

    /**
     * Resets the delegate before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        permissionDelegate.reset();
        super.onDestroy();
    }

    /**
     * Creates a new non-cancelable dialog on each call and stores it in uploadDialog, so
     * hideUploadProgressDialog closes this latest one.
     */
    private void showUploadProgressDialog(int progressDialogStyle) {
        uploadDialog = new ProgressDialog(this);
        uploadDialog.setTitle(R.string.please_wait);
        uploadDialog.setMessage(getString(R.string.uploading));
        uploadDialog.setProgressStyle(progressDialogStyle);
        uploadDialog.setCancelable(false);
        uploadDialog.show();
    }

    private void hideUploadProgressDialog() {
        uploadDialog.dismiss();
    }

    /**
     * Decodes the thumbnail path given to execute. An unreadable file or an exception gives null,
     * and onPostExecute then leaves the views unchanged, as it does when the activity has been
     * collected.
     */
    private static class ReadImageAsync extends AsyncTask<String, Void, Bitmap> {
        WeakReference<VideoPreviewActivity> ref;

        ReadImageAsync(VideoPreviewActivity activity) {
            ref = new WeakReference<>(activity);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeFile(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null && ref.get() != null) {
                ref.get().thumbView.setImageBitmap(result);
                // The blurred background gets the bitmap only on KITKAT and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    ref.get().blurBackground.setBackground(
                            new BitmapDrawable(App.getInstance().getResources(), result));
                }
            }
        }
    }

    /**
     * Takes the source path and the file name as parameters. The destination comes from
     * VideoFileUtils.createSaveVideoPath(name), and the result is the destination's absolute path
     * after a successful copy, or null.
     */
    private static class SaveVideoAsync extends AsyncTask<String, Void, String> {
        WeakReference<VideoPreviewActivity> ref;

        SaveVideoAsync(VideoPreviewActivity activity) {
            ref = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(String... params) {
            File source = params.length > 0 ? new File(params[0]) : null;
            String name = params.length > 1 ? params[1] : null;
            File dest = new File(VideoFileUtils.createSaveVideoPath(name));
            boolean success = false;

            try {
                success = VideoFileUtils.copy(source, dest);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A failed copy or an IOException both end in null, which onPostExecute shows as the
            // error dialog.
            if (source != null && success) {
                return dest.getAbsolutePath();
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // The spinner is dismissed before reporting, and only if the activity is still
            // reachable.
            if (ref.get() != null && ref.get().progressDialog != null) {
                ref.get().progressDialog.dismiss();
            }
            if (ref.get() != null) {
                if (result != null) {
                    Toast.makeText(ref.get(), ref.get().getString(R.string.video_saved), Toast.LENGTH_SHORT).show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ref.get());
                    builder
                            .setTitle(R.string.preview_save_error_text)
                            .setMessage(R.string.preview_save_error_message)
                            .setCancelable(false)
                            .setNegativeButton(R.string.ok,
                                    (dialog, id) -> dialog.cancel());
                    builder.create().show();
                }
            }
        }
    }
}
