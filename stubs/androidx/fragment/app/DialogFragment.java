/*
 * Stand-in for androidx.fragment.app.DialogFragment (androidx fragment is not served by the
 * registries); only what connector.posgui.PosGUI and connector.lib.CashierRequest call: the
 * platform android.app.DialogFragment plus show(androidx FragmentManager, String).
 */
package androidx.fragment.app;

public class DialogFragment extends android.app.DialogFragment {

    /**
     * Adds the dialog through the platform fragment manager of the wrapped Activity. Callers may
     * be on a worker thread, so the transaction is made on the UI thread.
     */
    public void show(final FragmentManager manager, final String tag) {
        manager.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                show(manager.getActivity().getFragmentManager(), tag);
            }
        });
    }
}
