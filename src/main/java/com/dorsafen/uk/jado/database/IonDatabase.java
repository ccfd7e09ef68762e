/*
 * Holds one Room database of reminders per process and opens it lazily on the first request.
 */
package com.dorsafen.uk.jado.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The app's own database: the reminders set on a TV.
 */
@Database(entities = { ReminderEntity.class }, version = 1)
public abstract class IonDatabase extends RoomDatabase {
    // Volatile, so a thread that sees it non-null also sees the fully built database.
    private static volatile IonDatabase sInstance;

    public abstract ReminderDAO reminderDAO();

    public static IonDatabase getIonDatabase(final Context context) {
        if (sInstance == null) {
            synchronized (IonDatabase.class) {
                if (sInstance == null) {
                    // The application context is used, so the shared database never keeps an
                    // activity alive. Contexts passed after the first call are ignored.
                    sInstance = Room.databaseBuilder(context.getApplicationContext(),
                            IonDatabase.class, "ion_database")
                            .build();
                }
            }
        }
        return sInstance;
    }
}
