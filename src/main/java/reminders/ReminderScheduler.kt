/*
 * Turns a reminder into up to three wake-up alarms and keeps ReminderStore in step with what is
 * scheduled. scheduleReminder first cancels any earlier alarms for the id, then saves the entry
 * and sets each alert through scheduleAlarm. cancelReminder undoes the alarms, the matching
 * notifications, a ringing alarm and the stored entry. Both build their PendingIntents with
 * buildPendingIntent, so the same id and kind always lead to the same alarm slot.
 */
package reminders

import storage.ReminderStore
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.dargio.elderly.ReminderAlarmReceiver
import com.dargio.elderly.ReminderAlarmService
import notifications.NotificationChannelFactory

object ReminderScheduler {
    fun createNotificationChannels(context: Context) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26, so older versions return before the
        // factory is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        NotificationChannelFactory.prepareChannel()
        val alarmChannel = NotificationChannelFactory.alarmChannel()
        NotificationChannelFactory.setAlarmName(alarmChannel)
        NotificationChannelFactory.applyDefaults(alarmChannel)
        NotificationChannelFactory.prepareChannel()
        val standardChannel = NotificationChannelFactory.reminderChannel()
        NotificationChannelFactory.setReminderName(standardChannel)
        NotificationChannelFactory.applyDefaults(standardChannel)
        NotificationChannelFactory.applyBadges(standardChannel)
        notificationManager.createNotificationChannel(alarmChannel)
        notificationManager.createNotificationChannel(standardChannel)
    }

    fun scheduleReminder(
        context: Context,
        id: String,
        title: String,
        timeLabel: String,
        triggerAt: Long,
        save: Boolean
    ) {
        createNotificationChannels(context)
        // Cancelling first also drops the id from the store. A reminder rescheduled into the past
        // therefore ends up neither set nor stored.
        cancelReminder(context, id)
        if (triggerAt <= System.currentTimeMillis()) {
            return
        }
        if (save) {
            // The store is keyed by id, so saving replaces an earlier entry with the same id
            // instead of adding a second one.
            val currentReminders = ReminderStore.load(context).toMutableMap()
            currentReminders[id] = ReminderEntry(id, title, timeLabel, triggerAt)
            ReminderStore.save(context, currentReminders.values.toList())
        }
        // Alerts 15 and 5 minutes ahead, then at the reminder time itself.
        scheduleAlarm(context, id, title, timeLabel, triggerAt - 15 * 60 * 1000L, "pre15")
        // Alerts already past are skipped inside scheduleAlarm. For a reminder due in 10 minutes,
        // pre15 falls 5 minutes ago and is dropped, while pre5 and exact are set.
        scheduleAlarm(context, id, title, timeLabel, triggerAt - 5 * 60 * 1000L, "pre5")
        scheduleAlarm(context, id, title, timeLabel, triggerAt, "exact")
    }

    fun cancelReminder(context: Context, reminderId: String) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        for (kind in listOf("pre15", "pre5", "exact")) {
            // Title and time label can stay empty, because a PendingIntent is matched by request
            // code and by the intent's action and component, not by its extras.
            val pendingIntent = buildPendingIntent(context, reminderId, "", "", kind)
            alarmManager.cancel(pendingIntent)
            pendingIntent.cancel()
        }
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Only notifications posted under these hashed ids are removed.
        notificationManager.cancel("alarm_$reminderId".hashCode())
        notificationManager.cancel((reminderId + "pre15").hashCode())
        notificationManager.cancel((reminderId + "pre5").hashCode())
        // Only the alarm that rings for this reminder is stopped.
        if (ReminderAlarmService.ringingId == reminderId) context.stopService(
            Intent(context, ReminderAlarmService::class.java).putExtra("extra_id", reminderId)
        )
        val remainingReminders = ReminderStore.load(context).toMutableMap()
        remainingReminders.remove(reminderId)
        ReminderStore.save(context, remainingReminders.values.toList())
    }

    fun buildPendingIntent(
        context: Context,
        id: String,
        title: String,
        timeLabel: String,
        kind: String
    ): PendingIntent {
        // FLAG_UPDATE_CURRENT writes the new extras into an existing matching PendingIntent.
        // FLAG_IMMUTABLE is required when targeting API 31 or later.
        val intent = Intent(context, ReminderAlarmReceiver::class.java).apply {
            action = "com.example.elderly.REMINDER"
            putExtra("extra_id", id)
            putExtra("extra_title", title)
            putExtra("extra_time_label", timeLabel)
            putExtra("extra_kind", kind)
        }
        // The request code is derived from id and kind so each alert has its own PendingIntent.
        return PendingIntent.getBroadcast(
            context,
            (id + kind).hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    fun scheduleAlarm(
        context: Context,
        id: String,
        title: String,
        timeLabel: String,
        triggerAt: Long,
        kind: String
    ) {
        // Past times are skipped because AlarmManager would fire such an alarm at once.
        if (triggerAt <= System.currentTimeMillis()) {
            return
        }
        val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pendingIntent = buildPendingIntent(context, id, title, timeLabel, kind)
        try {
            // Without the exact-alarm permission on API 31+, an inexact alarm that may still fire
            // in idle mode is set instead. A SecurityException from the exact call leads to the
            // same fallback. RTC_WAKEUP reads triggerAt as wall-clock milliseconds and wakes the
            // device.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !manager.canScheduleExactAlarms()) {
                manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
                return
            }
            manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
        } catch (error: SecurityException) {
            manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
        }
    }
}
