// Stand-in for the host server: sets up jobs, builds, a queue and users, then shows the dashboard's tabs as a user.
package example;

import hudson.model.Build;
import hudson.model.Cause;
import hudson.model.Computer;
import hudson.model.Executor;
import hudson.model.Item;
import hudson.model.Job;
import hudson.model.Run;
import hudson.model.User;
import hudson.scm.ChangeLogSet;
import hudson.security.ACL;
import hudson.security.ACLContext;

import java.util.List;

import jenkins.management.Badge;
import jenkins.model.Jenkins;
import jenkins.model.Tab;
import jenkins.model.dashboard.Dashboard;
import jenkins.model.dashboard.RecentTab;

import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.StaplerResponse2;

/**
 * Builds a small host with a folder, jobs readable by everyone or only bob, and finished, deleted,
 * renamed, running and queued builds, then prints each dashboard tab's name, badge and rendered
 * rows as alice.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class Example {
    public static void main(String[] args) throws Exception {
        long now = System.currentTimeMillis();
        Jenkins jenkins = new Jenkins();
        Item team = new Item(null, "team");
        Job app = new Job(team, "app");
        Job secret = new Job(team, "secret", "bob");
        Job site = new Job(null, "site");

        new Run(secret, now - 600_000).complete(60_000);
        Build change = new Build(site, now - 500_000);
        change.getChangeSets().add(new ChangeLogSet<>(List.of(new ChangeLogSet.Entry(new User("alice")))));
        change.complete(60_000);
        new Run(app, now - 400_000, new Cause.UserIdCause("bob")).complete(60_000);
        new Run(app, now - 300_000).complete(60_000);
        app.getBuildByNumber(2).delete();
        site.rename(null, "website");

        Run running = new Run(app, now - 125_000, new Cause.UserIdCause("alice"));
        jenkins.getComputers().add(new Computer(new Executor("built-in #1", running)));
        jenkins.getQueue().schedule(secret, new Cause.UserIdCause("bob"));
        jenkins.getQueue().schedule(site, new Cause.UserIdCause("alice"));

        try (ACLContext ignored = ACL.as2("alice")) {
            for (Tab tab : new Dashboard().getTabs()) {
                Badge badge = tab.getBadge();
                System.out.println("Tab: " + tab.getDisplayName() + ", icon " + tab.getIconFileName()
                        + ", badge " + badge.text() + " (" + badge.tooltip() + ")");
                StaplerResponse2 rsp = new StaplerResponse2();
                ((RecentTab) tab).doRows(new StaplerRequest2(), rsp);
                System.out.println(rsp.getOutput());
            }
        }
    }
}
