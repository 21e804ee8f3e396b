// Stand-in for the host server's API: hears items move and get deleted.
package hudson.model.listeners;

import hudson.model.Item;

public abstract class ItemListener {
    public void onLocationChanged(Item item, String oldFullName, String newFullName) {}

    public void onDeleted(Item item) {}
}
