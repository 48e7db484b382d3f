/*
 * Click listener for one PDF row that passes its bound PdfFile to the list screen's onPdfClick
 * handler.
 */
package app.ixreren.actions;

import android.view.View;

import com.veltedor.cameraui.ui.ixreren.PdfListActivity;
import com.veltedor.cameraui.ui.ixreren.PdfListAdapter;

import model.PdfFile;

public final class RowClickListener implements View.OnClickListener {
    public final PdfListAdapter.PdfListHandler holder;
    public final PdfFile item;

    /**
     * The activity itself is stored as the PdfListHandler, so each listener is tied to one screen
     * and one item.
     */
    public RowClickListener(PdfListActivity pdfListActivity, PdfFile item) {
        this.holder = pdfListActivity;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        this.holder.onPdfClick(item);
    }
}
