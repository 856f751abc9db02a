/*
 * Answers Flutter method-channel calls, with the constructor's callKind choosing which method
 * names an instance serves. Kind 0 covers reminder setup, scheduling, cancelling, syncing and
 * speech. Kinds 1 and 2 each return one launch value taken from the activity's intent, and any
 * other kind serves only openDialer. Reminder calls decode their map arguments and hand them to
 * ReminderScheduler, which keeps alarms and ReminderStore in step, while speech and alarm stopping
 * go through the activity and ReminderAlarmService.
 */
package reminders

import storage.ReminderStore
import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.dargio.elderly.MainActivity
import com.dargio.elderly.ReminderAlarmService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class ReminderMethodHandler(
    val activity: MainActivity,
    val callKind: Int
) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (callKind) {
            0 -> {
                when (call.method) {
                    "initialize" -> {
                        ReminderScheduler.createNotificationChannels(activity)
                        ReminderStore.restore(activity)
                        result.success(null)
                    }
                    "scheduleReminder" -> {
                        val arguments = call.arguments as? Map<*, *>
                        // Missing or non-map arguments give an empty id and title and a triggerAt
                        // of 0. Because 0 lies in the past, scheduleReminder then only cancels
                        // reminder "" and returns without saving anything.
                        val id = arguments?.get("id")?.toString().orEmpty()
                        val title = arguments?.get("title")?.toString().orEmpty()
                        val timeLabel = arguments?.get("timeLabel")?.toString().orEmpty()
                        val triggerAt = (arguments?.get("triggerAt") as? Number)?.toLong() ?: 0L
                        ReminderScheduler.scheduleReminder(
                            activity,
                            id,
                            title,
                            timeLabel,
                            triggerAt,
                            save = true
                        )
                        result.success(null)
                    }
                    "cancelReminder" -> {
                        val arguments = call.arguments as? Map<*, *>
                        val id = arguments?.get("id")?.toString().orEmpty()
                        ReminderScheduler.cancelReminder(activity, id)
                        // The scheduler's cancel stops ReminderAlarmService only when its
                        // ringingId equals this id, but here speech is also stopped and STOP_ALARM
                        // is sent to the service whatever reminder is ringing.
                        activity.tts?.stop()
                        activity.startService(
                            Intent(activity, ReminderAlarmService::class.java)
                                .setAction("com.example.elderly.STOP_ALARM")
                        )
                        result.success(null)
                    }
                    "requestPermissions" -> {
                        // POST_NOTIFICATIONS is a runtime permission only from API 33, so it is
                        // requested there and only when not yet granted. The user's answer reaches
                        // the activity's permission callback, not this result.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            if (ContextCompat.checkSelfPermission(
                                    activity,
                                    Manifest.permission.POST_NOTIFICATIONS
                                ) != PackageManager.PERMISSION_GRANTED
                            ) {
                                ActivityCompat.requestPermissions(
                                    activity,
                                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                                    1201
                                )
                            }
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            val alarmManager =
                                activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                            // From API 31, exact alarms may be denied, and then the system
                            // settings screen for that permission is opened. Until it is granted,
                            // scheduleAlarm falls back to inexact alarms.
                            if (!alarmManager.canScheduleExactAlarms()) {
                                val exactAlarmIntent = Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM")
                                activity.startActivity(exactAlarmIntent)
                            }
                        }
                        // Success is sent at once, without waiting for either user decision.
                        result.success(null)
                    }
                    "syncReminders" -> {
                        val arguments = call.arguments as? Map<*, *>
                        val reminders = arguments?.get("reminders") as? List<*>
                        val notificationManager =
                            activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        notificationManager.cancelAll()
                        // Walks a copied list, since each cancelReminder call also removes its id
                        // from the store and saves the store again.
                        ReminderStore.load(activity).values.toList().forEach { entry ->
                            ReminderScheduler.cancelReminder(activity, entry.id)
                        }
                        // By this point every earlier entry has already been removed through
                        // cancelReminder. This additionally clears the scheduled_reminders key in
                        // the elderly_reminder_store preferences.
                        activity.getSharedPreferences(
                            "elderly_reminder_store",
                            Context.MODE_PRIVATE
                        ).edit()
                            .remove("scheduled_reminders")
                            .apply()
                        // A null list leaves nothing scheduled. Items that are not maps are
                        // skipped, and items with a missing or past triggerAt are neither
                        // scheduled nor saved.
                        reminders?.forEach { item ->
                            val entry = item as? Map<*, *> ?: return@forEach
                            ReminderScheduler.scheduleReminder(
                                activity,
                                entry["id"]?.toString().orEmpty(),
                                entry["title"]?.toString().orEmpty(),
                                entry["timeLabel"]?.toString().orEmpty(),
                                (entry["triggerAt"] as? Number)?.toLong() ?: 0L,
                                save = true
                            )
                        }
                        result.success(null)
                    }
                    "speakOnce" -> {
                        val arguments = call.arguments as? Map<*, *>
                        val text = arguments?.get("text")?.toString().orEmpty()
                        activity.speak(text)
                        result.success(null)
                    }
                    "stopSpeaking" -> {
                        // Stops in-app speech and, through STOP_ALARM, the alarm service, while
                        // leaving every scheduled alarm in place.
                        activity.tts?.stop()
                        activity.startService(
                            Intent(activity, ReminderAlarmService::class.java)
                                .setAction("com.example.elderly.STOP_ALARM")
                        )
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }
            2 -> {
                if (call.method == "getInitialScreen") {
                    result.success(MainActivity.initialScreen(activity.intent))
                } else {
                    result.notImplemented()
                }
            }
            1 -> {
                if (call.method == "getInitialLink") {
                    result.success(MainActivity.initialLink(activity.intent))
                } else {
                    result.notImplemented()
                }
            }
            else -> {
                // Any callKind other than 0, 1 or 2 lands here.
                if (call.method == "openDialer") {
                    val arguments = call.arguments as? Map<*, *>
                    val rawNumber = arguments?.get("number")?.toString().orEmpty()
                    // Only digits and '+' are kept, so "+1 (20) 30-40" becomes "+1203040". Input
                    // with neither leaves an empty string, and the call succeeds without opening
                    // anything.
                    val number = rawNumber.filter { it.isDigit() || it == '+' }
                    if (TextUtils.isEmpty(number)) {
                        result.success(null)
                    } else {
                        try {
                            // ACTION_DIAL opens the dialer with the number filled in and places no
                            // call itself.
                            val intent = Intent(
                                Intent.ACTION_DIAL,
                                Uri.parse("tel:$number")
                            )
                            activity.startActivity(intent)
                            result.success(null)
                        } catch (t: Exception) {
                            // A failure to start the activity, such as no app handling the intent,
                            // goes back to Dart as DIALER_ERROR with the exception message.
                            result.error("DIALER_ERROR", t.message, null)
                        }
                    }
                } else {
                    result.notImplemented()
                }
            }
        }
    }
}
