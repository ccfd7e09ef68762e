/*
 * Builds React views inside the launcher's activity with view, layout and props script lines, then
 * calls native modules and inspects the resulting Android views. BatchEpgViews.batchUpdateCells
 * positions and styles EPG cells and reports a status and a flag in its callback line; the cells
 * are then focused or reset. BufferIndicator is drawn into a recording Canvas to check the arcs it
 * paints. The date picker's day wheel is checked against its date and mode props.
 */
package com.dorsafen.uk.jado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.dorsafen.ion.ignite.R;
import com.facebook.react.views.view.ReactViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The views, made and driven as the launcher plays a script (with its real graphics, as NumberPicker needs). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
    private final JadoLauncher app = new JadoLauncher();

    private void play(String... lines) throws Exception {
        for (String line : lines) {
            app.step(line);
        }
    }

    /**
     * Most recent output line, where a call's callback line lands.
     */
    private String last() {
        return app.out.get(app.out.size() - 1);
    }

    @Test
    public void batchUpdateLaysOutTheCellsAndFocusHighlightsOne() throws Exception {
        // "201@1" makes view 201 a child of view 1. Layout gives cells 201 and 204 a 300 x 60 box
        // before the batch moves them. In cx "0 10 20 0 0 280 1 0", the tests show x 10, y 20,
        // width 280 and, in the seventh field, the record flag.
        play("device tv", "view RCTView 1", "view RCTView 201@1", "view RCTView 204@1", "layout 201 0 0 300 60", "layout 204 0 0 300 60",
                "call BatchEpgViews.batchUpdateCells [{\"channelBarPosition\": 0, \"reverse\": false, \"timeBarPosition\": 0, "
                        + "\"isPageAnimating\": false, \"cellPositions\": [{\"cl\": {\"cId\": 201, \"t\": \"News at Ten\", "
                        + "\"cx\": \"0 10 20 0 0 280 1 0\", \"isCurrentFocus\": true, \"autoFocus\": true}}], "
                        + "\"outOfViewCells\": [{\"cl\": {\"cId\": 204}}]}]");
        // In every shown callback, the second value matches the batch's isPageAnimating: false
        // here, true for the animating batch below.
        assertEquals("CALLBACK BatchEpgViews.batchUpdateCells#1 \"SUCCESS\" false", last());
        ReactViewGroup cell = app.activity().findViewById(201);
        // Cell children by index: 0 the label, 1 the record icon, 2 the bar.
        TextView label = (TextView) cell.getChildAt(0);
        ImageView record = (ImageView) cell.getChildAt(1);
        View teelBar = cell.getChildAt(2);
        assertEquals(10f, cell.getX(), 0);
        assertEquals(20f, cell.getY(), 0);
        assertEquals(280, cell.getWidth());
        assertEquals("News at Ten", label.getText().toString());
        // Unfocused look: label 0x99FFFFFF, background 0xCC202020, bar hidden at alpha 0.
        assertEquals(0x99FFFFFF, label.getCurrentTextColor());
        assertEquals(0xCC202020, ((ColorDrawable) cell.getBackground()).getColor());
        assertEquals(View.VISIBLE, record.getVisibility());
        assertEquals(R.drawable.icon_single_record, shadowOf(record.getDrawable()).getCreatedFromResId());
        assertEquals(0xFFFFB300, ((ColorDrawable) teelBar.getBackground()).getColor());
        assertEquals(0f, teelBar.getAlpha(), 0);
        // Cells listed in outOfViewCells are set GONE.
        assertEquals(View.GONE, app.activity().findViewById(204).getVisibility());

        // The cell marked isCurrentFocus takes focus and its colours invert: dark text, light
        // background, bar fully opaque.
        play("call BatchEpgViews.setEventTileFocus");
        assertTrue(cell.isFocused());
        assertEquals(0xFF202020, label.getCurrentTextColor());
        assertEquals(0xCCFFFFFF, ((ColorDrawable) cell.getBackground()).getColor());
        assertEquals(1f, teelBar.getAlpha(), 0);
        // Focus moves on to another cell: the one it leaves looks as every unfocused cell does.
        play("call BatchEpgViews.resetCurrentFocus", "call BatchEpgViews.batchUpdateCells [{\"channelBarPosition\": 0, \"reverse\": false, "
                + "\"timeBarPosition\": 0, \"isPageAnimating\": false, \"cellPositions\": [{\"cl\": {\"cId\": 204, \"t\": \"Film\", "
                + "\"cx\": \"0 300 20 0 0 280 0 0\", \"isCurrentFocus\": true, \"autoFocus\": true}}], \"outOfViewCells\": []}]",
                "call BatchEpgViews.setEventTileFocus");
        assertTrue(app.activity().findViewById(204).isFocused());
        // The cell that lost focus is back to the unfocused 0xCC202020 background.
        assertEquals(0xCC202020, ((ColorDrawable) cell.getBackground()).getColor());

        // Id 299 was never created, so the batch reports NULL_VIEW_ENCOUNTERED.
        play("call BatchEpgViews.batchUpdateCells [{\"channelBarPosition\": 0, \"reverse\": false, \"timeBarPosition\": 0, "
                + "\"isPageAnimating\": true, \"cellPositions\": [{\"cl\": {\"cId\": 299, \"t\": \"x\", \"cx\": \"0 0 0 0 0 9 0 0\", "
                + "\"isCurrentFocus\": false, \"autoFocus\": false}}], \"outOfViewCells\": []}]");
        assertEquals("CALLBACK BatchEpgViews.batchUpdateCells#1 \"NULL_VIEW_ENCOUNTERED\" true", last());
    }

    /**
     * Wraps cell JSON in a batch with zero positions, no animation and no out-of-view cells;
     * batch("") sends no cells at all.
     */
    private static String batch(String cells) {
        return "call BatchEpgViews.batchUpdateCells [{\"channelBarPosition\": 0, \"reverse\": false, \"timeBarPosition\": 0, "
                + "\"isPageAnimating\": false, \"cellPositions\": [" + cells + "], \"outOfViewCells\": []}]";
    }

    @Test
    public void epgRecordIconBesideThirdPartyAppsAndCallsWithoutTheCellOrActivity() throws Exception {
        // A launcher with third-party apps (read with the config at the first batch): a channel's app other than Netflix.
        play("device tv", "view RCTView 1", "view RCTView 201@1", "layout 201 0 0 300 60", "call BatchEpgViews.resetCurrentFocus",
                batch(""), "field BatchEpgViews.isThirdPartyAppsEnabled true");
        // %s fills the seventh cx field, the record flag; applicationId names the channel's own
        // app.
        String cell = "{\"cl\": {\"cId\": 201, \"t\": \"News\", \"cx\": \"0 10 20 0 0 280 %s 0\", \"applicationId\": \"tv.other\", "
                + "\"isCurrentFocus\": true, \"autoFocus\": false}}";
        // With flag 1, the badge view found by its tag stays GONE and the record icon at child 1
        // shows.
        play(batch(String.format(cell, 1)));
        ReactViewGroup view = app.activity().findViewById(201);
        assertEquals(View.GONE, view.findViewWithTag("NETFLIX").getVisibility());
        assertEquals(View.VISIBLE, view.getChildAt(1).getVisibility());
        // Flag 0 hides the record icon again.
        play(batch(String.format(cell, 0)));
        assertEquals(View.GONE, view.getChildAt(1).getVisibility());
        // The focused cell is gone: nothing to announce. No activity (destroyed): the batch fails.
        ((ViewGroup) view.getParent()).removeView(view);
        // The highlight call must not fail when the cell it would highlight has been detached.
        play("call BatchEpgViews.setAccessibleStringAndHighlightEventView [\"News\"]");
        // Destroying the activity through the controller leaves the next batch with no activity.
        app.controller.pause().stop().destroy();
        play(batch(""), "call BatchEpgViews.resetCurrentFocus");
        // The batch's callback is second to last because resetCurrentFocus prints a line after it.
        assertEquals("CALLBACK BatchEpgViews.batchUpdateCells#1 \"NULL_VIEW_ENCOUNTERED\" false", app.out.get(app.out.size() - 2));
    }

    @Test
    public void bufferIndicatorDrawsTheArcOverTheRing() throws Exception {
        play("view RCTView 1", "view BufferIndicator 7@1 {\"percentage\": 40, \"borderWidth\": 4, \"borderColor\": \"#0f0\", \"trackColor\": \"#555\"}",
                "layout 7 0 0 100 100");
        List<String> arcs = new ArrayList<>();
        // Canvas subclass that records each drawArc call as its bounds, start+sweep, colour and
        // stroke width, so no pixels need to be compared.
        Canvas canvas = new Canvas() {
            @Override
            public void drawArc(float l, float t, float r, float b, float start, float sweep, boolean c, Paint paint) {
                arcs.add(String.format("%.0f,%.0f,%.0f,%.0f %.0f+%.0f #%08X %.0fpx", l, t, r, b, start, sweep,
                        paint.getColor(), paint.getStrokeWidth()));
            }
        };
        // Bounds of 6 to 94 inset the 100 px box by half the 12 px stroke, and 40 % of 360 degrees
        // gives the 144 degree sweep.
        app.activity().findViewById(7).draw(canvas);
        // The ring (3 x 4 px wide) runs inside the edge; 40 % is the arc from 12 o'clock, clockwise.
        assertEquals(List.of("6,6,94,94 0+360 #FF555555 12px", "6,6,94,94 -90+144 #FF00FF00 12px"), arcs);
        // Colours removed in JavaScript: the white ring and green arc again.
        play("props 7 {\"trackColor\": null, \"borderColor\": null}");
        // Cleared so that only the second draw's arcs are compared.
        arcs.clear();
        app.activity().findViewById(7).draw(canvas);
        assertEquals(List.of("6,6,94,94 0+360 #FFFFFFFF 12px", "6,6,94,94 -90+144 #FF00FF00 12px"), arcs);
    }

    @Test
    public void datePickerShowsTheDayWheelAtTheInitialDateInDateMode() throws Exception {
        // The date prop is an ISO UTC timestamp; mode "date" shows the day wheel.
        play("view RCTView 1", "view DatePickerManager 8@1 {\"date\": \"2026-12-15T12:00:00.000Z\", \"mode\": \"date\"}", "layout 8 0 0 200 300");
        NumberPicker day = app.activity().findViewById(R.id.day);
        assertEquals(View.VISIBLE, day.getVisibility());
        // Displayed values are read at the wheel's current index, and the entry after it must be
        // the next day.
        assertEquals("15", day.getDisplayedValues()[day.getValue()]);
        assertEquals("16", day.getDisplayedValues()[day.getValue() + 1]);
        // On the 1st the middle shows "1", though "10" comes before it in the wheel's values.
        play("props 8 {\"date\": \"2027-03-01T12:00:00.000Z\"}");
        assertEquals("1", ((TextView) day.getChildAt(0)).getText().toString());
        play("props 8 {\"mode\": \"time\"}");
        // Mode "time" hides the day wheel.
        assertEquals(View.GONE, day.getVisibility());
    }
}
