/*
 * Room database holding tracks and their points. A double-checked lock hands out one lazily built
 * instance per process.
 */
package com.daltator.tracker

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [TrackEntity::class, TrackPointEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun trackDao(): TrackDao

    companion object {
        // One instance for the process, so the recorder's writes reach the screens' Flows.
        @Volatile
        internal var instance: AppDatabase? = null

        /**
         * The second null check inside the lock keeps two threads that both saw null from building
         * two databases. The application context is used so the static instance holds no Activity.
         */
        fun get(context: Context): AppDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "tracker.db")
                .build()
                .also { instance = it }
        }
    }
}
