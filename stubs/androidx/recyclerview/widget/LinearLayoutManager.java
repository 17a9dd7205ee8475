// Stand-in for AndroidX's LinearLayoutManager, which no registry reachable here serves: one column.
package androidx.recyclerview.widget;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int VERTICAL = 1;
}
