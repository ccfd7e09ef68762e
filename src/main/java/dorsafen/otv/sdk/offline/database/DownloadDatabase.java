/*
 * Room database holding the download item, media-info and asset tables, with one shared instance
 * per process that getDatabase builds lazily. Enum columns go through Converters, and opening a
 * version 1 file runs MIGRATION_1_2 to add the version 2 columns and indexes before any DAO is
 * used.
 */
package dorsafen.otv.sdk.offline.database;

import android.content.Context;
import android.database.SQLException;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.offline.OTVDownloadAsset;
import dorsafen.otv.sdk.offline.OTVDownloadItem;
import dorsafen.otv.sdk.offline.OTVDownloadMediaInfo;

@Database(entities = { OTVDownloadItem.class,  OTVDownloadMediaInfo.class, OTVDownloadAsset.class }, version = 2)
@TypeConverters({ Converters.class })
public abstract class DownloadDatabase extends RoomDatabase
{
    // Volatile, so a thread that reads it without the lock sees a fully built instance under the
    // double-checked locking in getDatabase.
    private static volatile DownloadDatabase mDbInstance;

    public abstract DownloadItemDao downloadItemDao();
    public abstract DownloadMediaInfoDao downloadMediaInfoDao();
    public abstract DownloadAssetDao downloadAssetDao();

    static DownloadDatabase getDatabase(final Context context)
    {
        if (mDbInstance == null)
        {
            synchronized (DownloadDatabase.class)
            {
                if (mDbInstance == null)
                {
                    // The application context keeps the singleton from holding on to an activity;
                    // allowMainThreadQueries lets the DAOs block the calling UI thread.
                    mDbInstance = Room.databaseBuilder(context.getApplicationContext(),
                            DownloadDatabase.class, "OTVOffline_database")
                            .addMigrations(MIGRATION_1_2)
                            .allowMainThreadQueries()
                            .build();
                }
            }
        }
        return mDbInstance;
    }

    private static final Migration MIGRATION_1_2 = new Migration(1, 2)
    {

        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database)
        {
            OTVLog.d("DownloadDatabase", "Enter");

            try {
                // SQLite rejects adding a NOT NULL column without a default, so -1 fills it first
                // and the next statement sets every existing item to 1.
                database.execSQL("ALTER TABLE download_item ADD COLUMN content_type INTEGER NOT NULL DEFAULT -1");
                database.execSQL("UPDATE download_item SET content_type = 1");
                database.execSQL("ALTER TABLE download_assets ADD COLUMN prm_content_id TEXT");
                database.execSQL("ALTER TABLE download_assets ADD COLUMN prm_syntax TEXT");
                // Room checks the schema once migration ends, so these index names must match the
                // ones the entities declare, or opening the database fails.
                database.execSQL("CREATE INDEX IF NOT EXISTS index_download_assets_download_item_id ON download_assets(download_item_id)");
                database.execSQL("CREATE INDEX IF NOT EXISTS index_MediaInfo_downloadAssetId ON  MediaInfo(downloadAssetId)");
            }
            catch (SQLException e) {
                OTVLog.e("DownloadDatabase", "Migration exception: " + e.getMessage());
                // Thrown on, so the upgrade is rolled back rather than left half done at version 2.
                throw e;
            }

            OTVLog.d("DownloadDatabase", "Leave");
        }
    };
}
