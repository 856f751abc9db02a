package com.dargio.elderly

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import notifications.NotificationChannelFactory

/** Gets the alarms that ReminderScheduler sets: pre-alerts become notifications, the exact one rings. */
class ReminderAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "com.example.elderly.REMINDER") {
            return
        }
        val id = intent.getStringExtra("extra_id").orEmpty()
        val kind = intent.getStringExtra("extra_kind").orEmpty()
        if (kind == "exact") {
            ContextCompat.startForegroundService(
                context,
                Intent(context, ReminderAlarmService::class.java).putExtras(intent)
            )
            return
        }
        val notificationId = (id + kind).hashCode()
        val notification = NotificationCompat.Builder(context, NotificationChannelFactory.REMINDER_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(intent.getStringExtra("extra_title"))
            .setContentText(intent.getStringExtra("extra_time_label"))
            .setContentIntent(MainActivity.screenIntent(context, "reminders", notificationId))
            .setAutoCancel(true)
            .build()
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(notificationId, notification)
    }
}
