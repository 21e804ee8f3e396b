/*
 * Tests RecentTab's badge, model and rendered rows as the viewer alice sees them. Running builds
 * come from executors added to the host's computers, queued items from its queue, and finished
 * builds from RecentRuns through Run.complete. The tests check ranking by the viewer's
 * involvement, the LIMIT cap, visibility filtering, resolution of nested executables and HTML
 * escaping. Each test starts with RecentRuns reset and alice signed in on the test thread.
 */
package jenkins.model.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hudson.model.Build;
import hudson.model.Cause;
import hudson.model.Computer;
import hudson.model.Executor;
import hudson.model.Job;
import hudson.model.Queue;
import hudson.model.Run;
import hudson.model.User;
import hudson.scm.ChangeLogSet;
import hudson.security.ACL;
import hudson.security.ACLContext;

import java.util.List;

import jenkins.management.Badge;
import jenkins.model.Jenkins;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.StaplerResponse2;

/**
 * {@link RecentTab} on a {@link Dashboard}, viewed by {@code alice}.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
class RecentTabTest {

    private final Jenkins jenkins = new Jenkins();
    private final RecentTab tab = (RecentTab) new Dashboard().getTabs().get(0);
    private final Job app = new Job(null, "app");
    private final Job hidden = new Job(null, "hidden", "bob");
    private final Cause byAlice = new Cause.UserIdCause("alice");
    private ACLContext alice;

    @BeforeEach
    void signIn() {
        RecentRuns.get().reset(false);
        // Kept so signOut can restore the thread's earlier authentication; without it later tests
        // would run as alice.
        alice = ACL.as2("alice");
    }

    @AfterEach
    void signOut() {
        alice.close();
    }

    private <R extends Run> R onExecutor(R run) {
        // Each build gets its own computer with one executor named "exec " plus the build, such as
        // "exec app #2", which executorOf is checked against.
        jenkins.getComputers().add(new Computer(new Executor("exec " + run, run)));
        return run;
    }

    private static List<Object> values(List<? extends RecentTab.Entry<?>> entries) {
        return entries.stream().<Object>map(RecentTab.Entry::value).toList();
    }

    @Test
    void face() {
        assertEquals("Recent", tab.getDisplayName());
        assertEquals("symbol-clock", tab.getIconFileName());
        assertNull(tab.getUrlName());
    }

    @Test
    void badgeCountsTheRunningBuildsTheViewerCanSee() {
        onExecutor(new Run(hidden, 1));
        // hidden is readable only by bob, so alice sees no running build and the badge is null
        // rather than showing 0.
        assertNull(tab.getBadge());
        onExecutor(new Run(app, 2));
        // Count and tooltip come from the Messages texts; only app's build counts.
        assertEquals(new Badge("1", "Running builds: 1", Badge.Severity.INFO), tab.getBadge());
    }

    @Test
    void runningBuildsPutTheViewersFirstInStartOrder() {
        Run started = onExecutor(new Run(app, 100, byAlice));
        Run other = onExecutor(new Run(app, 200));
        // Involves alice through a change she authored, not through a cause.
        Build changed = onExecutor(new Build(app, 300));
        changed.getChangeSets().add(new ChangeLogSet<>(List.of(new ChangeLogSet.Entry(new User("alice")))));
        // A build whose change sets cannot be read must still be listed, only without involvement.
        Build broken = onExecutor(new Build(app, 400) {
            @Override
            public List getChangeSets() {
                throw new IllegalStateException("no SCM");
            }
        });
        RecentTab.Model model = tab.getModel();
        // Alice's builds come first, CHANGES above STARTED; the rest follow newest start first,
        // broken at 400 before other at 200.
        assertEquals(List.of(changed, started, broken, other), values(model.running()));
        assertEquals(RecentTab.Involvement.CHANGES, model.running().get(0).involvement());
        assertEquals(RecentTab.Involvement.STARTED, model.running().get(1).involvement());
        // other is app #2, so its executor is the one onExecutor named after it.
        assertEquals("exec app #2", model.executorOf(other).toString());
        try (ACLContext anonymous = ACL.as2(null)) {
            // Anonymous has no involvement, so all four fall back to newest start first.
            assertEquals(List.of(broken, changed, other, started), values(tab.getModel().running()));
        }
    }

    @Test
    void queueAndFinishedAreRankedAndCapped() {
        for (int i = 0; i < RecentTab.LIMIT; i++) {
            // LIMIT plain items fill the cap before alice's item is added last.
            jenkins.getQueue().schedule(app);
        }
        Queue.Item mine = jenkins.getQueue().schedule(app, byAlice);
        new Run(app, 100, byAlice).complete(1);
        Run newer = new Run(new Job(null, "lib"), 200);
        newer.complete(1);
        RecentTab.Model model = tab.getModel();
        assertEquals(RecentTab.LIMIT, model.queued().size());
        assertEquals(RecentTab.LIMIT + 1, model.queuedCount());
        // Alice's item ranks first though scheduled last, while the count still reports all LIMIT
        // + 1.
        assertSame(mine, model.queued().get(0).value());
        // app #1, started by alice, ended at 101 yet ranks ahead of lib #1, which ended at 201.
        assertEquals(List.of("app #1", "lib #1"), values(model.finished()).stream().map(Object::toString).toList());
    }

    @Test
    void whatTheViewerCannotSeeIsLeftOut() {
        onExecutor(new Run(hidden, 1));
        Job gone = new Job(null, "gone");
        onExecutor(new Run(gone, 2));
        // Deleting the job leaves its build on an executor; the model must drop it.
        gone.delete();
        jenkins.getQueue().schedule(hidden);
        // A task that is not an Item has no reader check and stays listed; queue order is kept.
        Queue.Item free = jenkins.getQueue().schedule(new Queue.Task() {});
        Queue.Item visible = jenkins.getQueue().schedule(app);
        RecentTab.Model model = tab.getModel();
        assertEquals(List.of(), model.running());
        assertEquals(List.of(free, visible), values(model.queued()));
    }

    @Test
    void nestedExecutablesResolveToTheirRunAndTheRunsOwnExecutorWins() {
        Run run = new Run(app, 1);
        // part's parent is run, and onPart's executable has part as its parent, so both chains
        // lead to run.
        Queue.Executable part = () -> run;
        Executor onPart = new Executor("part", () -> part);
        Executor onRun = new Executor("run", run);
        Queue.Executable[] cycle = new Queue.Executable[1];
        // An executable that is its own parent; resolving it must stop rather than loop.
        cycle[0] = () -> cycle[0];
        Queue.Executable failing = () -> {
            throw new IllegalStateException("lost");
        };
        jenkins.getComputers().add(new Computer(onPart, onRun, new Executor("cycle", cycle[0]),
                new Executor("failing", failing), onPart));
        RecentTab.Model model = tab.getModel();
        assertEquals(List.of(run), values(model.running()));
        assertSame(onRun, model.executorOf(run));
    }

    @Test
    void startedAgoIsNeverNegative() {
        long now = System.currentTimeMillis();
        // 65,000 ms is 65 s: 1 min, and 65 % 60 = 5 s.
        assertEquals("1 min 5 sec", tab.startedAgo(new Run(app, now - 65_000)));
        // A start 60 s in the future gives 0 sec, not a negative span.
        assertEquals("0 sec", tab.startedAgo(new Run(app, now + 60_000)));
    }

    @Test
    void rowsRenderTheModelEscaped() throws Exception {
        StaplerResponse2 empty = new StaplerResponse2();
        tab.doRows(new StaplerRequest2(), empty);
        // With nothing running, queued or finished, only this line is written.
        assertEquals("<p>No recent builds.</p>", empty.getOutput().trim());
        onExecutor(new Run(new Job(null, "a<b"), 1, byAlice));
        // Schedules one item more than the collapsed size, so the last one falls under More.
        for (int i = 0; i <= tab.getCollapsedQueueSize(); i++) {
            jenkins.getQueue().schedule(app);
        }
        new Run(app, 1).complete(1);
        StaplerResponse2 rsp = new StaplerResponse2();
        tab.doRows(new StaplerRequest2(), rsp);
        assertEquals("text/html;charset=UTF-8", rsp.getContentType());
        String html = rsp.getOutput();
        // The job name a<b must come out escaped.
        assertTrue(html.contains("<td>a&lt;b #1</td><td>started "), html);
        // The build was started by alice, so her involvement shows.
        assertTrue(html.contains("<td>exec a&lt;b #1</td><td>yours: STARTED</td>"), html);
        assertTrue(html.contains("Build Queue (4)"), html);
        assertTrue(html.contains("<details><summary>More</summary><table><tr><td>app</td><td></td></tr></table>"), html);
        assertTrue(html.contains("<h3>Finished</h3><table><tr><td>app #1</td>"), html);
    }
}
