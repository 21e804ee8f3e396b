// Stand-in for the host server's API: a build that checks out source and so carries change sets.
package hudson.model;

import hudson.scm.ChangeLogSet;

import java.util.ArrayList;
import java.util.List;

import jenkins.scm.RunWithSCM;

public class Build<JobT extends Job<JobT, RunT>, RunT extends Run<JobT, RunT>> extends Run<JobT, RunT>
        implements RunWithSCM<JobT, RunT> {
    private final List<ChangeLogSet<? extends ChangeLogSet.Entry>> changeSets = new ArrayList<>();

    public Build(JobT parent, long start, Cause... causes) {
        super(parent, start, causes);
    }

    /** The live list of change sets; the host adds those the checkout found. */
    @Override
    public List<ChangeLogSet<? extends ChangeLogSet.Entry>> getChangeSets() {
        return changeSets;
    }
}
