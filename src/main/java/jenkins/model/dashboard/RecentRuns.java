package jenkins.model.dashboard;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.Extension;
import hudson.ExtensionList;
import hudson.model.Item;
import hudson.model.Job;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.model.listeners.ItemListener;
import hudson.model.listeners.RunListener;
import hudson.security.ACL;
import hudson.security.ACLContext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import jenkins.model.Jenkins;
import jenkins.util.Timer;

import org.kohsuke.accmod.Restricted;
import org.kohsuke.accmod.restrictions.NoExternalUse;

/**
 * Cache of the last completed build of each job across the whole instance, newest first, backing
 * {@link RecentTab}.
 *
 * <p>A single extension instance is shared by all users. {@link #getCompleted} re-checks
 * {@code READ} against the current user on every call, so each caller sees a correctly filtered
 * result.
 *
 * <p>Each job contributes at most one entry, kept in a {@link ConcurrentSkipListSet} ordered
 * newest-first by end time, so a query is a single-pass walk of the already-sorted residents.
 * Entries are added as builds complete; on first use the cache is seeded on the {@link Timer} from
 * the last completed build of every job.
 */
@Extension
@Restricted(NoExternalUse.class)
public final class RecentRuns extends RunListener<Run<?, ?>> {

    private static final Logger LOGGER = Logger.getLogger(RecentRuns.class.getName());

    /**
     * Identity of a completed build: its job, build number, and end time. {@code job} is the
     * {@linkplain Item#getFullName() full name} so differently-named jobs never collide. Equality
     * is by value; {@code endTime} is carried only to order the builds newest-first.
     */
    record Ref(String job, int number, long endTime) {
        static Ref of(Run<?, ?> run) {
            // The end time is the start plus the duration, e.g. a start of 1000 ms and a duration
            // of 250 ms give 1250; only the ordering uses it.
            return new Ref(run.getParent().getFullName(), run.getNumber(),
                    run.getStartTimeInMillis() + run.getDuration());
        }
    }

    /** Newest first; ties on {@code endTime} are broken by job and number. */
    private static final Comparator<Ref> NEWEST_FIRST = Comparator
            .comparingLong(Ref::endTime).reversed()
            .thenComparing(Ref::job)
            .thenComparingInt(Ref::number);

    /** {@code job} full name → its cached build, to find and replace a job's previous build. */
    private final Map<String, Ref> refs = new ConcurrentHashMap<>();

    /** All residents, newest-first, so a snapshot walks them already sorted. */
    private final NavigableSet<Ref> newestFirst = new ConcurrentSkipListSet<>(NEWEST_FIRST);

    /** One-shot gate for {@link #seedOnce()}. */
    private final AtomicBoolean seeded = new AtomicBoolean();

    public static RecentRuns get() {
        return ExtensionList.lookupSingleton(RecentRuns.class);
    }

    @Override
    public void onCompleted(Run<?, ?> run, @NonNull TaskListener listener) {
        add(run);
    }

    @Override
    public void onDeleted(Run<?, ?> run) {
        String job = run.getParent().getFullName();
        // The check and the removal share the lock, so an add for the same job cannot land between
        // them.
        synchronized (refs) {
            Ref ref = refs.get(job);
            // Only the job's cached build matters; deleting any other build leaves the entry as it
            // is.
            if (ref == null || ref.number() != run.getNumber()) {
                return;
            }
            remove(ref);
        }
        // Swap in the last completed build that remains.
        Run<?, ?> previous = run.getPreviousCompletedBuild();
        // With no completed build left, the job simply drops out. Done outside the lock, and add
        // keeps a higher number, so a newer build that completed meanwhile is never replaced.
        if (previous != null) {
            add(previous);
        }
    }

    /**
     * Locked wrapper of {@link #add(Ref)} so a {@link Run} update is atomic.
     */
    private void add(Run<?, ?> run) {
        synchronized (refs) {
            add(Ref.of(run));
        }
    }

    /**
     * Sets {@code ref} as its job's entry, unless the existing entry has a higher build number,
     * and drops the job's previous entry from the ordered set.
     */
    void add(Ref ref) {
        synchronized (refs) {
            Ref existing = refs.get(ref.job());
            // An equal number replaces the entry, so re-adding a build updates its end time; a
            // lower number never wins over a newer build.
            if (existing != null && existing.number() > ref.number()) {
                return;
            }
            // The old ref must leave the ordered set before the new one goes in, or the job would
            // show twice with two end times.
            if (existing != null) {
                newestFirst.remove(existing);
            }
            refs.put(ref.job(), ref);
            newestFirst.add(ref);
        }
    }

    /**
     * Should be called inside a {@code synchronized (refs)} block.
     */
    private void remove(Ref ref) {
        // Removes only when the map still holds this exact ref, and then from the set too, so the
        // two structures stay in step.
        if (refs.remove(ref.job(), ref)) {
            newestFirst.remove(ref);
        }
    }

    private void moved(String oldFullName, String newFullName) {
        synchronized (refs) {
            Ref ref = refs.get(oldFullName);
            if (ref != null) {
                remove(ref);
                // A ref cannot be changed, so a renamed job gets a new one with the same number
                // and end time, keeping its place in the order.
                add(new Ref(newFullName, ref.number(), ref.endTime()));
            }
        }
    }

    private void deleted(Item item) {
        String fullName = item.getFullName();
        synchronized (refs) {
            if (item instanceof Job) {
                Ref ref = refs.get(fullName);
                if (ref != null) {
                    remove(ref);
                }
                return;
            }
            // A folder went away: everything under it goes too.
            String prefix = fullName + "/";
            // Iterates a copy because remove changes refs during the loop.
            for (Ref ref : List.copyOf(refs.values())) {
                if (ref.job().startsWith(prefix)) {
                    remove(ref);
                }
            }
        }
    }

    /**
     * Snapshot of the newest-first cache, up to {@code limit} entries, filtered to jobs the current
     * user can {@code READ}. Walks the already-sorted residents once and stops early, so it never
     * loads more {@link Job}s than the render needs; {@code READ} is re-checked per call since this
     * cache is shared. Seeds the cache on first use.
     */
    @NonNull
    public List<Run<?, ?>> getCompleted(int limit) {
        seedOnce();
        Jenkins jenkins = Jenkins.get();
        // Whether each containing folder is visible to the current user, cached for this call.
        Map<String, Boolean> readableFolders = new HashMap<>();
        List<Run<?, ?>> result = new ArrayList<>();
        // Walks without the lock, so the set may change during the walk; a ref can still be in the
        // set after the map moved on.
        for (Ref ref : newestFirst) {
            // A limit of zero or less yields an empty list.
            if (result.size() >= limit) {
                break;
            }
            // Identity, not equality: only the very ref the map holds counts as current.
            if (refs.get(ref.job()) != ref) {
                continue; // superseded by a newer ref
            }
            // A top-level job has no slash (index -1) and so no folder check; "team/app" checks
            // "team". Only the direct parent folder is looked up.
            int slash = ref.job().lastIndexOf('/');
            if (slash > 0 && !readableFolders.computeIfAbsent(ref.job().substring(0, slash),
                    folder -> jenkins.getItemByFullNameOrNull(folder) != null)) {
                continue; // the containing folder is not readable
            }
            Job<?, ?> job = jenkins.getItemByFullNameOrNull(ref.job(), Job.class);
            if (job == null || !job.hasPermission(Item.READ)) {
                continue;
            }
            Run<?, ?> run = job.getBuildByNumber(ref.number());
            // The entry is removed before the job's last completed build is looked up; add then
            // keeps whichever is newer.
            if (run == null) {
                // Deleted without an onDeleted() signal: drop the dead ref and swap in the job's
                // last completed build.
                synchronized (refs) {
                    remove(ref);
                }
                Run<?, ?> last = lastCompletedBuild(job);
                if (last != null) {
                    add(last);
                }
            } else if (!run.isBuilding()) {
                // A run still building belongs under Running, not here.
                result.add(run);
            }
        }
        return result;
    }

    /**
     * Populates the cache from the last completed build of every job, once, on first use. Done off
     * the calling thread on the {@link Timer}.
     */
    private void seedOnce() {
        // compareAndSet submits the seed exactly once, even with concurrent callers; the caller
        // does not wait, so early calls may return before the cache is filled.
        if (seeded.compareAndSet(false, true)) {
            Timer.get().submit(this::seed);
        }
    }

    /**
     * Loads every job as SYSTEM (a user otherwise sees only jobs they can read) and buffers the
     * {@link Run} refs, then takes the lock only to publish. A build completing meanwhile reaches
     * {@link #add}, which keeps the higher build number of a job.
     */
    void seed() {
        List<Candidate> candidates = new ArrayList<>();
        // As SYSTEM, permissions hide no job from the scan; the previous authentication is
        // restored on leaving the block.
        try (ACLContext ignored = ACL.as2(ACL.SYSTEM2)) {
            Jenkins jenkins = Jenkins.get();
            for (Job job : jenkins.allItems(Job.class)) {
                Run<?, ?> run = lastCompletedBuild(job);
                if (run != null) {
                    candidates.add(new Candidate(job, Ref.of(run)));
                }
            }
            synchronized (refs) {
                for (Candidate candidate : candidates) {
                    String name = candidate.job().getFullName();
                    // A job deleted, recreated or moved since the scan would plant a dead ref that
                    // getCompleted() would have to prune one build-load at a time. Check that the
                    // Job snapshot still is a live item.
                    if (jenkins.getItemByFullName(name, Job.class) == candidate.job()) {
                        // The name is read again from the live job, so a job moved since the scan
                        // is stored under its current name.
                        add(new Ref(name, candidate.ref().number(), candidate.ref().endTime()));
                    }
                }
            }
        } catch (RuntimeException e) {
            // The flag stays set, so seeding is not tried again until reset.
            LOGGER.log(Level.WARNING, "Failed to load recent runs", e);
        }
    }

    private record Candidate(Job<?, ?> job, Ref ref) {}

    @CheckForNull
    private static Run<?, ?> lastCompletedBuild(Job<?, ?> job) {
        try {
            // One job failing to load is treated as having no build and does not stop the scan.
            return job.getLastCompletedBuild();
        } catch (RuntimeException e) {
            LOGGER.log(Level.FINE, "Failed to load the last build of " + job.getFullName(), e);
            return null;
        }
    }

    /**
     * Test hook. Clears the cache; with {@code seed} set, the next {@link #getCompleted} call seeds
     * it again, otherwise seeding is skipped.
     */
    void reset(boolean seed) {
        synchronized (refs) {
            refs.clear();
            newestFirst.clear();
        }
        // The flag means "already seeded", so it is cleared exactly when the next call should
        // seed.
        seeded.set(!seed);
    }

    @Extension
    @Restricted(NoExternalUse.class)
    public static final class ItemTracker extends ItemListener {
        @Override
        public void onLocationChanged(Item item, String oldFullName, String newFullName) {
            // The cached build follows the job to its new full name.
            RecentRuns.get().moved(oldFullName, newFullName);
        }

        @Override
        public void onDeleted(Item item) {
            // Handles both jobs and folders; a folder drops every job beneath it.
            RecentRuns.get().deleted(item);
        }
    }
}
