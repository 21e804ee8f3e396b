// Stand-in for the host server's API: the one host instance, with its items, queue and computers.
package jenkins.model;

import hudson.model.Computer;
import hudson.model.Item;
import hudson.model.Queue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Jenkins {
    private static volatile Jenkins instance;

    private final List<Item> items = new CopyOnWriteArrayList<>();
    private final Queue queue = new Queue();
    private final List<Computer> computers = new CopyOnWriteArrayList<>();

    /** Sets up an empty host and makes it the one {@link #get()} returns. */
    public Jenkins() {
        instance = this;
    }

    public static Jenkins get() {
        return instance;
    }

    public Item getItemByFullNameOrNull(String fullName) {
        return getItemByFullNameOrNull(fullName, Item.class);
    }

    /** The item of that name and type, or null when missing or not readable by the current user. */
    public <T> T getItemByFullNameOrNull(String fullName, Class<T> type) {
        return allItems(type).stream().filter(item -> ((Item) item).getFullName().equals(fullName))
                .findFirst().orElse(null);
    }

    public <T> T getItemByFullName(String fullName, Class<T> type) {
        return getItemByFullNameOrNull(fullName, type);
    }

    /** Every item of that type that the current user can read. */
    public <T> List<T> allItems(Class<T> type) {
        return items.stream().filter(item -> type.isInstance(item) && item.hasPermission(Item.READ))
                .map(type::cast).toList();
    }

    public Queue getQueue() {
        return queue;
    }

    /** The live list of computers; the host adds to it. */
    public List<Computer> getComputers() {
        return computers;
    }

    public void add(Item item) {
        items.add(item);
    }

    public void remove(Item item) {
        items.remove(item);
    }
}
