/*
 * Tracks work that requires an unmetered network. Such work is reported as constrained unless the
 * shared tracker shows a connected network that is not metered.
 */
package work.constraints;

import android.content.Context;
import android.os.Build;

import androidx.work.NetworkType;

import network.NetworkState;
import taskexecutor.TaskExecutor;
import trackers.Trackers;
import workspec.WorkSpec;

public class NetworkUnmeteredController extends NetworkConstraintController {
    public NetworkUnmeteredController(Context context, TaskExecutor taskExecutor) {
        super(Trackers.getInstance(context, taskExecutor).getNetworkStateTracker());
    }

    @Override
    boolean acceptsWorkSpec(WorkSpec workSpec) {
        // From API 30, work that asks for TEMPORARILY_UNMETERED is also tracked here. Below API 30
        // this controller does not accept such work.
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.UNMETERED || Build.VERSION.SDK_INT >= 30 && workSpec.constraints.getRequiredNetworkType() == NetworkType.TEMPORARILY_UNMETERED;
    }

    @Override
    boolean isConstrained(Object state) {
        return this.checkUnmetered((NetworkState) state);
    }

    boolean checkUnmetered(NetworkState state) {
        // There is no API level check here, so a metered or disconnected state is constrained on
        // every version.
        return !state.isConnected() || state.isMetered();
    }
}
