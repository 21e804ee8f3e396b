// Stand-in for the host server's API: one slot of a computer, running an executable.
package hudson.model;

public class Executor {
    private final String name;
    private final Queue.Executable executable;

    public Executor(String name, Queue.Executable executable) {
        this.name = name;
        this.executable = executable;
    }

    public Queue.Executable getCurrentExecutable() {
        return executable;
    }

    @Override
    public String toString() {
        return name;
    }
}
