// Stand-in for the host server's API: the extensions found through the sezpoz index, one instance each.
package hudson;

import java.util.ArrayList;
import java.util.List;

import net.java.sezpoz.Index;
import net.java.sezpoz.IndexItem;

public final class ExtensionList {
    private static List<Object> all;

    private ExtensionList() {}

    private static synchronized List<Object> all() {
        if (all == null) {
            List<Object> found = new ArrayList<>();
            for (IndexItem<Extension, Object> item : Index.load(Extension.class, Object.class)) {
                try {
                    found.add(item.instance());
                } catch (InstantiationException e) {
                    throw new IllegalStateException(e);
                }
            }
            all = found;
        }
        return all;
    }

    /** The instances of every extension of {@code type}; the host fires its listeners on these. */
    public static <T> List<T> lookup(Class<T> type) {
        return all().stream().filter(type::isInstance).map(type::cast).toList();
    }

    public static <T> T lookupSingleton(Class<T> type) {
        List<T> found = lookup(type);
        if (found.size() != 1) {
            throw new IllegalStateException(found.size() + " instances of " + type.getName());
        }
        return found.get(0);
    }
}
