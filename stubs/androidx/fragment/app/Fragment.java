// Stand-in for AndroidX's Fragment, which no registry reachable here serves: the platform's own Fragment.
package androidx.fragment.app;

public class Fragment extends android.app.Fragment {
}
