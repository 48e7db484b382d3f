/*
 * Static singleton slot for a Context; the field starts null and nothing here sets it.
 */
package app.tracking;

import android.annotation.SuppressLint;
import android.content.Context;

public final class AppContextHolder {
    @SuppressLint("StaticFieldLeak")
    public static final AppContextHolder INSTANCE = new AppContextHolder();
    public Context context;
}
