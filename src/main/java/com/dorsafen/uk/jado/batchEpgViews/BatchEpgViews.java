/*
 * Positions and styles the EPG grid's native cell views in batches for a React Native screen.
 * JavaScript registers the channel and day bar view ids, colours, font settings and layout
 * direction through the @ReactMethod setters, then calls batchUpdateCells with each cell's packed
 * geometry. That call checks for TV mode and reads the platform config the first time, then hands
 * off to updateAllCells. On the UI thread, updateAllCells moves the bars, builds each cell's child
 * views on first sight, places the label and icons, hides out-of-view cells and reports through
 * the callback. On TV, focus listeners highlight or clear tiles, and the static
 * currentFocusedItemId tracks the tile that claimed focus.
 */
package com.dorsafen.uk.jado.batchEpgViews;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.views.view.ReactViewGroup;
import com.dorsafen.ion.ignite.R;
import com.dorsafen.uk.jado.config.ConfigProvider;
import com.dorsafen.uk.jado.util.CollectionUtil;

import java.util.logging.Logger;

import org.json.JSONObject;

public class BatchEpgViews extends ReactContextBaseJavaModule {
    private static final String TAG = "<EPG>";
    private static final Logger LOGGER = Logger.getLogger(BatchEpgViews.class.getName());
    /**
     * Refreshed from the current activity at the start of each updateAllCells and used for every
     * dp/px conversion, so the helpers that read it depend on that call having run first.
     */
    private DisplayMetrics displayMetrics;
    /**
     * Pixels taken off a tile's width to get its label width; changeLabelOffsetForRTL sets it to
     * 30 for RTL on TV and 20 for LTR on TV. Like the other static fields, it is shared by every
     * instance of the module.
     */
    private static int gridLabelOffset = 30;
    private static int gridLabelPaddingLeft = 25;
    /**
     * 15 dp expressed in pixels, recomputed in changeLabelOffsetForRTL; at density 2 it is 30.
     */
    private static int gridLabelPaddingRightRTL;
    /**
     * View ids arrive from JavaScript as doubles and are cast to int for findViewById; the bar
     * positions are in dp and are multiplied by the display density when applied.
     */
    private static double channelBarId;
    private static float channelBarPosition;
    private static double dayBarId;
    private static float dayBarPosition;
    private static double revDayBarId;
    private static float revDayBarPosition;

    /**
     * Passed to Color.parseColor, so it must be in a format that method accepts; the grid colour
     * string is stored but not read here.
     */
    private static String fontColour = "#ffffff";
    private static String gridColour = "gray";
    private static float textFontSize = 17;
    /**
     * Loaded once in create and applied to every label and to the shared textPaint, so text
     * measurements match what the labels draw.
     */
    private static Typeface typeface;

    /**
     * Set in batchUpdateCells from the UI mode and false until then; it selects all TV-only
     * behaviour (teal bar, focus highlight, app image, config fonts).
     */
    private static boolean isTV = false;
    /**
     * Filled from the colour theme's primaryHighlightColor by readPlatformConfig and passed to
     * each new TeelBarView.
     */
    private String teelBarColor = "";
    private static final int gridLabelColour = 0xffffffff;
    private static final String netflix = "NETFLIX";
    private static final String typefacePath = "fonts/Nunito-Regular.ttf";
    private static final int MAX_LINES = 1;
    /**
     * Width and height used to lay out the app image; createNetflixCell overwrites the static
     * height with 89 when large font is off, and that value persists for later cells.
     */
    private static final int netflixCellWidth = 1660;
    private static int netflixCellHeight = 99;
    /**
     * Half of the sizes read from the epgWindow config; the focused size is applied in
     * highlightEventTile, and the unfocused one is copied into textFontSize.
     */
    private int focusedEventTileFontSize = 0;
    private int eventTileFontSize = 0;
    private String focusedEventTileBgColor = "";
    private String unfocusedEventTileBgColor = "";
    private String focusedEventTileFontColor = "";
    private static String unfocusedEventTileFontColor = "";
    private JSONObject config;
    private JSONObject colorConfig;
    private JSONObject epgWindowConfig;
    /**
     * Viewport width in dp, set from JavaScript; getTealBarPosition and getRecordingIconXPos use
     * it to clip tiles that run past the visible area.
     */
    private static float viewPortWidth = 827f;
    private static boolean isLargeFontEnabled = false;
    private static boolean isSmallFontEnabled = false;
    private static boolean isThirdPartyAppsEnabled = false;
    private static boolean isLauncher = false;
    /**
     * Read by the accessibility delegate whenever node info is built, so whatever string was
     * stored last is what gets reported.
     */
    private static String accessibleFinalString = "";
    private boolean isRightToLeftEpg = false;
    private static final int catchupIconOffset = 18;
    /**
     * The catch-up icon is square, 2 × 18 = 36 px, and the 18 offset centres it vertically.
     */
    private static final int catchupIconSize = 2 * catchupIconOffset;
    private static final int recordIconSize = 27;
    private static final int seriesRecordIconHeight = 30;
    private static final int seriesRecordIconWidth = 49;
    private static final int LABEL_WIDTH_500 = 500;
    private TextPaint textPaint;
    /**
     * Id of the tile that claimed focus, or -1 when none has. Only resetCurrentFocus brings it
     * back to -1, and while it is set no other cell can claim focus in handleEventHighlightForTv.
     */
    private static int currentFocusedItemId = -1;
    /**
     * Activity saved when a tile claims focus, so the later setEventTileFocus and accessibility
     * calls can find that tile by id.
     */
    private Activity eventViewActivityRef = null;
    /**
     * Gap in pixels between the label text and the record icon; 60 by default, and
     * changeLabelOffsetForRTL lowers it to 15 on TV.
     */
    private static int gridLabelPaddingLeftRecord = 60;
    private Paint recordingTextPaint;
    private static final int textLabelPaddingLeftFocused = 18;
    private static final int textLabePaddingLeft = 15;
    /**
     * Pixels the record icon moves down when its tile is highlighted; removeHighlight puts it back
     * at the centred position.
     */
    private static final int EXPAND_DIFF_5 = 5;
    /**
     * Width threshold in pixels: at or below it, icons are hidden and the first recording-padding
     * rule does not apply.
     */
    private static final int SMALL_EVENTS_WIDTH = 100;
    private static final int netflixGridSize = 500;

    /**
     * Private so that instances come only from create, which loads the shared typeface first.
     */
    private BatchEpgViews(ReactApplicationContext reactContext) {
        super(reactContext);
        textPaint = new TextPaint();
    }

    public static BatchEpgViews create(ReactApplicationContext reactContext) {
        // The typeface is assigned before construction because labels and textPaint read the
        // static field.
        typeface = Typeface.createFromAsset(reactContext.getAssets(), typefacePath);
        return new BatchEpgViews(reactContext);
    }

    private void setEventViewActivityRef(Activity activity) {
        eventViewActivityRef = activity;
    }

    private Activity getEventViewActivityRef() {
        return eventViewActivityRef;
    }

    /**
     * Points all four directional neighbours at the cell itself and clears focusability, so it
     * becomes focusable only when handleEventHighlightForTv or setEventTileFocus asks for focus.
     */
    private void setNextFocus(int currentFocusId, ReactViewGroup newView) {
        newView.setFocusable(false);
        newView.setNextFocusDownId(currentFocusId);
        newView.setNextFocusLeftId(currentFocusId);
        newView.setNextFocusRightId(currentFocusId);
        newView.setNextFocusUpId(currentFocusId);
    }

    /**
     * Applies one batch in a fixed order on the UI thread: bars first, then each cell, then hiding
     * the out-of-view cells, then the callback with a status and the isPageAnimating flag passed
     * back unchanged. Each cell has its own try block, so a failing cell does not stop the others,
     * but it turns the status into NULL_VIEW_ENCOUNTERED instead of SUCCESS.
     */
    public void updateAllCells(ReadableArray cellPositionArray, Callback callback, boolean isPageAnimating, ReadableArray moveJsonObject) {
        Activity activity = getReactApplicationContext().getCurrentActivity();
        // With no current activity (app in the background, or a reload) there are no cells to
        // update, and the batch is reported as failed.
        if (activity == null) {
            callback.invoke("NULL_VIEW_ENCOUNTERED", isPageAnimating);
            return;
        }
        // The metrics must be refreshed before changeLabelOffsetForRTL, which reads the density.
        displayMetrics = activity.getResources().getDisplayMetrics();
        changeLabelOffsetForRTL();
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LOGGER.info("updateAllCells enter on ui () " + count++);
                boolean isExceptionOccurred = false;
                try {
                    View channelBarView = activity.findViewById((int) channelBarId);
                    View dayBarView = activity.findViewById((int) dayBarId);
                    View revDayBarView = activity.findViewById((int) revDayBarId);

                    // The bars are moved only when both the channel bar and the day bar were
                    // found; an exception here is logged and does not affect the cell status.
                    if (channelBarView != null && dayBarView != null) {
                        // Positions arrive in dp, so at density 2 a bar position of 40 lands at 80
                        // px.
                        channelBarView.setY(channelBarPosition * displayMetrics.density);
                        dayBarView.setX(dayBarPosition * displayMetrics.density);
                        revDayBarView.setX(revDayBarPosition * displayMetrics.density);
                    }
                } catch (Exception e) {
                    LOGGER.warning("Exception occurred :: A");
                }

                int length = cellPositionArray.size();

                for (int i = 0; i < length; i++) {
                    try {
                        // Each entry wraps its cell data under the key cl, and cId is the native
                        // id of the cell view that JavaScript rendered.
                        ReadableMap map = cellPositionArray.getMap(i).getMap("cl");
                        int cId = map.getInt("cId");
                        ReactViewGroup newView = activity.findViewById(cId);
                        // A missing view is turned into an exception so the catch below marks the
                        // whole batch as failed.
                        if (newView == null) throw new NullPointerException();
                        newView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                        String title = map.getString("t");
                        LOGGER.info("title: " + title);
                        String cellValues = map.getString("cx");
                        String applicationID = null;
                        // The application id is read only on a TV launcher with third-party apps
                        // enabled, which is also the only case in which the app image exists.
                        if(isTV && (isLauncher && isThirdPartyAppsEnabled)){
                            applicationID = map.getString("applicationId");
                        }
                        Log.d("BatchEpgViews", "string: " + cellValues);
                        // "cx" holds: delta x y isReverse isPastEvent width isRecording isSeriesRecording
                        String[] words = cellValues.split(" ");
                        float delta = Float.parseFloat(words[0]);
                        float x = Float.parseFloat(words[1]);
                        float y = Float.parseFloat(words[2]);
                        Log.d("BatchEpgViews", "X: " + x + "Y: " + y + " delta: " + delta);
                        boolean isReverse = words[3].equals("1");
                        Log.d("BatchEpgViews", "isReverse: " + isReverse);
                        boolean isPastEvent = words[4].equals("1");
                        float cellWidth = Float.parseFloat(words[5]);
                        boolean isRecording = words[6].equals("1");
                        boolean isSeriesRecording = words[7].equals("1");
                        // Worked example: cx "12.5 100 40 0 1 200 1 0" at density 2 gives delta
                        // 12.5, x 200 px, y 80 px, a forward past event, a width of 400 px, and
                        // recording but not series.
                        int width = (int) (cellWidth * displayMetrics.density);
                        newView.setX(x * displayMetrics.density);
                        newView.setY(y * displayMetrics.density);
                        boolean autoFocus = false;
                        if (isTV) {
                            handleEventHighlightForTv(activity, map, newView, cId);
                            autoFocus = map.getBoolean("isCurrentFocus");
                        }
                        // A cell with no children is built once with fixed child indices: label at
                        // 0, catch-up or record icon at 1, teal bar at 2 on TV, and the app image
                        // at 3. Later code relies on getChildAt(0) and getChildAt(1) matching this
                        // order.
                        if (newView.getChildCount() == 0) {
                            LOGGER.info("child count zero: " + title);
                            TextView label = new TextView(activity.getApplicationContext());
                            // The label starts with an empty title and zero size; the real title
                            // and width are applied further down once the cell is positioned.
                            label = updateLabel(label, "", 0, 0, isPastEvent, isReverse, isRightToLeftEpg, isRecording, false);
                            label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                            newView.addView(label, 0);
                            LOGGER.info("BatchEpgViews updateAllCells childCount == 0 label : " + label.getText());
                            if (isReverse) {
                                ImageView newViewCatchup = createCatchupIcon(activity, newView);
                                newView.addView(newViewCatchup, 1);
                            } else {
                                ImageView newViewRecord = createRecordIcon(activity, newView, isSeriesRecording);
                                newView.addView(newViewRecord, 1);
                            }
                            if (isTV) {
                                addTealBar(activity, newView, cId);
                            }
                            if(isTV && (isLauncher && isThirdPartyAppsEnabled)){
                                ImageView netflixCell = createNetflixCell(activity, newView);
                                newView.addView(netflixCell, 3);
                            }
                        } else if (isTV) {
                            LOGGER.info("child count not zero: " + title);
                            drawTvElements(newView, cId, x, width, delta, isReverse, isRecording);
                        }
                        TextView labelCurrent = (TextView) newView.getChildAt(0);
                        ImageView netflixCell = newView.findViewWithTag(netflix);
                        LOGGER.info("netflixCell : " + netflixCell);
                        // An empty title leaves the label text and the cell's visibility as they
                        // were.
                        if (title.length() != 0) {
                            // Example with LTR forward on TV: 400 px minus an offset of 20 gives
                            // 380, and a delta of 10 at density 2 reduces that to 360 available
                            // px.
                            int labelWidth = width - gridLabelOffset;
                            int availableWidth = (int) getUpdatedAvailableWidth(isReverse, labelWidth, delta);
                            labelCurrent = updateLabel(labelCurrent, title, availableWidth, newView.getHeight(), isPastEvent, isReverse, isRightToLeftEpg, isRecording, autoFocus);
                            newView.setVisibility(View.VISIBLE);
                        }
                        // The cell is re-laid out at its new width before the label offset is
                        // computed, because drawAdjustedLabel reads the tile's width.
                        newView.layout(0, 0, width, newView.getHeight());
                        if (labelCurrent == null) throw new NullPointerException();
                        float newX = drawAdjustedLabel(newView, labelCurrent, netflixCell, width, cellWidth, delta, isPastEvent, isReverse, isRecording);
                        // The Netflix image's visibility is set first, as the icons follow it.
                        if(isTV && (isLauncher && isThirdPartyAppsEnabled)){
                                drawNetflixCell(newView, labelCurrent, applicationID);
                        }
                        // newX, the label offset in pixels from drawAdjustedLabel, anchors the
                        // icon placement.
                        if (isReverse) {
                            drawCatchupIcon(newView, width, isPastEvent, newX);
                        } else {
                            drawRecordIcon(newView, width, labelCurrent, isRecording, isSeriesRecording, x, newX);
                        }
                    } catch (Exception e) {
                        LOGGER.warning("Exception occurred :: B" + e);
                        isExceptionOccurred = true;
                    }
                }
                // Cells that scrolled out of view are handled after the visible ones and before
                // the callback, so JavaScript hears back only once the whole batch is applied.
                removeViews(activity, moveJsonObject);
                if (isExceptionOccurred) {
                    callback.invoke("NULL_VIEW_ENCOUNTERED", isPageAnimating);
                } else {
                    callback.invoke("SUCCESS", isPageAnimating);

                }
                LOGGER.info("updateAllCells exit() ");
            }
        });
    }

    /**
     * Clears the highlight from a tile that still holds focus but is not the tracked one. If no
     * tile is tracked and this cell is flagged as current, it claims focus and saves the activity.
     * With autoFocus, a tile that already has focus is highlighted directly; otherwise it becomes
     * focusable and requests focus, and the focus listener does the highlighting.
     */
    private void handleEventHighlightForTv(Activity activity, ReadableMap map, ReactViewGroup newView, int cId) {
        boolean isCurrentFocus = map.getBoolean("isCurrentFocus");
        if (newView.hasFocus() && currentFocusedItemId != cId) {
            removeHighlight(newView);
        }
        if (currentFocusedItemId == -1 && isCurrentFocus) {
            boolean autoFocus = map.getBoolean("autoFocus");
            setEventViewActivityRef(activity);
            currentFocusedItemId = cId;
            if (autoFocus) {
                if (newView.hasFocus()) {
                    highlightEventTile(newView);
                } else {
                    newView.setFocusable(true);
                    newView.requestFocus();
                }
            }
        }
    }

    /**
     * Builds the app image at full cell width, centred vertically and dimmed to alpha 153 until
     * highlightEventTile raises it to 255. Example: with a cell height of 100 and the 89 px
     * small-font height, y = 50 - 44 = 6.
     */
    private ImageView createNetflixCell(Activity activity, ReactViewGroup newView) {
        LOGGER.info("createNetflixCell enter: " + newView.getWidth() + " " + newView.getHeight());
        ImageView netflixCell = new ImageView(activity.getApplicationContext());
        if(isLargeFontEnabled) {
            netflixCell.setImageResource(R.drawable.large_epg_grid);
            netflixCell.layout(0, 0, netflixCellWidth, netflixCellHeight);
        }else{
            netflixCell.setImageResource(R.drawable.small_epg_grid);
            netflixCellHeight = 89;
            netflixCell.layout(0, 0, netflixCellWidth, netflixCellHeight);
        }
        netflixCell.setY((newView.getHeight()/2) - (netflixCellHeight/2));
        netflixCell.setTag(netflix);
        netflixCell.setImageAlpha(153);
        netflixCell.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LOGGER.info("createNetflixCell exit");
        return netflixCell;
    }

    /**
     * The catch-up icon is 36 px square and dimmed to alpha 127; with a cell height of 80 its y is
     * 40 - 18 = 22, which centres it.
     */
    private ImageView createCatchupIcon(Activity activity, ReactViewGroup newView) {
        ImageView newViewCatchup = new ImageView(activity.getApplicationContext());
        newViewCatchup.setImageResource(R.drawable.icon_no_catchup);
        newViewCatchup.setImageAlpha(127);
        newViewCatchup.layout(0, 0, catchupIconSize, catchupIconSize);
        newViewCatchup.setY((newView.getHeight() / 2) - catchupIconOffset);
        newViewCatchup.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return newViewCatchup;
    }

    private ImageView createRecordIcon(Activity activity, ReactViewGroup newView, boolean isSeriesRecording) {
        ImageView newViewRecord = new ImageView(activity.getApplicationContext());
        newViewRecord.setImageResource(R.drawable.icon_single_record);
        // The record icon is laid out through setRecordingIcon, so single and series icons get
        // their own images and sizes.
        setRecordingIcon(isSeriesRecording, newViewRecord);
        // 27 / 2 is integer division (13), so with a cell height of 80 the icon sits at y 27; the
        // tag lets the highlight methods find it later.
        newViewRecord.setY((newView.getHeight() / 2) - (recordIconSize / 2));
        newViewRecord.setTag("scheduleRecordingIcon");
        newViewRecord.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return newViewRecord;
    }

    private void addTealBar(Activity activity, ReactViewGroup newView, int cId) {
        // New TV tiles start with the unfocused background at 0.8 alpha, the same look
        // removeHighlight restores.
        newView.setBackgroundColor(getColorWithAlpha(Color.parseColor(unfocusedEventTileBgColor), 0.8f));
        setNextFocus(cId, newView);
        // The focus listener is attached here, once per cell, when the cell's children are first
        // built.
        handleFocus(newView, newView.getX());
        TeelBarView teelBar = new TeelBarView(activity, newView.getHeight(), teelBarColor, 0);
        // The teal bar starts invisible; highlightEventTile and removeHighlight find it by the tag
        // teelBar and toggle its alpha.
        teelBar.setAlpha(0);
        teelBar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        newView.addView(teelBar, 2);
    }

    /**
     * Re-lays out an existing TV cell. For forward cells it recomputes the label width from the
     * tile width and delta, and sets recording padding on the side that matches the layout
     * direction. The teal bar is moved only for the tracked focused tile, so it keeps to the
     * visible part of that tile as the grid scrolls.
     */
    private void drawTvElements(ReactViewGroup newView, int cId, float x, int width, float delta, boolean isReverse, boolean isRecording) {
        LOGGER.info("drawTvElements() enter");
        TextView label;
        if (!isReverse) {
            label = (TextView) newView.getChildAt(0);
            LOGGER.info("label : " + label.getText());
            float labelWidth = getUpdatedAvailableWidth(isReverse, width, delta);
            labelWidth = labelWidth - gridLabelOffset;
            LOGGER.info("labelWidth : " + labelWidth);
            label.layout(0, 0, (int) labelWidth, newView.getHeight());
            int paddingRight = getRightPadding(label.getMeasuredWidth(), labelWidth, isRecording, newView.getX(), width, isRightToLeftEpg);
            int paddingLeft = getLeftPaddingForRTL(label.getMeasuredWidth(), labelWidth, isRecording, newView.getX(), width, isRightToLeftEpg, label.getPaddingLeft());
            label.setPadding(paddingLeft, label.getPaddingTop(), paddingRight, label.getPaddingBottom());
        }
        if (currentFocusedItemId == cId) {
            View teelBar = newView.findViewWithTag("teelBar");
            float teelBarXPosition = getTealBarPosition(width, x * displayMetrics.density);
            if (teelBar != null) {
                teelBar.setX(teelBarXPosition);
            }
        }
        LOGGER.info("drawTvElements() exit");
    }

    /**
     * Computes the label's horizontal offset as (delta + leftExtra + rightExtra) × density,
     * applies it to the label (and on TV to the app image), and returns it for icon placement.
     * Example, reverse off TV: tile 150 dp, label 80 dp, padding 25, |delta| 10, not past:
     * leftExtra = 45, available 150 - 10 - 18 = 122 ≥ 105, so rightExtra = -18; with delta 10 at
     * density 2, newX = (10 + 45 - 18) × 2 = 74.
     */
    private float drawAdjustedLabel(ReactViewGroup newView, TextView label, ImageView netflixCell, int width, float widthDp, float delta, boolean isPastEvent, boolean isReverse, boolean isRecording) {
        float eventDiff = Math.abs(delta);
        float newX;
        float leftExtra = 0;
        float rightExtra = 0;
        if (isReverse) {
            LOGGER.info("Reverse epg");
            float tileWidthDp = getDpValue(newView.getWidth(), displayMetrics);
            float labelWidthDp = getDpValue(label.getMeasuredWidth(), displayMetrics);
            label.setText(label.getText());
            // Reverse cells get their label width recomputed from the current tile width before
            // any offset is chosen.
            int labelWidth = (int) getUpdatedAvailableWidth(isReverse, width, delta);
            labelWidth = labelWidth - gridLabelOffset;
            label.layout(0, 0, labelWidth, newView.getHeight());
            if (isRightToLeftEpg) {
                leftExtra = 0;
            } else if (labelWidthDp > tileWidthDp) {
                //Label width is more than grid tile width
                if (tileWidthDp - eventDiff < labelWidthDp) {
                    leftExtra = eventDiff;
                }
            } else {
                // Label width is less than grid tile width
                if (isTV) {
                    // On TV, a tile starting left of the screen has its label shifted by the
                    // hidden part, converted to dp, plus |delta|.
                    if (newView.getX() < 0) {
                        leftExtra = Math.abs(newView.getX()) / displayMetrics.density;
                        leftExtra = leftExtra + eventDiff;
                    } else if (delta < 0) {
                        leftExtra = leftExtra + eventDiff;
                    }
                } else {
                    leftExtra = tileWidthDp - labelWidthDp - gridLabelPaddingLeft;
                    float availableSpace = tileWidthDp - eventDiff;
                    float leftSpace = labelWidthDp + gridLabelPaddingLeft;
                    if (!isPastEvent) {
                        availableSpace = availableSpace - catchupIconOffset;
                    }
                    // When the label and padding do not fit in the space left after delta and the
                    // catch-up icon, rightExtra pulls the label back by the shortfall.
                    if (availableSpace < leftSpace) {
                        leftSpace = labelWidthDp + gridLabelPaddingLeft;
                        rightExtra = -(widthDp - eventDiff - leftSpace);
                    } else if (!isPastEvent) {
                        rightExtra = -(catchupIconOffset);
                    }
                }
            }
        } else if (!isReverse && isRecording && !isTV) {
            LOGGER.info("Forward epg and recording and not tv");
            float tileWidthDp = getDpValue(newView.getWidth(), displayMetrics);
            float labelWidthDp = getDpValue(label.getMeasuredWidth(), displayMetrics);
            // A recording forward cell off TV whose label is wider than the tile is pulled left so
            // that the record icon stays reachable.
            if (tileWidthDp < labelWidthDp) {
                rightExtra = -(widthDp - eventDiff - labelWidthDp);
            }
        }
        newX = (delta + leftExtra + rightExtra);
        newX = newX * displayMetrics.density;
        LOGGER.info("newX: " + newX + " deltaValue: " + delta);
        if (!isRightToLeftEpg) {
            if (isTV) {
                if (isReverse) {
                    label.setLeft((int) newX);
                    if (netflixCell != null) {
                        netflixCell.setLeft((int) newX);
                    }
                } else {
                    // For forward cells on TV, the offset is only |delta| in pixels; leftExtra and
                    // rightExtra do not apply.
                    newX = eventDiff * displayMetrics.density;
                    label.setX(newX);
                    if (netflixCell != null) {
                        netflixCell.setX(newX);
                    }
                }
            } else {
                label.setX(newX);
            }

        } else {
            // In RTL, forward labels sit at the fixed left padding, and reverse labels move back
            // by the catch-up icon size, but never below 0.
            if (!isReverse) {
                label.setX(gridLabelPaddingLeft);
            } else {
                if (newX > 0) {
                    label.setX(newX - catchupIconSize);
                } else {
                    label.setX(0);
                }
            }
        }
        label.setText(label.getText());
        if (!isRightToLeftEpg && isTV) {
            label.setMaxLines(MAX_LINES);
            label.setEllipsize(TextUtils.TruncateAt.END);
        }
        return newX;
    }

    /**
     * Shows the app image and hides the title only when the application id equals
     * com.netflix.ninja, ignoring case. Any other id shows the title and hides the image. Cells
     * without the tagged image are left unchanged.
     */
    private void drawNetflixCell(ReactViewGroup newView, TextView label, String applicationId) {
        LOGGER.info("drawNetflixCell Enter");
        ImageView netflixCell = newView.findViewWithTag(netflix);
        if (netflixCell != null) {
            if(!CollectionUtil.isEmpty(applicationId) && applicationId.equalsIgnoreCase("com.netflix.ninja")) {
                LOGGER.info("setting visiblity");
                netflixCell.setVisibility(View.VISIBLE);
                label.setVisibility(View.GONE);
            } else {
                netflixCell.setVisibility(View.GONE);
                label.setVisibility(View.VISIBLE);
            }
        }
        LOGGER.info("drawNetflixCell exit");
    }

    /**
     * Shows the catch-up icon only for reverse events that are not past and only while no app
     * image is visible. In RTL it sits 54 px in from the tile's far end, which matches the 54 px
     * label padding set in updateLabel for catch-up cells.
     */
    private void drawCatchupIcon(ReactViewGroup newView, int width, boolean isPastEvent, float newX) {
        Log.d(TAG, "drawCatchupIcon: ");
        ImageView catchupIcon = (ImageView) newView.getChildAt(1);
        ImageView netflixCell = newView.findViewWithTag(netflix);
        if (catchupIcon != null) {
            if (netflixCell != null && netflixCell.getVisibility() == View.VISIBLE) {
                catchupIcon.setVisibility(View.GONE);
            } else {
                if (!isPastEvent) {
                    catchupIcon.setVisibility(View.VISIBLE);
                    if (isRightToLeftEpg) {
                        catchupIcon.setX(newX + width - 54);  //Catchup icon
                    } else {
                        catchupIcon.setX(newX + gridLabelPaddingLeft);
                    }
                } else {
                    catchupIcon.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shows the record icon only for recording events while no app image is visible, and refreshes
     * its image and size for series or single recordings. In RTL the icon is placed by
     * getRecordingIconXPos, and series icons are hidden on tiles 100 px wide or less. Off TV in
     * LTR, the icon follows the label's measured width.
     */
    private void drawRecordIcon(ReactViewGroup newView, int width, TextView label, boolean isRecording, boolean isSeriesRecording, float x, float newX) {
        ImageView recordingIcon = (ImageView) newView.getChildAt(1);
        ImageView netflixCell = newView.findViewWithTag(netflix);
        float labelWidth = label.getMeasuredWidth();
        if (recordingIcon != null) {
            // A visible Netflix image hides the record icon, because both would occupy the same
            // tile.
            if (netflixCell != null && netflixCell.getVisibility() == View.VISIBLE) {
                recordingIcon.setVisibility(View.GONE);
            } else {
                if (isRecording) {
                    recordingIcon.setVisibility(View.VISIBLE);
                    setRecordingIcon(isSeriesRecording, recordingIcon);
                    if (isRightToLeftEpg) {
                        if (isSeriesRecording && width <= SMALL_EVENTS_WIDTH) {
                            recordingIcon.setVisibility(View.GONE);
                        }
                        recordingIcon.setX(getRecordingIconXPos(newView, label));
                    } else {
                        if(isTV) {
                            // On TV in LTR, the icon follows the truncated title. Example: newX
                            // 20, padding 25, text 150 px and record gap 15 give x = 210. The icon
                            // is hidden when the label is 100 px wide or less.
                            String truncatedLabelText = getTruncatedTitle(label, x, width);
                            // textPaint was just configured by getTruncatedTitle, so the
                            // measurement uses the label's typeface and size.
                            int iconX = (int) (newX + gridLabelPaddingLeft + textPaint.measureText(truncatedLabelText) + gridLabelPaddingLeftRecord);
                            if (label.getWidth() > SMALL_EVENTS_WIDTH) {
                                recordingIcon.setVisibility(View.VISIBLE);
                                recordingIcon.setX(iconX);
                                recordingIcon.setY((newView.getHeight() / 2) - (recordIconSize / 2));
                            } else {
                                recordingIcon.setVisibility(View.GONE);
                            }
                        } else {
                            recordingIcon.setX(newX + gridLabelPaddingLeftRecord + labelWidth);
                        }
                    }
                } else {
                    recordingIcon.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * A cell that left the view but still holds focus stays visible and only loses its highlight;
     * every other cell is set to GONE. One try block covers the whole loop, so an exception skips
     * the cells after it.
     */
    private void removeViews(Activity activity, ReadableArray moveJsonObject) {
        try {
            LOGGER.info("moveJsonObject size: " + moveJsonObject.size());
            for (int i = 0; i < moveJsonObject.size(); i++) {
                ReactViewGroup reactViewGroup = activity.findViewById(moveJsonObject.getMap(i)
                        .getMap("cl")
                        .getInt("cId"));
                if (reactViewGroup != null) {
                    if (reactViewGroup.hasFocus()) {
                        removeHighlight(reactViewGroup);
                    } else {
                        reactViewGroup.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.warning("Exception occurred: setVisibility " + e);
        }
    }

    /**
     * Sets the series or single image, each at its own size.
     */
    private void setRecordingIcon(boolean isSeriesRecording, ImageView recordingIcon) {
        if (isSeriesRecording) {
            recordingIcon.setImageResource(R.drawable.icon_series_record_on_tv);
            recordingIcon.layout(0, 0, seriesRecordIconWidth, seriesRecordIconHeight);
        } else {
            recordingIcon.setImageResource(R.drawable.icon_single_record);
            recordingIcon.layout(0, 0, recordIconSize, recordIconSize);
        }
    }

    /**
     * Ellipsizes the title to the label width minus the recording right padding and the 15 px left
     * padding, measured with the label's typeface and size.
     */
    private String getTruncatedTitle(TextView label, float x, float width) {
        return TextUtils.ellipsize(label.getText(),
                getTextPaint(label),
                label.getWidth() - (getRightPadding(label.getMeasuredWidth(), label.getWidth(), true, x, width, isRightToLeftEpg) + textLabePaddingLeft),
                TextUtils.TruncateAt.END).toString();
    }

    /**
     * Reconfigures the one shared TextPaint, so callers must measure with it before anything else
     * reconfigures it.
     */
    private TextPaint getTextPaint(TextView label) {
        textPaint.setTypeface(typeface);
        textPaint.setTextSize(label.getTextSize());
        return textPaint;
    }

    /**
     * Sets the per-layout spacing statics before each batch. On TV, the record gap becomes 15 and
     * the label offset depends on direction. In RTL it also sets the left padding to 10, which
     * replaces any value sent earlier through setupCells.
     */
    private void changeLabelOffsetForRTL() {
        gridLabelPaddingRightRTL = (int) (15 * displayMetrics.density);
        if (isTV) {
            gridLabelPaddingLeftRecord = textLabePaddingLeft;
            if (isRightToLeftEpg) {
                gridLabelOffset = 30;
                gridLabelPaddingLeft = 10;
            } else {
                gridLabelOffset = 20;
            }
        }
    }

    /**
     * Applies the title, tag, colour, typeface, alignment, size and padding to a cell label, and
     * returns that same label. The top padding centres one line vertically: a height of 80 with a
     * line height of 24 gives 28. It is public and static, so it reads only static state plus its
     * arguments.
     */
    public static TextView updateLabel(TextView newLabel, String title, int width, int height, boolean isPastEvent, boolean isReverse, boolean isRightToLeftEpg, boolean isRecording, boolean autoFocus) {
        newLabel.setText(title);
        newLabel.setTag("textView");
        newLabel.setIncludeFontPadding(false);
        if (isTV) {
            // On TV, a label being auto-focused keeps the colour and size set by
            // highlightEventTile; every other label gets fontColour at 60% alpha and the base text
            // size.
            if (!autoFocus) {
                newLabel.setTextColor(getColorWithAlpha(Color.parseColor(fontColour), 0.6f));
            }
        } else {
            newLabel.setTextColor(Color.parseColor(fontColour));
        }
        newLabel.setTypeface(typeface);
        if (!isRightToLeftEpg) {
            newLabel.setGravity(Gravity.LEFT);
        } else {
            newLabel.setGravity(Gravity.RIGHT);
        }
        newLabel.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        if (!autoFocus) {
            newLabel.setTextSize(textFontSize);
        }

        int paddingLeft = 0;
        int paddingRight = 0;
        if (!isRightToLeftEpg) {
            if (newLabel.length() > 0) {
                if (isRecording && isTV) {
                    // This padding uses the label's measured width from an earlier pass, because
                    // measure runs only after this block.
                    paddingRight = getRightPadding(newLabel.getMeasuredWidth(), width,
                            isRecording, 10, width + gridLabelOffset, isRightToLeftEpg);
                }
            }
        }
        newLabel.measure(0, 0);
        newLabel.layout(0, 0, width, height);
        newLabel.setAlpha(1);

        // A catch-up cell is a reverse event that is not past; its label gets 54 px of left
        // padding to leave room for the catch-up icon, and off TV it is drawn at half opacity.
        boolean isCatchup = isReverse && !isPastEvent;
        if (isCatchup) {
            if (!isTV) {
                newLabel.setAlpha(0.5f);
            }
            paddingLeft = 54;
        }
        if (isRightToLeftEpg) {
            if (isRecording) {
                paddingLeft = getLeftPaddingForRTL(newLabel.getMeasuredWidth(), width,
                        isRecording, 10, width + gridLabelOffset, isRightToLeftEpg, 0);
            } else {
                paddingRight = gridLabelPaddingRightRTL;
            }
        }

        // For RTL catch-up labels on TV, the 54 px of room moves to the right side, where
        // drawCatchupIcon places the icon.
        if (isRightToLeftEpg && isTV & isCatchup) {
            newLabel.setPadding(gridLabelPaddingLeft, (height - newLabel.getLineHeight()) / 2, 54, 0);
        } else {
            newLabel.setPadding(gridLabelPaddingLeft + paddingLeft, (height - newLabel.getLineHeight()) / 2, paddingRight, 0);
        }

        newLabel.setMaxLines(MAX_LINES);
        newLabel.setEllipsize(TextUtils.TruncateAt.END);
        return newLabel;
    }

    /**
     * Adjusts a pixel width by delta converted to pixels: LTR forward subtracts it, LTR reverse
     * and RTL forward add it, and RTL reverse adds it when negative and subtracts it when
     * positive. Example: width 380, delta 10, density 2 gives 360 for LTR forward and 400 for LTR
     * reverse.
     */
    private float getUpdatedAvailableWidth(boolean isReverse, float width, float delta) {
        float newWidth = 0;
        float newDeltaWidth = (delta * displayMetrics.density);
        if (!isRightToLeftEpg) {
            if (!isReverse) {
                newWidth = width - newDeltaWidth;
            } else {
                newWidth = width + newDeltaWidth;
            }
        } else {
            if (!isReverse) {
                newWidth = width + newDeltaWidth;
            } else {
                if (newDeltaWidth < 0.0) {
                    newWidth = width + newDeltaWidth;
                } else {
                    newWidth = width - newDeltaWidth;
                }
            }
        }
        return newWidth;
    }

    /**
     * The setters below only store values in shared fields; they take effect the next time a batch
     * is drawn.
     */
    @ReactMethod
    public void setFontColour(String colour) {
        fontColour = colour;
    }

    @ReactMethod
    public void setViewPortWidth(float width) {
        viewPortWidth = width;
    }

    @ReactMethod
    public void setGridColour(String colour) {
        gridColour = colour;
    }

    @ReactMethod
    public void setChannelBarID(double id) {
        channelBarId = id;
    }

    /**
     * Gives focus back to the tracked tile through the saved activity; the focus listener then
     * highlights it. An exception, such as the activity or view being gone, is logged and ignored.
     */
    @ReactMethod
    public void setEventTileFocus() {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (currentFocusedItemId != -1) {
                        Activity activity = getEventViewActivityRef();
                        ReactViewGroup viewGroup = activity.findViewById(currentFocusedItemId);
                        viewGroup.setFocusable(true);
                        viewGroup.requestFocus();
                    }
                } catch (Exception e) {
                    LOGGER.warning("Exception occurred on setEventTileFocus : " + e.toString());
                }
            }
        });
    }

    @ReactMethod
    public void setAccessibleStringAndHighlightEventView(String accesibleString) {
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentFocusedItemId != -1) {
                            Log.i(TAG, "setAccessibleStringAndHighlightEventView: " + accesibleString);
                            // Stored before the delegate is installed, so the node info built for
                            // the announcement carries this string.
                            accessibleFinalString = accesibleString;
                            Activity activity = getEventViewActivityRef();
                            // The focused id is static and outlives this module's activity
                            // reference (a reload), and its cell may be gone: nothing to announce.
                            ReactViewGroup viewGroup = activity == null ? null : activity.findViewById(currentFocusedItemId);
                            if (viewGroup == null) return;
                            viewGroup.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
                            handleAccessibilityFocus(viewGroup);
                            viewGroup.announceForAccessibility(accesibleString);
                        }
            }
        });
    }

    @ReactMethod
    public void updateChannelBar(float position) {
        channelBarPosition = position;
    }

    @ReactMethod
    public void setDayBarId(double id) {
        dayBarId = id;
    }

    @ReactMethod
    public void setRevDayBarId(double id) {
        revDayBarId = id;
    }

    @ReactMethod
    public void updateDayBar(float position) {
        dayBarPosition = position;
    }

    @ReactMethod
    public void updateRevDayBar(float position) {
        revDayBarPosition = position;
    }

    /**
     * Counts UI-thread runs of updateAllCells, for logging only.
     */
    private static int count;

    @ReactMethod
    public void batchUpdateCells(ReadableMap map, final Callback callback) {
        LOGGER.info(" batchUpdateCells() enter");
        channelBarPosition = (float) map.getDouble("channelBarPosition");
        boolean isReverse = map.getBoolean("reverse");
        if (!isReverse) {
            dayBarPosition = (float) map.getDouble("timeBarPosition");
        } else {
            revDayBarPosition = (float) map.getDouble("timeBarPosition");
        }
        ReadableArray cellPositionArray = map.getArray("cellPositions");
        ReadableArray moveJsonObject = map.getArray("outOfViewCells");
        final boolean isPageAnimating = map.getBoolean("isPageAnimating");
        final Activity activity = getReactApplicationContext().getCurrentActivity();
        if (activity != null && config == null) {
            UiModeManager uiModeManager = (UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE);
            isTV = uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
            if (isTV) {
                readPlatformConfig(activity);
            }
        }
        this.updateAllCells(cellPositionArray, callback, isPageAnimating, moveJsonObject);
        LOGGER.info(" batchUpdateCells() enter");
    }

    @ReactMethod
    public void resetCurrentFocus(Promise promise) {
        // Clearing the tracked id lets the next cell flagged isCurrentFocus claim focus in
        // handleEventHighlightForTv.
        currentFocusedItemId = -1;
        promise.resolve("success");
    }

    /**
     * Loads the TV font sizes, colours and feature flags from the platformconfig and ui_theme
     * files. All reads share one try block, so a missing key stops the rest while keeping the
     * values already set. Font sizes are halved, so a configured 34 becomes 17, and the unfocused
     * size replaces textFontSize.
     */
    public void readPlatformConfig(Activity activity) {
        try {
            config = ConfigProvider.getFileAsJson("platformconfig");
            epgWindowConfig = (JSONObject) config.get("epgWindow");
            colorConfig = (JSONObject) ConfigProvider.getFileAsJson("ui_theme").get("colourTheme");
            isLauncher = config.getBoolean("isLauncher");
            JSONObject featureConfig =  (JSONObject)this.config.get("features");
            isThirdPartyAppsEnabled = featureConfig.getBoolean("THIRDPARTY_APPS");
            teelBarColor = colorConfig.getString("primaryHighlightColor");
            isLargeFontEnabled = epgWindowConfig.getBoolean("epgLargeFont");
            isSmallFontEnabled = epgWindowConfig.getBoolean("epgSmallFont");
            if(isLargeFontEnabled){
                eventTileFontSize = epgWindowConfig.getInt("labelLargeFontSize")/2;
                focusedEventTileFontSize = epgWindowConfig.getInt("focusedLabelLargeFontSize")/2;
            } else if(isSmallFontEnabled){
                eventTileFontSize = epgWindowConfig.getInt("labelSmallFontSize")/2;
                focusedEventTileFontSize = epgWindowConfig.getInt("focusedLabelSmallFontSize")/2;
            } else {
                eventTileFontSize = epgWindowConfig.getInt("labelFontSize")/2;
                focusedEventTileFontSize = epgWindowConfig.getInt("focusedLabelFontSize")/2;
            }
            textFontSize = eventTileFontSize;
            focusedEventTileFontColor = epgWindowConfig.getString("focusedLabelColor");
            unfocusedEventTileFontColor = epgWindowConfig.getString("unFocusedLabelColor");

            focusedEventTileBgColor = colorConfig.getString("primaryFocusBgColor");
            unfocusedEventTileBgColor = colorConfig.getString("primaryBaseColor");
        } catch (Exception e) {
            LOGGER.info("@222 BatchEpgViews platformconfig reading e " + e.toString());
        }
    }

    /**
     * Unlike most settings, the layout direction is stored per instance and is read by
     * updateAllCells and the drawing helpers.
     */
    @ReactMethod
    public void setIsRightToLeftEpg(boolean isRightToLeftEpg) {
        this.isRightToLeftEpg = isRightToLeftEpg;
    }


    /**
     * Expects JSON whose fS and pL values are numeric strings, such as fS "17" and pL "25". If fS
     * parses but pL does not, only the font size changes; the error is logged.
     */
    @ReactMethod
    public void setupCells(String cellConfig) {
        try {
            JSONObject settings = new JSONObject(cellConfig);
            String fontSizeSetting = settings.getString("fS");
            String paddingLeftSetting = settings.getString("pL");
            textFontSize = Float.parseFloat(fontSizeSetting);
            gridLabelPaddingLeft = Integer.parseInt(paddingLeftSetting);
        } catch (Exception e) {
            LOGGER.warning("Error handling on setupCells:  " + e.toString());
        }

    }

    /**
     * Returns the teal bar's x inside a tile. In LTR, a tile starting at x -40 gets the bar at 40,
     * which is the visible left edge; otherwise it gets 0. In RTL, the bar sits 4 px from the
     * tile's end unless the tile runs past twice the viewport width. Example: width 300, x 100,
     * viewport 827 gives 400 - 1650 < 0, so the bar is at 296.
     */
    private float getTealBarPosition(float width, float x) {
        if (isRightToLeftEpg) {
            float teelBarWidth = 4; //width of teelbar
            float remaingWidth = x + width - (2 * viewPortWidth - teelBarWidth);
            if (remaingWidth > 0) {
                return (int) Math.abs(width - remaingWidth);
            } else {
                return width - teelBarWidth;
            }
        } else {
            return (x < 0) ? (int) Math.abs(x) : 0;
        }

    }

    /**
     * Applies the focused look: visible teal bar, focused size and colour, focused background at
     * 0.8 alpha, record icon moved to follow the resized title and shifted down, and the app image
     * at full opacity with the bar drawn above it. While a tile is tracked, the tracked id moves
     * to this tile.
     */
    private void highlightEventTile(ReactViewGroup reactViewGroup) {
        View eventNameView = reactViewGroup.findViewWithTag("textView");
        View teelbarView = reactViewGroup.findViewWithTag("teelBar");
        ImageView recordingIcon = reactViewGroup.findViewWithTag("scheduleRecordingIcon");
        ImageView netflixCell = reactViewGroup.findViewWithTag(netflix);

        if (eventNameView != null) {
            TextView nameTextView = (TextView) eventNameView;

            if (currentFocusedItemId != -1) {
                currentFocusedItemId = reactViewGroup.getId();
            }
            if (teelbarView != null) {
                float groupViewX = reactViewGroup.getX();
                teelbarView.setX(getTealBarPosition(reactViewGroup.getWidth(), groupViewX));
                teelbarView.setAlpha(1);
            }
            nameTextView.setTextSize(focusedEventTileFontSize);
            nameTextView.measure(0, 0);
            nameTextView.setText(nameTextView.getText());
            nameTextView.setTextColor(Color.parseColor(focusedEventTileFontColor));
            reactViewGroup.setBackgroundColor(getColorWithAlpha(Color.parseColor(focusedEventTileBgColor), 0.8f));

            if (recordingIcon != null) {
                if (nameTextView.getMeasuredWidth() > LABEL_WIDTH_500) {
                    nameTextView.setMaxLines(MAX_LINES);
                }
                recordingIcon.setX(getRecordingIconXPos(reactViewGroup, nameTextView));
                recordingIcon.setY(recordingIcon.getY() + EXPAND_DIFF_5);
            }
            if (netflixCell != null && teelbarView != null) {
                teelbarView.bringToFront();
                netflixCell.setImageAlpha(255);
            }
        }
    }

    /**
     * Returns the record icon's x. In LTR, it is the label x plus the padding, the truncated title
     * width and the record gap. In RTL, the tile is clipped to the viewport first. Example:
     * viewport 827 dp at density 2 is 1654 px; a tile at x 1500 with width 400 ends 246 px past
     * it, leaving 154 px; minus a 60 px title, 30, 49 and 10 gives 5.
     */
    private int getRecordingIconXPos(ReactViewGroup reactViewGroup, TextView nameTextView) {
        int width;
        int iconWidth = 10;
        if (isRightToLeftEpg) {
            int availableWidth = getAvailableWidthForFocus(reactViewGroup.getWidth(), 0, nameTextView.getPaddingLeft());
            String truncatedLabelText = TextUtils.ellipsize(nameTextView.getText(),
                    getTextPaint(nameTextView),
                    availableWidth,
                    TextUtils.TruncateAt.END).toString();
            float recordIconEndX;
            // The viewport width is in dp. Here, tileEnd and tileWidth clip the tile's right edge and
            // width to the visible span, which gives the end point the icon is placed back from.
            float viewPortWidthPx = viewPortWidth * displayMetrics.density;
            float tileEnd = reactViewGroup.getX() + reactViewGroup.getWidth();
            float tileWidth = reactViewGroup.getWidth();
            if (tileEnd > viewPortWidthPx) {
                tileEnd = tileEnd - viewPortWidthPx;
                tileWidth = reactViewGroup.getWidth() - tileEnd;
            }
            if (tileWidth > viewPortWidthPx) {
                if (tileEnd < viewPortWidthPx) {
                    recordIconEndX = tileEnd;
                } else {
                    recordIconEndX = viewPortWidthPx;
                }
                if (reactViewGroup.getX() < 0) {
                    recordIconEndX = recordIconEndX - reactViewGroup.getX();
                }
            } else {
                recordIconEndX = tileWidth;
            }
            float truncatedWidth = textPaint.measureText(truncatedLabelText);
            recordIconEndX = recordIconEndX - truncatedWidth;
            width = (int) (recordIconEndX - gridLabelOffset - seriesRecordIconWidth - iconWidth);
        } else {
            // The title is truncated to the width left after the right padding and 30 px, less any
            // part of the tile hidden left of the screen.
            int availableWidth = getAvailableWidthForFocus(reactViewGroup.getWidth(), reactViewGroup.getX(), nameTextView.getPaddingRight());
            String truncatedLabelText = TextUtils.ellipsize(nameTextView.getText(),
                    getTextPaint(nameTextView),
                    availableWidth,
                    TextUtils.TruncateAt.END).toString();
            width = (int) (nameTextView.getX() + gridLabelPaddingLeft + textPaint.measureText(truncatedLabelText) + gridLabelPaddingLeftRecord);
        }
        return width;
    }

    /**
     * Restores the unfocused look: dim text colour, base size, unfocused background, hidden teal
     * bar, centred record icon, app image back to alpha 153, and the tile dropped from
     * accessibility. Nothing happens if the tile has no tagged label.
     */
    private void removeHighlight(ReactViewGroup reactViewGroup) {
        View eventNameView = reactViewGroup.findViewWithTag("textView");
        View teelbarView = reactViewGroup.findViewWithTag("teelBar");
        ImageView recordingIcon = reactViewGroup.findViewWithTag("scheduleRecordingIcon");
        ImageView netflixCell = reactViewGroup.findViewWithTag(netflix);
        if (eventNameView != null) {
            TextView nameTextView = (TextView) eventNameView;
            // Unfocused tiles get 0.8 background alpha, as new tiles do in addTealBar.
            reactViewGroup.setBackgroundColor(getColorWithAlpha(Color.parseColor(unfocusedEventTileBgColor), 0.8f));
            reactViewGroup.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            nameTextView.setTextSize(textFontSize);
            nameTextView.measure(0, 0);
            nameTextView.setText(nameTextView.getText());
            nameTextView.setTextColor(getColorWithAlpha(Color.parseColor(fontColour), 0.6f));
            if (nameTextView.getMeasuredWidth() > LABEL_WIDTH_500) {
                nameTextView.setMaxLines(MAX_LINES);
            }
            if (teelbarView != null) {
                teelbarView.setAlpha(0);
            }
            if (recordingIcon != null) {
                recordingIcon.setX(getRecordingIconXPos(reactViewGroup, nameTextView));
                recordingIcon.setY((reactViewGroup.getHeight() / 2) - (recordIconSize / 2));
            }
            if (netflixCell != null) {
                netflixCell.setImageAlpha(153);
            }
        }
    }

    /**
     * On gaining focus, the tile sends a focus accessibility event, becomes important for
     * accessibility and is highlighted. On losing focus, removeHighlight undoes this.
     */
    private void handleFocus(ReactViewGroup childView, float x) {
        childView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                ReactViewGroup childView = (ReactViewGroup) v;
                if (hasFocus) {
                    childView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    childView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                    highlightEventTile(childView);
                } else {
                    removeHighlight(childView);
                }
            }
        });
    }

    /**
     * Installs a new delegate on each call; it sets the content description from
     * accessibleFinalString at the moment node info is built, not when the delegate is installed.
     */
    private void handleAccessibilityFocus(ReactViewGroup childView) {
        ViewCompat.setAccessibilityDelegate(childView, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                Log.i(TAG, "onInitializeAccessibilityNodeInfo: ");
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setContentDescription(accessibleFinalString);
            }
        });
    }

    /**
     * Scales the colour's existing alpha and keeps its RGB: an opaque colour at 0.8 gets alpha
     * 204, and at 0.6 gets 153.
     */
    public static int getColorWithAlpha(int color, float ratio) {
        int alpha = Math.round(Color.alpha(color) * ratio);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return Color.argb(alpha, r, g, b);
    }

    /**
     * Non-zero only for recording labels in LTR. The width needed is the label width plus the icon
     * (27) plus two record gaps.
     */
    public static int getRightPadding(float labelWidth, float availableWidth, boolean isRecording, float x, float width, boolean isRightToLeftEpg) {
        int paddingRight = 0;
        if (isRecording) {
            if (!isRightToLeftEpg) {
                paddingRight = getPaddingForRecording(availableWidth, x, (int) width, paddingRight, labelWidth + gridLabelPaddingLeftRecord + recordIconSize + gridLabelPaddingLeftRecord);
            }
        }
        return paddingRight;
    }

    /**
     * The RTL counterpart of getRightPadding: it changes the given left padding only for recording
     * labels in RTL, and otherwise returns it as passed.
     */
    public static int getLeftPaddingForRTL(float labelWidth, float availableWidth, boolean isRecording, float x, float width, boolean isRightToLeftEpg, int paddingLeft) {
        if (isRecording) {
            if (isRightToLeftEpg) {
                paddingLeft = getPaddingForRecording(availableWidth, x, (int) width, paddingLeft, labelWidth + gridLabelPaddingLeftRecord + recordIconSize + gridLabelPaddingLeftRecord);
            }
        }
        return paddingLeft;
    }

    /**
     * When the label with icon does not fit but the space exceeds 100 px, it reserves the icon
     * plus two gaps: with gap 15, label 300 and space 320, the need is 357, so the padding is 57.
     * Otherwise it adds 27 to the padding when the focus width plus 57 exceeds the available
     * width.
     */
    private static int getPaddingForRecording(float availableWidth, float x, int width, int paddingRight, float requiredWidth) {
        if (requiredWidth > availableWidth && availableWidth > SMALL_EVENTS_WIDTH) {
            paddingRight = recordIconSize + gridLabelPaddingLeftRecord + gridLabelPaddingLeftRecord;
        } else {
            int availableWidthForFocus = getAvailableWidthForFocus(width, x, paddingRight);
            int recordingWidthRequired = availableWidthForFocus + recordIconSize + gridLabelPaddingLeftRecord + gridLabelPaddingLeftRecord;
            if (recordingWidthRequired > availableWidth) {
                paddingRight = paddingRight + recordIconSize;
            }
        }
        return paddingRight;
    }

    /**
     * Takes 30 px and the padding off the tile width, and also removes the part hidden left of the
     * screen: width 400, padding 0 and x -50 give 320.
     */
    private static int getAvailableWidthForFocus(int width, float x, int paddingRight) {
        int availableWidth = (width - (paddingRight + 30));
        if (x < 0) {
            availableWidth = (int) (availableWidth + x);
        }
        return availableWidth;
    }

    /**
     * Converts pixels to dp by dividing by the density; 80 px at density 2 is 40 dp.
     */
    private static float getDpValue(float value, DisplayMetrics displayMetrics) {
        return value / displayMetrics.density;
    }

    /**
     * JavaScript reaches this module under the name BatchEpgViews.
     */
    @Override
    public String getName() {
        return "BatchEpgViews";
    }
}
