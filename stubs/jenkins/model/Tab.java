// Stand-in for the host server's API: a tab of a page, which the host shows with its name, icon and badge.
package jenkins.model;

import jenkins.management.Badge;

public abstract class Tab {
    /** A tab on {@code object}, the page the host shows it on. */
    protected Tab(Object object) {}

    public abstract String getIconFileName();

    public abstract String getDisplayName();

    public abstract String getUrlName();

    /** No badge unless a tab shows one. */
    public Badge getBadge() {
        return null;
    }
}
