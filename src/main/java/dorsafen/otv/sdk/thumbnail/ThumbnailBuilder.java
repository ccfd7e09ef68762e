/*
 * Cuts a sprite image holding a grid of tiles into one JPEG OTVThumbnail per cell, each stamped
 * with a start time in milliseconds. createBuilder stores the grid description and the encoded
 * sprite. build decodes the sprite once, walks the grid row by row and left to right, crops each
 * cell through ThumbnailData and createThumbnail, and then recycles the sprite bitmap. A decode or
 * crop failure aborts build with IllegalArgumentException.
 */
package dorsafen.otv.sdk.thumbnail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import dorsafen.otv.sdk.OTVLog;

class ThumbnailBuilder {
    private long mTileStartTimeUs;
    private long mTileDurationUs;
    private int mColumnCount;
    private int mRowCount;
    private byte[] mSpriteData;
    private int mTileWidth;
    private int mTileHeight;

    static ThumbnailBuilder createBuilder(
            long tileStartTimeUs,
            long tileDurationUs,
            int tileColumnsCount,
            int tileRowsCount,
            int tileWidthInPixel,
            int tileHeightInPixel,
            byte[] spriteData) {
        return new ThumbnailBuilder(tileStartTimeUs,
                tileDurationUs,
                tileColumnsCount,
                tileRowsCount,
                tileWidthInPixel,
                tileHeightInPixel,
                spriteData);
    }
    private ThumbnailBuilder(
            long tileStartTimeUs,
            long tileDurationUs,
            int tileColumnsCount,
            int tileRowsCount,
            int tileWidthInPixel,
            int tileHeightInPixel,
            byte[] spriteData) {
        mTileStartTimeUs = tileStartTimeUs;
        mTileDurationUs = tileDurationUs;
        mColumnCount = tileColumnsCount;
        mRowCount = tileRowsCount;
        mSpriteData = spriteData;
        mTileWidth = tileWidthInPixel;
        mTileHeight = tileHeightInPixel;
    }

    List<OTVThumbnail> build(){
        // The width and height fields describe the whole sprite, so each cell is the sprite size
        // divided by the grid; for example, 1600 px over 5 columns gives 320 px cells.
        double thumbnailWidth = (double)mTileWidth / mColumnCount;
        double thumbnailHeight = (double)mTileHeight / mRowCount;

        // Converts microseconds to milliseconds, then shares the time evenly across the cells,
        // truncating: 10,000,000 us becomes 10000 ms, and over a 4x4 grid that is 625 ms per cell.
        // A zero row or column count makes this long division throw ArithmeticException.
        long thumbnailDuration = (mTileDurationUs / 1000) / (mColumnCount * mRowCount);
        long startTime = mTileStartTimeUs / 1000;

        List<OTVThumbnail> thumbnails = new ArrayList<>();
        // decodeByteArray returns null for data it cannot decode, which is turned into an
        // exception here.
        Bitmap spriteImg = BitmapFactory.decodeByteArray(mSpriteData, 0, mSpriteData.length);
        if (spriteImg == null) {
            OTVLog.w("ThumbnailBuilder", "Decode sprite into BMP failed");
            throw new IllegalArgumentException("Can not decode sprite into BMP");
        }
        for (int rowIndex = 0; rowIndex < mRowCount; rowIndex++){
            for(int colIndex = 0; colIndex < mColumnCount; colIndex++){
                // Casting truncates fractional cell sizes. If there are more columns than pixels,
                // the width becomes 0 and the ThumbnailData constructor throws.
                ThumbnailData data = new ThumbnailData(startTime,
                        (int)(thumbnailWidth * colIndex),
                        (int)((thumbnailHeight * rowIndex)),
                        (int)(thumbnailWidth),
                        (int)(thumbnailHeight)
                );
                OTVThumbnail thumbnail = createThumbnail(spriteImg, data);
                if (thumbnail == null) {
                    OTVLog.w("ThumbnailBuilder", "Generate thumbnail failed :" + data.toString());
                    throw new IllegalArgumentException(data.toString());
                }
                thumbnails.add(thumbnail);
                // Each following cell, in reading order, starts one cell duration later.
                startTime += thumbnailDuration;
            }
        }
        spriteImg.recycle();
        return thumbnails;
    }

    /**
     * Returns null when the crop rectangle falls outside the sprite, since createBitmap then
     * throws IllegalArgumentException; build treats null as fatal.
     */
    private OTVThumbnail createThumbnail(final Bitmap spriteImg, final ThumbnailData data) {
        try {
            Bitmap thumbnailImg = Bitmap.createBitmap(spriteImg,
                    data.originX,
                    data.originY,
                    data.width,
                    data.height);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // A failed compress is only logged, and the thumbnail is still built from whatever
            // bytes were written.
            boolean result = thumbnailImg.compress(Bitmap.CompressFormat.JPEG, 100, output);
            if (!result) {
                OTVLog.w("ThumbnailBuilder", "Compress thumbnail to jpeg failed.");
            }
            thumbnailImg.recycle();
            return new OTVThumbnail(data.startTime, output.toByteArray());
        } catch (IllegalArgumentException e) {
            OTVLog.w("ThumbnailBuilder", e.getMessage());
        }
        return null;
    }
}
