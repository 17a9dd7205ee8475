// Stand-in for AndroidX's FragmentActivity, which no registry reachable here serves:
// getSupportFragmentManager() hands on to the platform's own FragmentManager.
package androidx.fragment.app;

import android.app.Activity;
import android.app.FragmentManager;

public class FragmentActivity extends Activity {
    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }
}
