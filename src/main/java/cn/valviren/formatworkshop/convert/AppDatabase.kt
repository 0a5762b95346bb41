/*
 * Declares the Room database that stores TaskEntity rows and hands out one lazily built instance
 * per process, created on the application context.
 */
package cn.valviren.formatworkshop.convert

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [TaskEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {

    abstract fun taskDao(): TaskDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * Double-checked locking: the volatile read skips the lock once built, and the second
         * check inside the lock stops two racing callers from both building; a version bump wipes
         * the data instead of migrating it.
         */
        fun get(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "fw_convert.db",
                ).fallbackToDestructiveMigration().build().also { INSTANCE = it }
            }
    }
}
