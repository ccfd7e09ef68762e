/*
 * Bundles the agent's context, session, config, user info, reporter, scheduler and two scheduled
 * tasks into one holder. The values are set once in the constructor, and the class offers only
 * getters.
 */
package com.dorsafen.insight.agent;

import android.content.Context;

import com.dorsafen.insight.agent.api.UserInfo;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

public class CurrentState {

    private InsightConfig config;
    private UserInfo userInfo;
    private Session session;
    private Context context;
    private Reporter reporter;
    /**
     * The scheduler the sampler and report tasks were scheduled on; holding it lets code that gets
     * this state reach the executor later.
     */
    private ScheduledExecutorService scheduler;
    /**
     * A handle to the periodic sampling job; it can be used to cancel that job.
     */
    private ScheduledFuture samplerTask;
    /**
     * A handle to the periodic reporting job; like the sampler handle, it is kept here so the job
     * can be cancelled.
     */
    private ScheduledFuture reportTask;

    /**
     * The isReporting argument is accepted but not stored.
     */
    public CurrentState(Context context, Session session, InsightConfig config, UserInfo userInfo, Reporter reporter, ScheduledExecutorService scheduler, ScheduledFuture samplerTask, ScheduledFuture reportTask, boolean isReporting)
    {
        this.context = context;
        this.session = session;
        this.config = config;
        this.userInfo = userInfo;
        this.reporter = reporter;
        this.scheduler = scheduler;
        this.samplerTask = samplerTask;
        this.reportTask = reportTask;
    }

    public Context getContext()
    {
        return this.context;
    }

    public InsightConfig getConfig()
    {
        return this.config;
    }

    public UserInfo getUserInfo()
    {
        return this.userInfo;
    }

    public Session getSession() { return this.session; }

    public Reporter getReporter()
    {
        return this.reporter;
    }

    public ScheduledExecutorService getScheduler()
    {
        return this.scheduler;
    }

    public ScheduledFuture getSamplerTask()
    {
        return this.samplerTask;
    }

    public ScheduledFuture getReportTask()
    {
        return this.reportTask;
    }
}
