// Stand-in for AndroidX's GridLayoutManager, which no registry reachable here serves: spanCount columns, top to bottom.
package androidx.recyclerview.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {
    /**
     * Orientation and reverseLayout are ignored, unlike AndroidX.
     */
    public GridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        this.spanCount = spanCount;
    }
}
