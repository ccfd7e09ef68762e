package dorsafen.insight.agent;

/**
 * Configuration settings for the Insight Agent
 */
public class AgentConfig {
    /**
     * If true the agent will report the video's quality (resolution) autonomously.
     * @return autoSetContentQuality
     */
    public Boolean getAutoSetContentQuality() {
        // Throws a NullPointerException on every call; callers that reach this get no value.
        throw null;
    }

    /**
     * @return channel id source
     */
    public String getChannelIdSource() {
        throw null;
    }
}
