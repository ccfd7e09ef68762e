/*
 * Measures the default display once, at construction. The width and height in pixels and the
 * density in dpi are exposed as public fields and also as text or JSON.
 */
package com.dorsafen.uk.jado.info;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class DeviceScreen {
    public int width;
    public int height;
    public int density;

    public DeviceScreen(Context context) {
        this.getNMPDeviceScreen(context);
    }

    @Override
    public String toString() {
        return  "DeviceScreen : \n" +
                "size : '" + width + "x" + height + "'\n" +
                "density : '" + density + "'\n";
    }

    public String toJSONString() {
        // A density of 0 is written as JSON null. For example, 1080, 1920 and 420 give
        // {"width":1080,"height":1920,"density":420}.
        String density = (this.density == 0)?"null":String.valueOf(this.density);
        return "{\"width\":" + width + ",\"height\":" + height + ",\"density\":" + density + "}";
    }

    /**
     * getMetrics fills the size first. On API 17 and later, getRealMetrics overwrites it with the
     * full physical size. On API 14 to 16, getRawWidth and getRawHeight are called by reflection,
     * and the getMetrics values are kept if that throws.
     */
    private void getNMPDeviceScreen(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(metrics);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                int rawWidth = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                int rawHeight = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
                metrics.widthPixels = rawWidth;
                metrics.heightPixels = rawHeight;
            } catch (Exception e) {
                // Do nothing
            }
        }

        // Screen metrics
        Point size = new Point(metrics.widthPixels, metrics.heightPixels);
        width = size.x;
        height = size.y;
        density = metrics.densityDpi;
    }
}
