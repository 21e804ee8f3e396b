// Stand-in for the host server's API: a job or a folder, created in the host and readable by some users or all.
package hudson.model;

import hudson.ExtensionList;
import hudson.model.listeners.ItemListener;
import hudson.security.ACL;
import hudson.security.ACLContext;
import hudson.security.Permission;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jenkins.model.Jenkins;

public class Item {
    public static final Permission READ = new Permission();

    private Item parent;
    private String name;
    private final List<String> readers;

    /** Creates the item in the host, under {@code parent} (null at the top); no readers means everyone. */
    public Item(Item parent, String name, String... readers) {
        this.parent = parent;
        this.name = name;
        this.readers = List.of(readers);
        Jenkins.get().add(this);
    }

    public String getFullName() {
        return parent == null ? name : parent.getFullName() + "/" + name;
    }

    /** Whether the current authentication may read this item; SYSTEM may do everything. */
    public boolean hasPermission(Permission permission) {
        String who = ACL.current();
        return readers.isEmpty() || ACL.SYSTEM2.equals(who) || who != null && readers.contains(who);
    }

    /** Renames or moves the item, firing {@code onLocationChanged} for each job whose full name changes. */
    public void rename(Item newParent, String newName) {
        Map<Job<?, ?>, String> moved = new LinkedHashMap<>();
        for (Job<?, ?> job : everything(Job.class)) {
            if (job == this || job.isIn(this)) {
                moved.put(job, job.getFullName());
            }
        }
        parent = newParent;
        name = newName;
        moved.forEach((job, oldName) -> ExtensionList.lookup(ItemListener.class)
                .forEach(listener -> listener.onLocationChanged(job, oldName, job.getFullName())));
    }

    /** Deletes the item and all under it, firing {@code onDeleted} for the item. */
    public void delete() {
        for (Item item : everything(Item.class)) {
            if (item == this || item.isIn(this)) {
                Jenkins.get().remove(item);
            }
        }
        ExtensionList.lookup(ItemListener.class).forEach(listener -> listener.onDeleted(this));
    }

    boolean isIn(Item folder) {
        return getFullName().startsWith(folder.getFullName() + "/");
    }

    private static <T> List<T> everything(Class<T> type) {
        try (ACLContext ignored = ACL.as2(ACL.SYSTEM2)) {
            return Jenkins.get().allItems(type);
        }
    }

    @Override
    public String toString() {
        return getFullName();
    }
}
