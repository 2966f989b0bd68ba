/*
 * Base fragment that puts a cast button on screen and drives ConnectSDKManager from it. onCreate
 * reads whether casting is enabled and builds the device picker and pairing dialogs. The fragment
 * receives connection callbacks only between onStart and onStop. Those callbacks switch the button
 * background between cast_off, an animated cast_openning and cast_on, and open the pairing
 * dialogs. Tapping the button either confirms and disconnects the current device or starts
 * discovery and shows the picker.
 */
package com.prinorix.tv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.event.GlobalRadioButtonEvent;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.ui.base.BaseFragment;
import com.prinorix.utils.CODESViewUtils;
import com.connectsdk.discovery.DiscoveryManager;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class ConnectSdkFragment extends BaseFragment implements ConnectSDKManager.OnConnectionStateListener {

    private Dialog dialog;
    private AlertDialog pairingAlertDialog;
    private AlertDialog pairingCodeDialog;
    private ImageView buttonChromeCast;
    /**
     * False when no constants are available. It gates picker setup and listener registration.
     */
    private boolean castEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        castEnabled = constants.map(Constants::isCastEnabled).orElse(false);
        setupPicker();
    }

    /**
     * Must run before onStart when casting is enabled, because onStart and every connection
     * callback use buttonChromeCast. When hidden, the button still gets its click listener.
     */
    protected void setUpButtonNext(ImageView buttonChromeCast) {
        this.buttonChromeCast = buttonChromeCast;

        if (!castEnabled || Common.isTV()) {
            this.buttonChromeCast.setVisibility(View.GONE);
        }

        this.buttonChromeCast.setOnClickListener((v) -> {
            // Dialogs need an attached activity, so clicks on a detached fragment are ignored.
            if (isAdded()) {
                onChromeCastButtonClicked();
            }
        });

        CODESViewUtils.applyPressedEffect(this.buttonChromeCast);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (castEnabled) {
            ConnectSDKManager manager = App.graph().connectSDKManager();
            // Callbacks are missed while the fragment is stopped, so the icon is resynced from the
            // manager on every start.
            if (manager.isConnected()) {
                buttonChromeCast.setBackgroundResource(R.drawable.cast_on);
            } else {
                buttonChromeCast.setBackgroundResource(R.drawable.cast_off);
            }

            manager.addOnConnectionStateListener(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (castEnabled) {
            App.graph().connectSDKManager().removeOnConnectionStateListener(this);
        }
    }

    public void setupPicker() {
        if (!castEnabled) {
            Timber.w("casting disabled");
            return;
        }

        try {
            DiscoveryManager.getInstance();
        } catch (Error e) {
            // Without an activity the picker cannot be built, so dialog stays null.
            // onChromeCastButtonClicked retries setup later.
            if (getActivity() == null || getActivity().getApplication() == null) {
                Timber.e("DiscoveryManager null on Picker Setup");
                return;
            }
            DiscoveryManager.init(getActivity().getApplication());
            Timber.i("DiscoveryManager null on Picker Setup, Re-creating");
        }

        ConnectSDKManager manager = App.graph().connectSDKManager();

        dialog = manager.getPickerDialog(getActivity(), R.string.connect_message);
        // Any dismissal stops discovery, including the one that follows choosing a device.
        dialog.setOnDismissListener((dialogInterface) -> manager.stopDiscovery());

        pairingAlertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.pairing_tv_dialog_title)
                .setMessage(R.string.pairing_tv_dialog_description)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    manager.cancelPairing();
                    onChromeCastButtonClicked();
                })
                .create();

        final EditText input = new EditText(getActivity());
        // Only digits can be typed, and surrounding spaces are trimmed before the code is sent.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        pairingCodeDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.pairing_code_dialog_title)
                .setView(input)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    String pairingCode = input.getText().toString().trim();
                    manager.sendPair(pairingCode);
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    manager.cancelPairing();
                    onChromeCastButtonClicked();
                })
                .create();
    }

    @Override
    public void onRegisterSuccess() {
        Timber.d("onRegisterSuccess");
        if (pairingAlertDialog.isShowing()) {
            pairingAlertDialog.dismiss();
        }

        onConnectionOpened();
    }

    @Override
    public void onConnectionRequested() {
        onConnectionOpening();
    }

    @Override
    public void onConnectionFailed() {
        Timber.d("onConnectionFailed");
        onConnectionClosed(true);
    }

    @Override
    public void onConnectionEnded() {
        Timber.d("onConnectionEnded");
        if (pairingAlertDialog.isShowing()) {
            pairingAlertDialog.dismiss();
        }
        onConnectionClosed(false);
    }

    @Override
    public void onPairAlertRequested() {
        pairingAlertDialog.show();
    }

    @Override
    public void onPairCodeRequested() {
        pairingCodeDialog.show();
    }

    public void onChromeCastButtonClicked() {
        Timber.d("onChromeCastButtonClicked");
        ConnectSDKManager manager = App.graph().connectSDKManager();
        if (manager.hasDevice()) {

            AlertDialog.Builder dialogConfirmation = new AlertDialog.Builder(getActivity());
            dialogConfirmation.setMessage(R.string.confirm_stop_casting);
            dialogConfirmation.setPositiveButton(R.string.yes, (dialog, which) -> {
                Timber.d("unregistered connection");

                App.graph().connectSDKManager().disconnect();
                // The icon is reset right away. The manager's own onConnectionEnded comes after
                // its 500 ms delay, while the fragment is still registered, and calls
                // onConnectionClosed again.
                onConnectionClosed(false);
            });
            dialogConfirmation.setNegativeButton("No", (dialog, which) -> dialog.cancel());
            dialogConfirmation.setCancelable(false);
            dialogConfirmation.create().show();

        } else {
            Timber.d("opening connection");
            manager.startDiscovery();
            // Retries picker setup when onCreate could not build it.
            if (dialog == null) {
                setupPicker();
            }
            if (dialog != null) {
                dialog.show();
            }

            // The connecting animation starts before any device is chosen.
            onConnectionOpening();
        }
    }

    public void onConnectionOpened() {
        buttonChromeCast.setBackgroundResource(R.drawable.cast_on);
    }

    public void onConnectionClosed(boolean failed) {
        buttonChromeCast.setBackgroundResource(R.drawable.cast_off);
        // Every closure, failed or not, posts GlobalRadioButtonEvent(false).
        EventBus.getDefault().post(new GlobalRadioButtonEvent(false));

        if (failed) {
            Toast.makeText(getContext(), "Connection failed", Toast.LENGTH_SHORT).show();
        }
    }

    public void onConnectionOpening() {
        buttonChromeCast.setBackgroundResource(R.drawable.cast_openning);
        // The cast_openning background must be an animation drawable for this cast to work, and it
        // has to be started explicitly.
        AnimationDrawable animation = ((AnimationDrawable) buttonChromeCast.getBackground());
        animation.start();
    }
}
