package jenkins.model.dashboard;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.Util;
import hudson.model.Cause;
import hudson.model.Computer;
import hudson.model.Executor;
import hudson.model.Item;
import hudson.model.Queue;
import hudson.model.Run;
import hudson.model.User;
import hudson.scm.ChangeLogSet;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import jenkins.management.Badge;
import jenkins.model.Jenkins;
import jenkins.model.Tab;
import jenkins.scm.RunWithSCM;

import org.kohsuke.accmod.Restricted;
import org.kohsuke.accmod.restrictions.NoExternalUse;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.StaplerResponse2;
import org.kohsuke.stapler.verb.GET;

@Restricted(NoExternalUse.class)
public class RecentTab extends Tab {

    /**
     * Maximum number of entries shown in each list.
     */
    static final int LIMIT = 50;
    /**
     * Ranked from a pool larger than LIMIT, so a build the user is involved in at, say, position
     * 150 of 200 can still reach the top 50 shown.
     */
    static int FINISHED_CANDIDATES = 200;
    static final int COLLAPSED_QUEUE_SIZE = 3;

    public RecentTab(@NonNull Dashboard dashboard) {
        super(dashboard);
    }

    @Override
    public String getIconFileName() {
        return "symbol-clock";
    }

    @Override
    public String getDisplayName() {
        return Messages.RecentTab_DisplayName();
    }

    @Override
    public String getUrlName() {
        return null;
    }

    @Override
    public Badge getBadge() {
        // Counts only running builds the current user can see; with none, the tab shows no badge.
        int running = getRunning().size();
        if (running == 0) {
            return null;
        }
        return new Badge(Integer.toString(running), Messages.RecentTab_RunningBadge(running), Badge.Severity.INFO);
    }

    /**
     * How many entries of the Build Queue show before the rest hide behind the expander toggle.
     */
    public int getCollapsedQueueSize() {
        return COLLAPSED_QUEUE_SIZE;
    }

    /**
     * How long a build has been underway.
     */
    @Restricted(NoExternalUse.class)
    @NonNull
    public String startedAgo(@NonNull Run<?, ?> run) {
        // Clamp rather than go negative if the start time lies in the future.
        return Util.getTimeSpanString(Math.max(0, System.currentTimeMillis() - run.getStartTimeInMillis()));
    }

    /**
     * How one entry relates to the user viewing the tab. Entries the user is involved in are
     * ranked to the top of each list by {@link #rank}.
     */
    @Restricted(NoExternalUse.class)
    public enum Involvement {
        STARTED,
        CHANGES,
        NONE;

        public boolean isInvolved() {
            return this != NONE;
        }
    }

    /**
     * One model entry and the {@link Involvement} of the viewing user, so the template does not
     * recompute it per entry.
     */
    @Restricted(NoExternalUse.class)
    public record Entry<T>(@NonNull T value, @NonNull Involvement involvement) {}

    /**
     * Everything the view renders, built once per request by {@link RecentTab#getModel}: each list
     * ranked so the viewing user's entries lead.
     */
    @Restricted(NoExternalUse.class)
    public record Model(List<Entry<Run<?, ?>>> running, List<Entry<Queue.Item>> queued, int queuedCount,
                        List<Entry<Run<?, ?>>> finished, Map<Run<?, ?>, Executor> executors) {
        public boolean isEmpty() {
            return running.isEmpty() && queued.isEmpty() && finished.isEmpty();
        }

        /**
         * The executor a running build is on, or {@code null} if none is known.
         */
        @CheckForNull
        public Executor executorOf(Run<?, ?> run) {
            // Holds only runs that passed the visibility check in getRunningExecutors.
            return executors.get(run);
        }
    }

    /**
     * Builds the view model in one pass: each list is marked by the viewing user's
     * {@link Involvement}, ranked and capped at {@link #LIMIT}; the completed list is ranked from
     * up to {@link #FINISHED_CANDIDATES} recent runs.
     */
    @NonNull
    public Model getModel() {
        User user = User.current();
        // An anonymous user has no id, so every entry is NONE and ranking leaves the order
        // unchanged.
        String userId = user == null ? null : user.getId();
        // One executor scan feeds both the running list and the executor lookup, so they always
        // agree.
        Map<Run<?, ?>, Executor> running = getRunningExecutors();
        List<Queue.Item> queued = getQueued();
        // The queued count is taken before ranking caps the list at LIMIT, so it can exceed the
        // entries shown.
        return new Model(
                rank(sortedByStart(running.keySet()), run -> involvement(run, userId)),
                rank(queued, item -> startedBy(item.getCauses(), userId) ? Involvement.STARTED : Involvement.NONE),
                queued.size(),
                rank(RecentRuns.get().getCompleted(FINISHED_CANDIDATES), run -> involvement(run, userId)),
                running);
    }

    private static List<Queue.Item> getQueued() {
        List<Queue.Item> result = new ArrayList<>();
        for (Queue.Item item : Jenkins.get().getQueue().getItems()) {
            // Items whose owner task is not an Item are always shown.
            if (!(item.task.getOwnerTask() instanceof Item owner) || canSee(owner)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Whether the current user can read the item and it is reachable by its full name.
     *
     * @param item The item to check.
     * @return Whether the item is visible.
     */
    private static boolean canSee(Item item) {
        // READ alone is not enough: an item no longer found by its full name is hidden.
        return item.hasPermission(Item.READ) && Jenkins.get().getItemByFullNameOrNull(item.getFullName()) != null;
    }

    /**
     * The builds currently running, newest first.
     */
    @NonNull
    List<Run<?, ?>> getRunning() {
        return sortedByStart(getRunningExecutors().keySet());
    }

    private static List<Run<?, ?>> sortedByStart(Collection<Run<?, ?>> runs) {
        List<Run<?, ?>> result = new ArrayList<>(runs);
        // Reversed, so the latest start time comes first.
        result.sort(Comparator.<Run<?, ?>>comparingLong(Run::getStartTimeInMillis).reversed());
        return result;
    }

    /**
     * Maps each running build the current user can see to an executor it is on. Nested
     * executables are resolved to their owning {@link Run}; an executor running the run itself
     * takes precedence over one running a nested part of it.
     */
    private static Map<Run<?, ?>, Executor> getRunningExecutors() {
        Map<Run<?, ?>, Executor> runs = new HashMap<>();
        for (Computer computer : Jenkins.get().getComputers()) {
            for (Executor executor : computer.getAllExecutors()) {
                Queue.Executable executable = executor.getCurrentExecutable();
                Run<?, ?> run = owningRun(executable);
                if (run == null || !run.isBuilding()) {
                    continue;
                }
                // && binds before ||. An executor running only a nested part is skipped once the
                // run is mapped, while one running the run itself always overwrites, whichever is
                // seen first.
                if (executable != run && runs.containsKey(run) || !canSee(run.getParent())) {
                    continue;
                }
                runs.put(run, executor);
            }
        }
        return runs;
    }

    /**
     * The nearest {@link Run} found by walking up the parents of an executable, at most ten
     * levels.
     *
     * @param executable The executable an executor is currently running.
     * @return The related {@link Run}, or {@code null} if none is found.
     */
    @CheckForNull
    private static Run<?, ?> owningRun(@CheckForNull Queue.Executable executable) {
        Queue.Executable current = executable;
        int depth = 0;
        // The ten-level cap ends the walk on a cycle or a very deep chain, giving null.
        while (current != null && depth < 10) {
            if (current instanceof Run<?, ?> run) {
                return run;
            }

            try {
                current = current.getParentExecutable();
                depth++;
            } catch (RuntimeException e) {
                // A failing parent lookup yields null, so that executor is left out.
                return null;
            }
        }
        return null;
    }

    /**
     * Ranks a list so the viewing user's entries lead: {@code sort} is stable, so each group keeps
     * its order. Then caps at {@link #LIMIT} after sorting.
     *
     * @param values     The collection of entries to 'rank' via the user.
     * @param involvement A function generating the {@link Involvement} ({@code ENUM}).
     * @return A {@link Entry} list which has been sorted and limited.
     */
    private static <T> List<Entry<T>> rank(List<T> values, Function<T, Involvement> involvement) {
        List<Entry<T>> entries = new ArrayList<>(values.size());
        for (T value : values) {
            entries.add(new Entry<>(value, involvement.apply(value)));
        }
        // false sorts before true, so involved entries lead; STARTED and CHANGES are not ordered
        // against each other.
        entries.sort(Comparator.comparing(entry -> !entry.involvement().isInvolved()));
        // Copies the sublist so the result does not keep the larger list behind it.
        return entries.size() > LIMIT ? new ArrayList<>(entries.subList(0, LIMIT)) : entries;
    }

    /**
     * How {@code run} relates to the user: by starting it, or by having changes in it.
     *
     * @param run    The active {@link Run} being evaluated.
     * @param userId Current session user.
     * @return An entry showing if they caused it, changed it, or neither.
     */
    @NonNull
    static Involvement involvement(@NonNull Run<?, ?> run, @CheckForNull String userId) {
        // No user means no involvement, so the SCM change sets are never loaded.
        if (userId == null) {
            return Involvement.NONE;
        }
        if (startedBy(run.getCauses(), userId)) {
            return Involvement.STARTED;
        }
        if (run instanceof RunWithSCM<?, ?> withScm) {
            try {
                for (ChangeLogSet<? extends ChangeLogSet.Entry> changeSet : withScm.getChangeSets()) {
                    for (ChangeLogSet.Entry entry : changeSet) {
                        // Matched by user id against each change's author.
                        if (userId.equals(entry.getAuthor().getId())) {
                            return Involvement.CHANGES;
                        }
                    }
                }
            } catch (RuntimeException e) {
                // An SCM error must not keep the user out of the page.
                return Involvement.NONE;
            }
        }
        return Involvement.NONE;
    }

    private static boolean startedBy(List<Cause> causes, @CheckForNull String userId) {
        // A null id matches no cause.
        return userId != null && causes.stream()
                .anyMatch(cause -> cause instanceof Cause.UserIdCause userIdCause
                                   && userId.equals(userIdCause.getUserId()));
    }

    /**
     * Renders only the rows of this tab, from rows.jelly.
     */
    @GET
    public void doRows(StaplerRequest2 req, StaplerResponse2 rsp) throws IOException, ServletException {
        // Sets UTF-8 explicitly so the fragment is decoded the same as the page.
        rsp.setContentType("text/html;charset=UTF-8");
        req.getView(this, "rows.jelly").forward(req, rsp);
    }
}
