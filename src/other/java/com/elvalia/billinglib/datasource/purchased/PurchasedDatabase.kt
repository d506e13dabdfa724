package com.elvalia.billinglib.datasource.purchased

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import com.elvalia.billinglib.datasource.purchased.inapps.local.InAppDao
import com.elvalia.billinglib.datasource.purchased.subscriptions.local.SubscriptionDao

abstract class PurchasedDatabase : RoomDatabase() {

    abstract fun inAppDao(): InAppDao

    abstract fun subscriptionDao(): SubscriptionDao

    companion object {

        @Volatile
        private var INSTANCE: PurchasedDatabase? = null

        /**
         * Returns the shared instance of this database, building it when none exists yet.
         *
         * @param context [Context]
         * @return [PurchasedDatabase]
         */
        fun getDatabase(context: Context): PurchasedDatabase {
            return INSTANCE ?: synchronized(this) {
                // Checked again under the lock, so a caller that waited gets the instance built
                // meanwhile. The application context is passed so the shared database holds no
                // reference to the caller's Activity or Service.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    PurchasedDatabase::class.java,
                    "purchased_database"
                )
                    .e()
                    .build()
                    .also { INSTANCE = it }
            }
        }
    }
}
