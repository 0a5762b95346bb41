/*
 * Robolectric tests of ConvertForegroundService working alongside TaskRepository. Tasks are queued
 * first, then the service is created and started through Robolectric's service controller, and its
 * notifications are read back from the shadow NotificationManager. One test checks that the
 * ongoing notification counts active tasks and that the service stops itself once all have ended.
 * The other calls onTimeout mid-conversion and checks that the running task goes back to QUEUED, a
 * pause notice is posted and the service stops.
 */
package cn.valviren.formatworkshop

import android.app.Notification
import android.app.NotificationManager
import android.content.pm.ServiceInfo
import androidx.test.core.app.ApplicationProvider
import cn.valviren.formatworkshop.convert.ConvertForegroundService
import cn.valviren.formatworkshop.convert.OutputFormat
import cn.valviren.formatworkshop.convert.TaskRepository
import cn.valviren.formatworkshop.convert.TaskStatus
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The foreground service's live count, its stop when the queue empties, its quota pause. */
@RunWith(RobolectricTestRunner::class)
class ConvertServiceTest {
    @get:Rule
    val reset = AppReset()

    private val app = ApplicationProvider.getApplicationContext<FwApplication>()
    private val dir by lazy { File(app.filesDir, "in").apply { mkdirs() } }

    /**
     * Returns the given extra of the notification posted under id as a string, or null when
     * nothing is posted there.
     */
    private fun notice(id: Int, key: String = Notification.EXTRA_TEXT) =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)?.extras?.getCharSequence(key)?.toString()

    /**
     * Creates the service and delivers one start command with no flags and start id 1.
     */
    private fun startService() = Robolectric.buildService(ConvertForegroundService::class.java).create().startCommand(0, 1)

    @Test
    fun notificationCountsActiveTasksAndServiceStopsWhenTheQueueEmpties() {
        val tasks = listOf(taskFor(clip(File(dir, "clip.mp4"), 4), OutputFormat.MP4),
            taskFor(lavfi(File(dir, "tone.wav"), "sine=duration=1"), OutputFormat.MP3))
        TaskRepository.addTasksAndStart(app, tasks)
        val service = startService()
        // The count covers both tasks, the clip and the tone, at the same time.
        awaitTasks { notice(ConvertForegroundService.NOTIFICATION_ID) == "2 个任务正在转换" }
        awaitDone(tasks.map { it.id })
        awaitTasks { shadowOf(service.get()).isStoppedBySelf }
        service.destroy()
    }

    @Test
    fun timeoutPutsRunningTasksBackInTheQueueAndPostsItsNotice() {
        val long = taskFor(clip(File(dir, "long.mp4"), 10, "1280x720"), OutputFormat.MP4)
        TaskRepository.addTasksAndStart(app, listOf(long))
        // A second start command, id 2, is delivered so that two starts are live when the timeout
        // hits.
        val service = startService().startCommand(0, 2)
        awaitTasks { l -> l.any { it.id == long.id && it.progress in 1..99 } }
        // Called directly, as the system does when a media-processing service runs out of its
        // allowed time.
        service.get().onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING)
        awaitTasks { l -> l.any { it.id == long.id && it.status == TaskStatus.QUEUED } }
        // The extra second checks that the paused task stays QUEUED and is not picked up again.
        Thread.sleep(1_000)
        assertEquals(TaskStatus.QUEUED, TaskRepository.tasks.value.single { it.id == long.id }.status)
        assertEquals("转换已暂停", notice(1002, Notification.EXTRA_TITLE))
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        // no collector from either start command re-posts the ongoing notification over the pause
        app.getSystemService(NotificationManager::class.java)!!.cancel(ConvertForegroundService.NOTIFICATION_ID)
        TaskRepository.removeTask(app, long.id)
        awaitTasks { l -> l.none { it.id == long.id } }
        // Removing the task changes the list; the wait gives any live collector time to re-post
        // the ongoing notification before asserting it did not.
        Thread.sleep(500)
        assertNull(notice(ConvertForegroundService.NOTIFICATION_ID))
        service.destroy()
    }
}
