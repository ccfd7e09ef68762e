/*
 * Room type converters that store an OTVDownloadState as its integer value and map a stored
 * integer back through OTVDownloadState.fromValue.
 */
package dorsafen.otv.sdk.offline.database;

import androidx.room.TypeConverter;

import dorsafen.otv.sdk.offline.OTVDownloadState;

class Converters
{
    @TypeConverter
    public static int fromOTVDownloadState(OTVDownloadState value)
    {
        return value.getValue();
    }

    @TypeConverter
    public static OTVDownloadState intToOTVDownloadState(int category)
    {
        return OTVDownloadState.fromValue(category);
    }
}
