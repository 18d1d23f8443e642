/*
 * Tracks work that requires a metered network type. Such work is reported as constrained unless
 * the tracker's state shows a connected, metered network, with a fallback to a plain connectivity
 * check on older API levels.
 */
package work.constraints;

import android.content.Context;
import android.os.Build;

import androidx.work.Logger;
import androidx.work.NetworkType;

import network.NetworkState;
import taskexecutor.TaskExecutor;
import trackers.Trackers;
import workspec.WorkSpec;

public class NetworkMeteredController extends NetworkConstraintController {
    private static final String LOG_TAG = Logger.tagWithPrefix("NetworkMeteredCtrlr");

    public NetworkMeteredController(Context context, TaskExecutor taskExecutor) {
        super(Trackers.getInstance(context, taskExecutor).getNetworkStateTracker());
    }

    @Override
    boolean acceptsWorkSpec(WorkSpec workSpec) {
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.METERED;
    }

    @Override
    boolean isConstrained(Object state) {
        return this.checkNotMetered((NetworkState) state);
    }

    boolean checkNotMetered(NetworkState state) {
        if (Build.VERSION.SDK_INT < 26) {
            // Below API 26 only connectivity is checked, and this warning is logged on every
            // check, not just once.
            Logger.get().a(LOG_TAG, "Metered network constraint is not supported before API 26, only checking for connected state.");
            return !state.isConnected();
        } else {
            // For example, a connected but unmetered network still counts as constrained, and so
            // does any disconnected state.
            return !state.isConnected() || !state.isMetered();
        }
    }
}
