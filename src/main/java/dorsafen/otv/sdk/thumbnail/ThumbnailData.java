/*
 * An immutable crop rectangle in a sprite plus its start time, with value equality over all five
 * fields. Construction rejects a non-positive width or height, so ThumbnailBuilder's grid loop
 * fails before any cropping.
 */
package dorsafen.otv.sdk.thumbnail;

import dorsafen.otv.sdk.OTVLog;

class ThumbnailData {

    public final long startTime;
    public final int originX;
    public final int originY;
    public final int width;
    public final int height;

    ThumbnailData(long startTime, int originX, int originY, int width, int height) {
        this.startTime = startTime;
        this.originX = originX;
        this.originY = originY;
        this.width = width;
        this.height = height;
        // The origins are not checked here; an out-of-range origin surfaces later when
        // createBitmap throws.
        if (this.width <= 0 || this.height <= 0) {
            OTVLog.w("ThumbnailData", "The dimension is invalid for thumbnail");
            throw new IllegalArgumentException("Invalid argument to build ThumbnailData");
        }
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof ThumbnailData)) {
            return false;
        }
        ThumbnailData otherData = (ThumbnailData) object;
        return (otherData.startTime == this.startTime &&
                otherData.originX == this.originX &&
                otherData.originY == this.originY &&
                otherData.width == this.width &&
                otherData.height == this.height);
    }

    @Override
    public int hashCode() {
        // The seed 961 is 31 squared. Each field is folded in by multiplying by 31 and adding,
        // over the same five fields that equals compares, so equal objects hash alike.
        int result = 961 + (Long.valueOf(startTime)).hashCode();
        result = 31 * result + (Integer.valueOf(originX)).hashCode();
        result = 31 * result + (Integer.valueOf(originY)).hashCode();
        result = 31 * result + (Integer.valueOf(width)).hashCode();
        result = 31 * result + (Integer.valueOf(height)).hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Used in ThumbnailBuilder's log and exception messages when a crop fails.
        return "StartTime: " + startTime +
                ", OriginX: " + originX +
                ", OriginY: " + originY +
                ", Width: " + width +
                ", Height: " + height;
    }
}
