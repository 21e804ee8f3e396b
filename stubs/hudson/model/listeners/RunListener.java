// Stand-in for the host server's API: hears builds complete and get deleted.
package hudson.model.listeners;

import hudson.model.Run;
import hudson.model.TaskListener;

public abstract class RunListener<R extends Run> {
    public void onCompleted(R run, TaskListener listener) {}

    public void onDeleted(R run) {}
}
