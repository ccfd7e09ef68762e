package com.dorsafen.uk.jado.insight;

import android.content.Context;
import android.util.Log;

import dorsafen.insight.agent.Agent;
import dorsafen.insight.agent.utils.ContentInfoHolder;
import dorsafen.otv.sdk.OTVVideoView;

public class InsightQos implements VideoQos {
    private Agent insightAgent;

    public InsightQos() { }

    @Override
    public void initializeSdk(Context context) {
        Log.i("InsightQos", "initializeSdk: InsightQos");
        // Must run before startSession or stopSession, since both dereference this agent and it is
        // otherwise null.
        insightAgent = new Agent(context);
    }

    @Override
    public void startSession(ContentInfoHolder contentInfoHolder, OTVVideoView videoView) {
        // Duration is copied from the view at session start; a view that has not loaded its
        // content yet (the one caller starts right after setVideoPath) knows it once prepared,
        // and the agent gives it to the session's content then.
        contentInfoHolder.setDuration(videoView.getDuration());
        Log.i("InsightQos", "Starting insight session");
        insightAgent.startSession(videoView, contentInfoHolder);
    }

    @Override
    public void stopSession() {
        Log.i("InsightQos", "Stopping insight session");
        insightAgent.stopSession();
    }
}
