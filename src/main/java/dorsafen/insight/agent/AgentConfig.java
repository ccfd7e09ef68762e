package dorsafen.insight.agent;

/**
 * Configuration settings for the Insight Agent
 */
public class AgentConfig {
    private final Boolean autoSetContentQuality;
    private final String channelIdSource;

    public AgentConfig(Boolean autoSetContentQuality, String channelIdSource) {
        this.autoSetContentQuality = autoSetContentQuality;
        this.channelIdSource = channelIdSource;
    }

    /**
     * If true the agent will report the video's quality (resolution) autonomously.
     * @return autoSetContentQuality
     */
    public Boolean getAutoSetContentQuality() {
        return autoSetContentQuality;
    }

    /**
     * @return channel id source
     */
    public String getChannelIdSource() {
        return channelIdSource;
    }
}
