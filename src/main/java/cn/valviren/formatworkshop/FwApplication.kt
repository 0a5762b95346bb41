package cn.valviren.formatworkshop

import android.app.Application
import cn.valviren.formatworkshop.convert.TaskRepository
import cn.valviren.formatworkshop.payment.IPaymentManager
import cn.valviren.formatworkshop.platform.AppPrefs
import cn.valviren.formatworkshop.platform.CrashReporter
import cn.valviren.formatworkshop.platform.H5PayLauncher
import cn.valviren.formatworkshop.platform.LicenseActivator
import cn.valviren.formatworkshop.platform.MemoryGuard
import cn.valviren.formatworkshop.platform.Platform
import cn.valviren.formatworkshop.platform.RestorePurchaseHandler
import cn.valviren.formatworkshop.platform.StartupRestore
import cn.valviren.formatworkshop.platform.UpdateChecker

abstract class FwApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Assigned before any other init so code reached from the calls below can already read
        // instance.
        instance = this
        TaskRepository.init(this)
        AppPrefs.init(this)
        Platform.payment = createPaymentManager()
        Platform.updateChecker = createUpdateChecker()
        Platform.restoreHandler = createRestoreHandler()
        // All flavor hooks are stored on Platform before StartupRestore.schedule and crash
        // reporting run.
        Platform.h5PayLauncher = createH5PayLauncher()
        Platform.licenseActivator = createLicenseActivator()
        MemoryGuard.register(this)
        StartupRestore.schedule(this)
        // Crash reporting: sync state, then retry any pending reports.
        CrashReporter.sync(this)
        CrashReporter.retryPending(this)
    }

    /**
     * Called once per process from onCreate; the result is kept in Platform.payment.
     */
    abstract fun createPaymentManager(): IPaymentManager

    /** Each flavor supplies its own update checker. */
    abstract fun createUpdateChecker(): UpdateChecker

    /** Each flavor supplies its own purchase restore handler. */
    abstract fun createRestoreHandler(): RestorePurchaseHandler

    /** Each flavor supplies its own H5 payment launcher. */
    abstract fun createH5PayLauncher(): H5PayLauncher

    /** Each flavor supplies its own license activator. */
    abstract fun createLicenseActivator(): LicenseActivator

    companion object {
        /**
         * Reading this before onCreate has run throws UninitializedPropertyAccessException; the
         * private setter leaves onCreate as the only writer.
         */
        lateinit var instance: FwApplication
            private set
    }
}
