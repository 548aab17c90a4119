/*
 * Stand-in for androidx.fragment.app.FragmentManager (androidx fragment is not served by the
 * registries); only what connector.lib.Config, CashierRequest and PosExchange use: an app passes
 * new FragmentManager(activity) as PosExchange.ParameterId.FRAGMENT_MANAGER. It wraps the
 * platform fragment manager of that Activity.
 */
package androidx.fragment.app;

import android.app.Activity;

public class FragmentManager {

    private final Activity activity;

    public FragmentManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * The Activity whose platform fragment manager shows the dialogs.
     */
    Activity getActivity() {
        return activity;
    }
}
