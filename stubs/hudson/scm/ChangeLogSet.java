// Stand-in for the host server's API: the changes a build carries, each with its author.
package hudson.scm;

import hudson.model.User;

import java.util.Iterator;
import java.util.List;

public class ChangeLogSet<T extends ChangeLogSet.Entry> implements Iterable<T> {
    private final List<T> entries;

    public ChangeLogSet(List<T> entries) {
        this.entries = entries;
    }

    @Override
    public Iterator<T> iterator() {
        return entries.iterator();
    }

    public static class Entry {
        private final User author;

        public Entry(User author) {
            this.author = author;
        }

        public User getAuthor() {
            return author;
        }
    }
}
