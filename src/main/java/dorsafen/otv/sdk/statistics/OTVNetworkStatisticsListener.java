package dorsafen.otv.sdk.statistics;

/**
 * Callbacks for network statistics; the bitrate callbacks fire only when the value actually
 * changes.
 */
public interface OTVNetworkStatisticsListener {

	/**
	 * Reports a new selected bitrate.
	 * @param newBitrate the new selected bitrate.
	 */
	public void selectedBitrateChanged(int newBitrate);

	/**
	 * Reports new available bitrates.
	 * @param newBitrates the new available bitrates.
	 */
	public void availableBitratesChanged(int[] newBitrates);

	/**
	 * Reports a new url.
	 * @param url the new url.
	 * @param finalUrl the new final url.
	 */
	public void urlChanged(String url, String finalUrl);

	/**
	 * Reports a new error from the content server.
	 * @param errorCode the error code
	 * @param errorMessage the error message
	 */
	public void errorChanged(int errorCode, String errorMessage);

}
