/*
 * Click listener that dismisses the bottom sheet dialog passed to its constructor whenever the
 * bound view is tapped.
 */
package app.device.ui;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class BottomSheetDismissClickListener implements View.OnClickListener {
    public final BottomSheetDialog dialog;

    @Override
    public final void onClick(View view) {
        this.dialog.dismiss();
    }

    public BottomSheetDismissClickListener(BottomSheetDialog dialog) {
        this.dialog = dialog;
    }
}
