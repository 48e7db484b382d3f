/*
 * Opens a popup menu for one row. Each click builds a new PopupMenu anchored to the clicked view
 * and fills it from menu_first_pdf_item. Choices go to a RowMenuItemListener bound to the same
 * handler and PdfFile.
 */
package app.ixreren.actions;

import android.content.Context;
import android.view.View;
import android.widget.PopupMenu;

import com.veltedor.cameraui.R;
import com.veltedor.cameraui.ui.ixreren.PdfListActivity;
import com.veltedor.cameraui.ui.ixreren.PdfListAdapter;

import model.PdfFile;

public final class RowMenuClickListener implements View.OnClickListener {
    public final Context context;
    public final PdfListAdapter.PdfListHandler holder;
    public final PdfFile item;

    /**
     * Both context and holder are a PdfListActivity. The context builds the popup, and the holder
     * receives the chosen action.
     */
    public RowMenuClickListener(PdfListActivity context, PdfListActivity holder, PdfFile item) {
        this.context = context;
        this.holder = holder;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        PopupMenu menu = new PopupMenu(this.context, view);
        menu.inflate(R.menu.menu_first_pdf_item);
        menu.setOnMenuItemClickListener(new RowMenuItemListener(this.holder, this.item));
        menu.show();
    }
}
