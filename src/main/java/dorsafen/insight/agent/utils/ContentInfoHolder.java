/*
 * Mutable set of content fields that AgentUtil.getContent reads to build VodContent or
 * LiveContent. Every accessor synchronizes on the instance, so each single read or write is
 * atomic, but several getters called in a row are not one consistent snapshot. String fields start
 * as empty strings, the two lists as null and the ints at zero.
 */
package dorsafen.insight.agent.utils;

import java.util.Collections;
import java.util.List;

public class ContentInfoHolder implements IJSONSerializable
{
  private String mContentId = "";
  private String mChannelId = "";
  private String mChannelName = "";
  private String mEventId = "";
  private String mEventName = "";
  private List<String> mGenreList;
  private List<Integer> mBitrates;
  private String mUri = "";
  private String mType = "";
  private String mContentName = "";
  private int mDuration = 0;
  private int mFramesPerSecondNominal;

  /**
   * Both ints are already zero.
   */
  public ContentInfoHolder()
  {
    this.mDuration = 0;
    this.mFramesPerSecondNominal = 0;
  }

  public synchronized void setContentId(String contentId)
  {
    this.mContentId = contentId;
  }

  public synchronized void setChannelId(String channelId)
  {
    this.mChannelId = channelId;
  }

  public synchronized void setChannelName(String channelName) {
    this.mChannelName = channelName;
  }

  public synchronized void setEventId(String eventId) {
    this.mEventId = eventId;
  }

  public synchronized void setEventName(String eventName) {
    this.mEventName = eventName;
  }

  public synchronized void setUri(String uri) {
    this.mUri = uri;
  }

  /**
   * getContent accepts a ContentType name or BTV_EVENT, STCU or NPVR, with exact case. An empty or
   * null type is reported as not defined.
   */
  public synchronized void setType(String type) {
    this.mType = type;
  }

  public synchronized void setContentName(String contentName) {
    this.mContentName = contentName;
  }

  /**
   * Seconds or milliseconds are not fixed here; getContent only widens the value to long.
   */
  public synchronized void setDuration(int duration) {
    this.mDuration = duration;
  }

  public synchronized String getContentId() {
    return this.mContentId;
  }

  public synchronized String getChannelId() {
    return this.mChannelId;
  }

  public synchronized String getChannelName() {
    return this.mChannelName;
  }

  public synchronized String getEventId() {
    return this.mEventId;
  }

  public synchronized String getEventName() {
    return this.mEventName;
  }

  public synchronized String getUri() {
    return this.mUri;
  }

  public synchronized String getType() {
    return this.mType;
  }

  public synchronized String getContentName() {
    return this.mContentName;
  }

  public synchronized List<String> getGenreList() {
    return this.mGenreList;
  }

  /**
   * Bitrates come back as a read-only view over the stored list, so later changes to that list
   * still show through. Null stays null, whereas getGenreList hands out the stored list itself.
   */
  public synchronized List<Integer> getBitrates() {
    return (this.mBitrates != null) ? Collections.unmodifiableList(this.mBitrates) : null;
  }

  public synchronized int getDuration() {
    return this.mDuration;
  }

  public synchronized int getFramesPerSecondNominal() {
    return this.mFramesPerSecondNominal;
  }
}
