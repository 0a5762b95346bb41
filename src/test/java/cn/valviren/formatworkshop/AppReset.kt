package cn.valviren.formatworkshop

import androidx.core.content.FileProvider
import cn.valviren.formatworkshop.convert.AppDatabase
import org.junit.rules.ExternalResource

/**
 * Robolectric gives every test a new Application and data folder, but the app's singletons live
 * on: after each test the database is forgotten, so the next start opens its own (it is left open,
 * as queries of the ended test may still be running on it), and so are FileProvider's cached roots,
 * which point into the ended test's folders.
 */
class AppReset : ExternalResource() {
    override fun after() {
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }
}
