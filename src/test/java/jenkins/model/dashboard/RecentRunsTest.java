/*
 * Checks the list of recently completed builds that RecentRuns keeps, driving it only through the
 * host: Run.complete, Run.delete, Item.rename and Item.delete fire the listener events to every
 * registered listener, while Run.vanish removes a build with no event. Each test builds jobs on a
 * fresh host, then reads getCompleted(limit) as "full name #number" strings under the thread's
 * current authentication.
 */
package jenkins.model.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import hudson.model.Item;
import hudson.model.Job;
import hudson.model.Run;
import hudson.security.ACL;
import hudson.security.ACLContext;

import java.util.List;

import jenkins.model.Jenkins;
import jenkins.util.Timer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * {@link RecentRuns} as the host drives it: builds and items change through the host, which fires
 * the events.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
class RecentRunsTest {

    // Field initializers run in order and each Item registers itself with Jenkins.get(), so the
    // host must be built first for the jobs below to land in it.
    private final Jenkins jenkins = new Jenkins();
    private final RecentRuns recent = RecentRuns.get();
    private final Item team = new Item(null, "team");
    private final Job app = new Job(team, "app");
    private final Job web = new Job(null, "web");

    @BeforeEach
    void clear() {
        recent.reset(false);
    }

    /** A build of {@code job} that started at {@code start} and took 10 ms. */
    private static Run done(Job job, long start) {
        // complete fires onCompleted to each RunListener extension; that event is how the build
        // reaches the list.
        Run run = new Run(job, start);
        run.complete(10);
        return run;
    }

    private List<String> completed(int limit) {
        return recent.getCompleted(limit).stream().map(Object::toString).toList();
    }

    @Test
    void completedBuildsAreListedNewestFirstOnePerJob() {
        done(app, 100);
        done(web, 100);
        // Equal end times: ordered by job name, neither lost.
        assertEquals(List.of("team/app #1", "web #1"), completed(10));
        // #2 ends at 310 and takes over as the job's single entry.
        done(app, 300);
        assertEquals(List.of("team/app #2", "web #1"), completed(10));
        Run older = new Run(app, 400);
        done(app, 500);
        // #3, started at 400, now ends at 1400, well after #4 ended at 510.
        older.complete(1000);
        // #3 ends last, but a lower number never replaces #4.
        assertEquals(List.of("team/app #4", "web #1"), completed(10));
    }

    @Test
    void deletingTheCachedBuildFallsBackToThePreviousCompletedOne() {
        Run first = done(app, 100);
        Run second = done(app, 200);
        Run third = done(app, 300);
        // #1 is not the job's current entry, so #3 stays.
        first.delete();
        assertEquals(List.of("team/app #3"), completed(10));
        // Falls back to #2, the previous completed build now that #1 is gone.
        third.delete();
        assertEquals(List.of("team/app #2"), completed(10));
        // No completed build remains, so the job drops out.
        second.delete();
        assertEquals(List.of(), completed(10));
    }

    @Test
    void entriesFollowRenamesAndMovesInPlace() {
        done(app, 200);
        done(web, 100);
        // Renaming the folder fires onLocationChanged for app, from team/app to crew/app.
        team.rename(null, "crew");
        // Moves web under a new top-level folder and renames it, giving other/site.
        web.rename(new Item(null, "other"), "site");
        assertEquals(List.of("crew/app #1", "other/site #1"), completed(10));
    }

    @Test
    void deletingAJobOrAFolderDropsItsEntries() {
        // teamwork/app starts with "team" but is not under "team/", so it must survive deleting
        // team.
        Job namesake = new Job(new Item(null, "teamwork"), "app");
        done(app, 100);
        done(web, 200);
        done(namesake, 300);
        web.delete();
        // Item.delete fires onDeleted only for the folder itself, so app's entry must go because
        // its name lies under team/.
        team.delete();
        assertEquals(List.of("teamwork/app #1"), completed(10));
    }

    @Test
    void firstUseSeedsFromEveryJobAsSystem() throws Exception {
        // Seeding is expected to skip a job whose lookup throws; broken is absent below.
        Job broken = new Job(null, "broken") {
            @Override
            public Run getLastCompletedBuild() {
                throw new IllegalStateException("cannot load");
            }
        };
        done(broken, 100);
        done(app, 100);
        done(new Job(null, "hidden", "bob"), 200);
        // The test thread is anonymous, yet hidden (readable only by bob) is expected after
        // seeding, so the seed must read the jobs as SYSTEM.
        recent.reset(true);
        recent.getCompleted(10);
        Timer.get().submit(() -> {}).get();
        try (ACLContext ignored = ACL.as2("bob")) {
            assertEquals(List.of("hidden #1", "team/app #1"), completed(10));
        }
    }

    @Test
    void completedIsLimitedAndFilteredForTheCurrentUser() {
        done(web, 100);
        done(app, 200);
        done(new Job(null, "hidden", "bob"), 300);
        // open has no readers of its own but sits in a folder only bob reads; the anonymous thread
        // must not see it.
        done(new Job(new Item(null, "private", "bob"), "open"), 400);
        assertEquals(List.of("team/app #1", "web #1"), completed(10));
        // A limit of 1 keeps only the newest entry, team/app ending at 210.
        assertEquals(List.of("team/app #1"), completed(1));
        assertEquals(List.of(), completed(0));
    }

    @Test
    void aBuildGoneWithoutAnEventGivesWayToTheLastCompleted() {
        done(app, 100);
        // vanish removes #2 without onDeleted; #1 is then the job's previous completed build.
        done(app, 200).vanish();
        // The walk that drops #2 may already be past the place where #1 lands; the cache holds it.
        completed(10);
        assertEquals(List.of("team/app #1"), completed(10));
    }
}
