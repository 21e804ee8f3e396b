// Stand-in for the host server's API: a machine that builds run on, with its executors.
package hudson.model;

import java.util.List;

public class Computer {
    private final List<Executor> executors;

    public Computer(Executor... executors) {
        this.executors = List.of(executors);
    }

    public List<Executor> getAllExecutors() {
        return executors;
    }
}
