/*
 * Click listener that closes the bottom sheet dialog it was built with when the bound view is
 * tapped.
 */
package app.adapter.click;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class DialogDismissClickListener implements View.OnClickListener {

    public final BottomSheetDialog dialog;

    public DialogDismissClickListener(BottomSheetDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
