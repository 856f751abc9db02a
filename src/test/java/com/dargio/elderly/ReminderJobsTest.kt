package com.dargio.elderly

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import reminders.ReminderEntry
import storage.ReminderStore

@RunWith(RobolectricTestRunner::class)
class ReminderJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private var activity = start(Intent())

    private fun start(intent: Intent) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun call(callKind: Int, method: String, arguments: Any? = null) = Reply().also {
        activity.flutterEngine!!.dartExecutor.binaryMessenger
            .send(MainActivity.CHANNELS[callKind], MethodCall(method, arguments), it)
    }.text

    private fun schedule(id: String, minutes: Int) = call(0, "scheduleReminder", mapOf(
        "id" to id, "title" to "Pills", "timeLabel" to "9:00",
        "triggerAt" to System.currentTimeMillis() + minutes * 60_000L
    ))

    private fun name(alarm: ShadowAlarmManager.ScheduledAlarm) = shadowOf(alarm.operation).savedIntent
        .let { it.getStringExtra("extra_id") + " " + it.getStringExtra("extra_kind") }

    private fun armed() = alarms.scheduledAlarms.map { name(it) }.sorted()

    private fun fire(alarm: String) {
        alarms.scheduledAlarms.first { name(it) == alarm }.operation!!.send()
        shadowOf(app.mainLooper).idle()
    }

    private fun startedServiceActions() = generateSequence { shadowOf(app).nextStartedService }.map { it.action }.toList()

    @Test
    fun startRegistersTheFourChannelsAndUnknownMethodsAreNotImplemented() {
        assertEquals(listOf("success null", "success null", "success null", "success null"),
            listOf(call(0, "stopSpeaking"), call(1, "getInitialLink"), call(2, "getInitialScreen"), call(3, "openDialer")))
        assertEquals(List(4) { "notImplemented" }, (0..3).map { call(it, "getInitialLinks") })
    }

    @Test
    fun initialLinkAndScreenComeFromTheLaunchingIntent() {
        activity = start(Intent(Intent.ACTION_VIEW, Uri.parse("elderly://contacts")).putExtra(MainActivity.EXTRA_SCREEN, "alarm"))
        assertEquals("success elderly://contacts", call(1, "getInitialLink"))
        assertEquals("success alarm", call(2, "getInitialScreen"))
    }

    @Test
    fun speakOnceSpeaksAndStopSpeakingStopsSpeechAndAlarm() {
        call(0, "speakOnce", mapOf("text" to "Take the pills"))
        assertEquals("Take the pills", shadowOf(activity.tts).lastSpokenText)
        call(0, "stopSpeaking")
        assertTrue(shadowOf(activity.tts).isStopped)
        assertEquals(listOf("com.example.elderly.STOP_ALARM"), startedServiceActions())
    }

    @Test
    fun openDialerKeepsDigitsAndPlusAndOpensNothingWithoutDigits() {
        assertEquals("success null", call(3, "openDialer", mapOf("number" to "no number")))
        assertNull(shadowOf(app).nextStartedActivity)
        call(3, "openDialer", mapOf("number" to "+1 (555) 123-4567"))
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL to "tel:+15551234567", dial.action to dial.dataString)
    }

    @Test
    fun initializeCreatesChannelsAndRearmsOnlyFutureStoredReminders() {
        val now = System.currentTimeMillis()
        ReminderStore.save(app, listOf(ReminderEntry("past", "A", "8:00", now - 1), ReminderEntry("soon", "B", "9:00", now + 600_000)))
        call(0, "initialize")
        assertEquals(2, notifications.notificationChannels.size)
        assertEquals(listOf("soon exact", "soon pre5"), armed())
        assertEquals(setOf("soon"), ReminderStore.load(app).keys)
    }

    @Test
    fun scheduleReminderArmsFutureAlertsReplacesTheSameIdAndOnlyCancelsPastOnes() {
        schedule("a", 60)
        schedule("a", 60)
        schedule("b", 10)
        assertEquals(listOf("a exact", "a pre15", "a pre5", "b exact", "b pre5"), armed())
        assertEquals(listOf("a", "b"), ReminderStore.load(app).keys.toList())
        schedule("a", -1)
        assertEquals(listOf("b exact", "b pre5"), armed())
        assertEquals(listOf("b"), ReminderStore.load(app).keys.toList())
    }

    @Test
    fun cancelReminderRemovesAlarmsEntryAndPreAlertAndStopsTheAlarm() {
        schedule("a", 20)
        schedule("b", 20)
        fire("a pre15")
        assertEquals("elderly_reminders", notifications.activeNotifications.single().notification.channelId)
        call(0, "cancelReminder", mapOf("id" to "a"))
        assertEquals(listOf("b exact", "b pre15", "b pre5"), armed())
        assertEquals(listOf("b"), ReminderStore.load(app).keys.toList())
        assertEquals(0, notifications.activeNotifications.size)
        assertEquals(listOf("com.example.elderly.STOP_ALARM"), startedServiceActions())
    }

    @Test
    fun requestPermissionsAsksForNotificationsAndOpensExactAlarmSettings() {
        call(0, "requestPermissions")
        assertEquals(1201, shadowOf(activity).lastRequestedPermission.requestCode)
        assertEquals("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun syncRemindersReplacesEverythingWithTheListSkippingNonMaps() {
        schedule("old", 20)
        fire("old pre15")
        val soon = System.currentTimeMillis() + 600_000
        call(0, "syncReminders", mapOf("reminders" to listOf("bad", mapOf("id" to "new", "title" to "T", "timeLabel" to "9:00", "triggerAt" to soon))))
        assertEquals(0, notifications.activeNotifications.size)
        assertEquals(listOf("new exact", "new pre5"), armed())
        assertEquals(listOf(ReminderEntry("new", "T", "9:00", soon)), ReminderStore.load(app).values.toList())
    }

    @Test
    fun exactAlarmRingsInTheForegroundUntilStopAlarm() {
        schedule("a", 20)
        fire("a exact")
        val start = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(ReminderAlarmService::class.java, start).create().startCommand(0, 1)
        assertEquals("alarm_a".hashCode(), shadowOf(service.get()).lastForegroundNotificationId)
        schedule("b", 20)
        assertNull(shadowOf(app).nextStoppedService)
        assertEquals("elderly_alarms", notifications.activeNotifications.single().notification.channelId)
        service.withIntent(Intent("com.example.elderly.STOP_ALARM")).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
        assertEquals(0, notifications.activeNotifications.size)
    }
}
