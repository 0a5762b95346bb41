package cn.valviren.formatworkshop

import cn.valviren.formatworkshop.convert.AppDatabase
import org.junit.rules.ExternalResource

/**
 * Robolectric gives every test a new Application and data folder, but the app's singletons live
 * on: after each test the database is closed and forgotten, so the next start opens its own.
 */
class AppReset : ExternalResource() {
    override fun after() {
        val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
    }
}
