/*
 * Maps a popup menu choice on a PDF row to the handler. item_share calls onShareClick and
 * item_delete calls onDeleteClick, each with the bound PdfFile.
 */
package app.ixreren.actions;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.veltedor.cameraui.R;
import com.veltedor.cameraui.ui.ixreren.PdfListAdapter;

import model.PdfFile;

public final class RowMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    public final PdfListAdapter.PdfListHandler holder;
    public final PdfFile item;

    public RowMenuItemListener(PdfListAdapter.PdfListHandler holder, PdfFile item) {
        this.holder = holder;
        this.item = item;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.item_share) {
            this.holder.onShareClick(this.item);
            // Returning true marks the selection as consumed.
            return true;
        }
        if (menuItem.getItemId() == R.id.item_delete) {
            this.holder.onDeleteClick(this.item);
            return true;
        }
        // Any other menu id is reported as not handled, so the popup menu's default handling
        // applies.
        return false;
    }
}
