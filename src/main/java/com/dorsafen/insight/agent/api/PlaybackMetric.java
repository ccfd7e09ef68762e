/*
 * Common type for playback metric entities; declares no members of its own.
 */
package com.dorsafen.insight.agent.api;

@SuppressWarnings("unused")
public interface PlaybackMetric extends JsonEntity {
}
