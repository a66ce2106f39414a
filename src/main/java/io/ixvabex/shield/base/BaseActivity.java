/*
 * Helpers that every subclass screen can call. The status-bar pair changes only the icon
 * appearance, through WindowCompat's insets controller. showProgress and hideProgress use the
 * progressDialog field as their guard, and restartWebSocket reaches GatePushService through a
 * throwaway binding.
 */
package io.ixvabex.shield.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;

import io.ixvabex.shield.service.GatePushService;
import io.ixvabex.shield.ui.ProgressDialogFragment;

/** What the app's screens share: status-bar icon colour, keyboard, progress spinner, gate reconnect. */
public class BaseActivity extends AppCompatActivity {

    private static final String PROGRESS_TAG = "BaseProgress";

    /**
     * Non-null exactly while a spinner from showProgress has not yet been hidden.
     */
    private ProgressDialogFragment progressDialog;

    /** Dark status-bar icons, for light screens. */
    public void setLightStatus() {
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(true);
    }

    /** Light status-bar icons, for dark screens. */
    public void setNightStatus() {
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Flag 0 requests no special hide mode; the view only supplies the window token.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void showProgress() {
        // A second call while a spinner is showing returns here, so two shows need only one hide.
        if (progressDialog != null) return;
        progressDialog = ProgressDialogFragment.newInstance();
        progressDialog.show(getSupportFragmentManager(), PROGRESS_TAG);
    }

    public void hideProgress() {
        if (progressDialog != null) {
            // Allowing state loss lets the spinner be dismissed after onSaveInstanceState, where a
            // plain dismiss would throw.
            progressDialog.dismissAllowingStateLoss();
            progressDialog = null;
        }
    }

    /**
     * Asks GatePushService to reconnect the gate, for example with a new token. It binds through
     * the application context, so the request still arrives when this screen finishes at once,
     * and unbinds as soon as the request is made.
     */
    public void restartWebSocket() {
        Context app = getApplicationContext();
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A binder of another type is skipped, but the unbind below still runs.
                if (service instanceof GatePushService.WebSocketBinder) {
                    ((GatePushService.WebSocketBinder) service).getService().restartWebSocket();
                }
                app.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // Every call creates its own connection, so overlapping calls each bind and unbind
        // separately.
        app.bindService(new Intent(app, GatePushService.class), connection, Context.BIND_AUTO_CREATE);
    }
}
