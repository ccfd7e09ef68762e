package com.dorsafen.insight.agent.lib.time;

/**
 * Full-jitter backoff: 2*1.8^retry seconds capped at 600 s, times a random factor in [0,1). For
 * retry 3 the ceiling is about 11.66 s.
 */
public class ExponentialWaitTimeWithJitter implements WaitTime {
    public long getWaitTime(int retry) {
        long cap = 600; // 600 seconds
        long base = 2; // 2 seconds;
        double waitSeconds = Math.min(cap, base * Math.pow(1.8d, retry));
        return  Math.round(Math.random() * 1000d * waitSeconds); // convert waitSeconds to milliseconds and multiply it by a random number
    }
}
