/*
 * Tracks work that requires any connected network. Such work is reported as constrained while the
 * shared network-state tracker shows no usable connection.
 */
package work.constraints;

import android.content.Context;
import android.os.Build;

import androidx.work.NetworkType;

import network.NetworkState;
import taskexecutor.TaskExecutor;
import trackers.Trackers;
import workspec.WorkSpec;

public class NetworkConnectedController extends NetworkConstraintController {
    public NetworkConnectedController(Context context, TaskExecutor taskExecutor) {
        super(Trackers.getInstance(context, taskExecutor).getNetworkStateTracker());
    }

    @Override
    boolean acceptsWorkSpec(WorkSpec workSpec) {
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.CONNECTED;
    }

    @Override
    boolean isConstrained(Object state) {
        return this.checkConnected((NetworkState) state);
    }

    boolean checkConnected(NetworkState state) {
        // From API 26 a connection must also be validated to count, and below that being connected
        // is enough. For example, a connected but unvalidated network on API 28 keeps the work
        // constrained.
        return Build.VERSION.SDK_INT >= 26?!state.isConnected() || !state.isValidated():!state.isConnected();
    }
}
