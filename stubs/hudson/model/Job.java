// Stand-in for the host server's API: a job, an item whose builds are numbered and which the queue can run.
package hudson.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Job<JobT extends Job<JobT, RunT>, RunT extends Run<JobT, RunT>> extends Item implements Queue.Task {
    final List<RunT> builds = new CopyOnWriteArrayList<>();
    int lastNumber;

    public Job(Item parent, String name, String... readers) {
        super(parent, name, readers);
    }

    public RunT getBuildByNumber(int number) {
        return builds.stream().filter(run -> run.getNumber() == number).findFirst().orElse(null);
    }

    public RunT getLastCompletedBuild() {
        return completedBefore(Integer.MAX_VALUE);
    }

    RunT completedBefore(int number) {
        RunT found = null;
        for (RunT run : builds) {
            if (run.getNumber() < number && !run.isBuilding()) {
                found = run;
            }
        }
        return found;
    }
}
