package com.dargio.elderly

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.net.Uri
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import storage.ReminderStore

/** The reply that the Dart side gets, as text. */
class Reply : MethodChannel.Result {
    var text: String? = null
    override fun success(result: Any?) { text = "success $result" }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { text = "error $errorCode $errorMessage" }
    override fun notImplemented() { text = "notImplemented" }
}

/**
 * The start: Android launches MainActivity, then each line `CHANNEL METHOD {json}` of the calls file
 * (-Dcalls) is sent as the Dart side would send it, and `fire` fires the earliest alarm. In the
 * JSON, `now+N` stands for N minutes from now.
 */
@RunWith(RobolectricTestRunner::class)
class AppRun {
    private val app = RuntimeEnvironment.getApplication()
    private val running = HashMap<String, ServiceController<out Service>>()

    @Test
    fun run() {
        val launch = Intent(Intent.ACTION_MAIN).setData(System.getProperty("link")?.let(Uri::parse))
            .putExtra(MainActivity.EXTRA_SCREEN, System.getProperty("screen"))
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val alarmManager = app.getSystemService(AlarmManager::class.java)!!
        val alarms = shadowOf(alarmManager)
        for (line in File(System.getProperty("calls") ?: "example.calls").readLines().filter { it.isNotBlank() }) {
            println("> $line")
            val parts = line.trim().split(Regex("\\s+"), limit = 3)
            if (parts[0] == "fire") {
                alarms.scheduledAlarms.minByOrNull { it.triggerAtMs }?.operation?.let {
                    alarmManager.cancel(it)
                    it.send()
                    shadowOf(app.mainLooper).idle()
                }
                printNotifications()
            } else {
                val json = parts.getOrNull(2)?.replace(Regex("now\\+(\\d+)")) {
                    (System.currentTimeMillis() + it.groupValues[1].toLong() * 60_000).toString()
                }
                val reply = Reply()
                activity.flutterEngine!!.dartExecutor.binaryMessenger
                    .send(parts[0], MethodCall(parts[1], json?.let { plain(JSONObject(it)) }), reply)
                println("  ${reply.text}")
            }
            runServices()
        }
        println("scheduled alarms:")
        alarms.scheduledAlarms.sortedBy { it.triggerAtMs }.forEach {
            val intent = shadowOf(it.operation).savedIntent
            val minutes = (it.triggerAtMs - System.currentTimeMillis() + 59_999) / 60_000
            println("  ${intent.getStringExtra("extra_id")} ${intent.getStringExtra("extra_kind")} in $minutes min")
        }
        printNotifications()
        println("stored reminders: ${ReminderStore.load(app).values}")
        println("started activities:")
        generateSequence { shadowOf(app).nextStartedActivity }.toList().asReversed()
            .forEach { println("  ${it.action} ${it.dataString ?: ""}") }
        println("running services: ${running.keys}")
        println("requested permissions: ${shadowOf(activity).lastRequestedPermission?.let { it.requestedPermissions.toList() to it.requestCode }}")
        println("spoken text: ${shadowOf(activity.tts).lastSpokenText}")
    }

    private fun printNotifications() = println("notifications: " +
        app.getSystemService(NotificationManager::class.java)!!.activeNotifications
            .map { "${it.id} on ${it.notification.channelId}: ${it.notification.extras.getString("android.title")}" })

    /** Stops, then starts, the services that the last line asked for, as Android would: one instance a class. */
    private fun runServices() {
        generateSequence { shadowOf(app).nextStoppedService }.forEach {
            running.remove(it.component!!.className)?.destroy()?.let { println("  service stopped") }
        }
        generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            val service = running.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>).create() }
            service.withIntent(intent).startCommand(0, 0)
            println("  service started: $name ${intent.action ?: ""}")
            if (shadowOf(service.get()).isStoppedBySelf) {
                running.remove(name)?.destroy()
                println("  service stopped itself")
            }
        }
    }

    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
