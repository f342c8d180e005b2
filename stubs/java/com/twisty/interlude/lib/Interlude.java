// Stand-in for the Interlude loading dialog (com.twisty.interlude.lib), which no registry
// serves: only the members this app calls.
package com.twisty.interlude.lib;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

/**
 * A loading dialog: a spinner over the dimmed screen. show() and dismiss() may follow each other
 * at once, also after the state is saved; isShowing() is true from show() until dismiss() (or
 * until the user cancels it).
 */
public class Interlude extends DialogFragment {

    private static final String TAG = "Interlude";

    private IndicatorType indicatorType = IndicatorType.BallClipRotatePulseIndicator;
    private int indicatorColorResource;
    private float dim = 0.5f;
    private boolean showing;
    private FragmentManager manager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public Interlude() {
    }

    public IndicatorType getIndicatorType() {
        return indicatorType;
    }

    public void setIndicatorType(IndicatorType indicatorType) {
        this.indicatorType = indicatorType;
    }

    public int getIndicatorColorResource() {
        return indicatorColorResource;
    }

    public void setIndicatorColorResource(int indicatorColorResource) {
        this.indicatorColorResource = indicatorColorResource;
    }

    public float getDim() {
        return dim;
    }

    public void setDim(float dim) {
        this.dim = dim;
    }

    public boolean isShowing() {
        return showing;
    }

    public void show(final FragmentManager manager) {
        if (showing) {
            return;
        }
        showing = true;
        this.manager = manager;
        runOnMain(new Runnable() {
            @Override
            public void run() {
                manager.beginTransaction().add(Interlude.this, TAG).commitAllowingStateLoss();
            }
        });
    }

    @Override
    public void dismiss() {
        if (!showing) {
            return;
        }
        showing = false;
        final FragmentManager manager = this.manager;
        runOnMain(new Runnable() {
            @Override
            public void run() {
                manager.beginTransaction().remove(Interlude.this).commitAllowingStateLoss();
            }
        });
    }

    private void runOnMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            mainHandler.post(action);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ProgressBar spinner = new ProgressBar(requireContext());
        spinner.setIndeterminate(true);
        if (indicatorColorResource != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            spinner.setIndeterminateTintList(ColorStateList.valueOf(
                    ContextCompat.getColor(requireContext(), indicatorColorResource)));
        }
        dialog.setContentView(spinner);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(dim);
        }
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // A dialog dismissed by an earlier remove() may report after a quick show() made a new one.
        if (dialog == getDialog()) {
            super.onDismiss(dialog);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        showing = false;
    }
}
