// Stand-in for the support library's ContextCompat: only the member the app calls.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    /**
     * Always calls Context.getColor, which exists from API 23. The support library falls back to
     * Resources.getColor on older versions.
     */
    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
