package dorsafen.otv.sdk.statistics;

/**
 * Callbacks for playback statistics; each fires only when its value differs from the stored one.
 */
public interface OTVPlaybackStatisticsListener {

	/**
	 * Reports a new stream bitrate.
	 * @param newBitrate the new stream bitrate.
	 */
	public void streamBitrateChanged(int newBitrate);

	/**
	 * Reports a new resolution.
	 * @param newWidth the new resolution width.
	 * @param newHeight the new resolution height.
	 */
	public void resolutionChanged(int newWidth, int newHeight);

	/**
	 * Reports a new playback speed.
	 * @param newSpeed the new playback speed.
	 */
	public void playbackSpeedChanged(float newSpeed);

}
