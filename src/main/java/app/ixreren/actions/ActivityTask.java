/*
 * Runs a deferred action for a host activity when invoke is called. Depending on kind, it either
 * returns the FirebaseAnalytics instance for that activity or starts NewCameraActivity from it.
 */
package app.ixreren.actions;

import android.content.Context;
import android.content.Intent;

import com.veltedor.cameraui.NewCameraActivity;
import com.veltedor.cameraui.ui.ixreren.PdfListActivity;
import com.veltedor.cameraui.ui.sharing.SharingActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import moxy.MvpAppCompatActivity;

import E7.a_2;
import r7.x_2;

public final class ActivityTask implements a_2 {
    // 0: analytics for the PDF list, 1: open the camera, otherwise: analytics for sharing
    public final int kind;
    public final MvpAppCompatActivity activity;

    public ActivityTask(MvpAppCompatActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        // Kinds 0 and 1 expect the host to be a PdfListActivity. Every other value falls through
        // to the SharingActivity cast, so a host of the wrong type throws ClassCastException.
        switch (this.kind) {
            case 0:
                PdfListActivity activity = (PdfListActivity) this.activity;
                int i = PdfListActivity.INIT_MARKER;
                return FirebaseAnalytics.getInstance(activity);
            case 1:
                activity = (PdfListActivity) this.activity;
                int j = PdfListActivity.INIT_MARKER;
                // The host is the context for the camera intent. This branch returns x_2.a instead
                // of an analytics instance.
                activity.startActivity(new Intent(activity, NewCameraActivity.class));
                return x_2.a;
        }
        SharingActivity activity0 = (SharingActivity)activity;
        int i = SharingActivity.INIT_MARKER;
        return FirebaseAnalytics.getInstance(((Context)activity0));
    }
}
