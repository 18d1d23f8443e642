/*
 * Base class for controllers that hold work back until a network condition holds. replaceTracked
 * records the work IDs that a subclass accepts and registers with the shared tracker only while at
 * least one ID matches. The tracker then pushes each new state to onConstraintChanged, which
 * caches the state and tells the listener whether the matched IDs are met or not met.
 * isWorkSpecConstrained answers from that cached state.
 */
package work.constraints;

import network.StateListener;
import trackers.ConstraintTracker;
import workspec.WorkSpec;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class NetworkConstraintController implements StateListener {

    private final List<String> matchingIds;
    /**
     * Last state received from the tracker. It stays null until the first callback, and it is kept
     * after the listener is removed.
     */
    private Object state;
    private NetworkConstraintController.ConstraintListener listener;
    private ConstraintTracker tracker;

    NetworkConstraintController(ConstraintTracker tracker) {
        this.matchingIds = new ArrayList<>();
        this.tracker = tracker;
    }

    @Override
    public void onConstraintChanged(Object state) {
        this.state = state;
        notifyListener(this.listener, state);
    }

    abstract boolean acceptsWorkSpec(WorkSpec spec);

    // true while the given state keeps the tracked work from running
    abstract boolean isConstrained(Object state);

    public boolean isWorkSpecConstrained(String workSpecId) {
        // A null state or an unmatched ID counts as not constrained here, whereas notifyListener
        // reports a null state as not met.
        return this.state != null && this.isConstrained(this.state) && this.matchingIds.contains(workSpecId);
    }

    public void replaceTracked(Iterable workSpecs) {
        this.matchingIds.clear();
        Iterator it = workSpecs.iterator();

        while(it.hasNext()) {
            WorkSpec workSpec = (WorkSpec)it.next();
            if (this.acceptsWorkSpec(workSpec)) {
                this.matchingIds.add(workSpec.id);
            }
        }

        // With no matching work the controller stops listening, so no new states arrive until
        // matching work is tracked again.
        if (this.matchingIds.isEmpty()) {
            this.tracker.removeListener(this);
        } else {
            this.tracker.addListener(this);
        }

        // Notifies at once with the cached state, so the listener does not wait for the next
        // network change.
        notifyListener(this.listener, this.state);
    }

    public void reset() {
        if (!this.matchingIds.isEmpty()) {
            this.matchingIds.clear();
            this.tracker.removeListener(this);
        }

    }

    public void setListener(NetworkConstraintController.ConstraintListener listener) {
        // Setting the same listener again sends no duplicate notification.
        if (this.listener != listener) {
            this.listener = listener;
            notifyListener(this.listener, this.state);
        }

    }

    private void notifyListener(NetworkConstraintController.ConstraintListener callback, Object state) {
        if (!this.matchingIds.isEmpty() && callback != null) {
            // The IDs are met only when a state exists and isConstrained returns false. When no
            // IDs match or no listener is set, nothing is sent.
            if (state != null && !this.isConstrained(state)) {
                callback.onAllConstraintsMet(this.matchingIds);
            } else {
                callback.onAllConstraintsNotMet(this.matchingIds);
            }
        }
    }

    public interface ConstraintListener {
        void onAllConstraintsMet(List workSpecIds);

        void onAllConstraintsNotMet(List workSpecIds);
    }
}
