// Stand-in for the host server's API: one build of a job, numbered, with its start, duration and causes.
package hudson.model;

import hudson.ExtensionList;
import hudson.model.listeners.RunListener;

import java.util.List;

public class Run<JobT extends Job<JobT, RunT>, RunT extends Run<JobT, RunT>> implements Queue.Executable {
    private final JobT parent;
    private final int number;
    private final long start;
    private final List<Cause> causes;
    private long duration;
    private boolean building = true;

    /** Starts the job's next build at {@code start} (epoch millis). */
    @SuppressWarnings("unchecked")
    public Run(JobT parent, long start, Cause... causes) {
        this.parent = parent;
        this.start = start;
        this.causes = List.of(causes);
        this.number = ++parent.lastNumber;
        parent.builds.add((RunT) this);
    }

    public JobT getParent() {
        return parent;
    }

    public int getNumber() {
        return number;
    }

    public long getStartTimeInMillis() {
        return start;
    }

    public long getDuration() {
        return duration;
    }

    public boolean isBuilding() {
        return building;
    }

    public List<Cause> getCauses() {
        return causes;
    }

    public RunT getPreviousCompletedBuild() {
        return parent.completedBefore(number);
    }

    @Override
    public Queue.Executable getParentExecutable() {
        return null;
    }

    /** Ends the build after {@code duration} millis and fires {@code RunListener.onCompleted}. */
    @SuppressWarnings("unchecked")
    public void complete(long duration) {
        this.duration = duration;
        building = false;
        ExtensionList.lookup(RunListener.class).forEach(listener -> listener.onCompleted(this, TaskListener.NULL));
    }

    /** Deletes the build and fires {@code RunListener.onDeleted}. */
    @SuppressWarnings("unchecked")
    public void delete() {
        vanish();
        ExtensionList.lookup(RunListener.class).forEach(listener -> listener.onDeleted(this));
    }

    /** Removes the build with no event, as when its files are lost. */
    public void vanish() {
        parent.builds.remove(this);
    }

    @Override
    public String toString() {
        return parent.getFullName() + " #" + number;
    }
}
