package jenkins.model.dashboard;

import java.util.List;

import jenkins.model.Tab;

/**
 * The page the dashboard tabs sit on. It creates its tabs and hands them to the host, which shows
 * them.
 */
public class Dashboard {

    private final List<Tab> tabs = List.of(new RecentTab(this));

    public List<Tab> getTabs() {
        return tabs;
    }
}
