// Stand-in for the host server's API: the build queue, its items, tasks and executables.
package hudson.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Queue {
    private final List<Item> items = new CopyOnWriteArrayList<>();

    public List<Item> getItems() {
        return List.copyOf(items);
    }

    /** Puts {@code task} at the end of the queue. */
    public Item schedule(Task task, Cause... causes) {
        Item item = new Item(task, List.of(causes));
        items.add(item);
        return item;
    }

    public interface Task {
        /** The task this one is part of; itself unless it says otherwise. */
        default Task getOwnerTask() {
            return this;
        }
    }

    /** What an executor runs: a build, or a part of one whose parents lead to it. */
    public interface Executable {
        Executable getParentExecutable();
    }

    public static class Item {
        public final Task task;
        private final List<Cause> causes;

        Item(Task task, List<Cause> causes) {
            this.task = task;
            this.causes = causes;
        }

        public List<Cause> getCauses() {
            return causes;
        }

        @Override
        public String toString() {
            return task.toString();
        }
    }
}
