/*
 * Shows an indeterminate ProgressBar in a plain, untitled Dialog built in onCreateDialog, with the
 * cancel rules set where the fragment framework applies them.
 */
package io.ixvabex.shield.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/** A spinner over the screen that neither back nor an outside touch closes; callers dismiss it. */
public class ProgressDialogFragment extends DialogFragment {

    /**
     * The fragment needs no arguments, and recreation after a configuration change uses the same
     * no-argument constructor.
     */
    public static ProgressDialogFragment newInstance() {
        return new ProgressDialogFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set on the fragment rather than on the dialog, because DialogFragment copies its own
        // flag onto the dialog it shows and would overwrite a value set there.
        setCancelable(false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(new ProgressBar(requireContext()));
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent background removes the default dialog frame, so only the spinner
            // shows.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }
}
