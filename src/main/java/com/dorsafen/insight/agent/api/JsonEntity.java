package com.dorsafen.insight.agent.api;

import org.json.JSONObject;

/**
 * Defines an entity that provides a JSON representation.
 */
public interface JsonEntity {
    /**
     * Builds the JSON form of this entity.
     */
    JSONObject toJson();
}
