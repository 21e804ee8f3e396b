// Stand-in for the host server's API: where a build writes its log.
package hudson.model;

public interface TaskListener {
    TaskListener NULL = new TaskListener() {};
}
