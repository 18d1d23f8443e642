/*
 * Tracks work that requires a network that is not roaming. Such work is reported as constrained
 * unless the tracker's state shows a connected network that is not roaming, with a fallback to a
 * plain connectivity check on older API levels.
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

public class NetworkNotRoamingController extends NetworkConstraintController {
    private static final String LOG_TAG = Logger.tagWithPrefix("NetworkNotRoamingCtrlr");

    public NetworkNotRoamingController(Context context, TaskExecutor taskExecutor) {
        super(Trackers.getInstance(context, taskExecutor).getNetworkStateTracker());
    }

    @Override
    boolean acceptsWorkSpec(WorkSpec workSpec) {
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.NOT_ROAMING;
    }

    @Override
    boolean isConstrained(Object state) {
        return this.checkNotRoaming((NetworkState) state);
    }

    boolean checkNotRoaming(NetworkState state) {
        if (Build.VERSION.SDK_INT < 24) {
            // Below API 24 only connectivity is checked, so a roaming connection counts as met.
            // This warning is logged on every check.
            Logger.get().a(LOG_TAG, "Not-roaming network constraint is not supported before API 24, only checking for connected state.");
            return !state.isConnected();
        } else {
            // For example, a connected roaming network is constrained, and so is any disconnected
            // state.
            return !state.isConnected() || !state.isNotRoaming();
        }
    }
}
