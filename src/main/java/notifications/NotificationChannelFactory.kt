package notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri

/** Builds the two notification channels; the alarm channel is the loud one. */
object NotificationChannelFactory {
    const val ALARM_CHANNEL_ID = "elderly_alarms"
    const val REMINDER_CHANNEL_ID = "elderly_reminders"

    private var sound: Uri? = null
    private var audioAttributes: AudioAttributes? = null

    /** Prepares the sound and audio attributes that the next applyDefaults gives its channel. */
    fun prepareChannel() {
        sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
    }

    fun alarmChannel() =
        NotificationChannel(ALARM_CHANNEL_ID, ALARM_CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH)

    fun reminderChannel() =
        NotificationChannel(REMINDER_CHANNEL_ID, REMINDER_CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT)

    fun setAlarmName(channel: NotificationChannel) {
        channel.name = "Alarms"
        channel.description = "Rings at the time of a reminder"
    }

    fun setReminderName(channel: NotificationChannel) {
        channel.name = "Reminders"
        channel.description = "Alerts 15 and 5 minutes before a reminder"
    }

    fun applyDefaults(channel: NotificationChannel) {
        channel.setSound(sound, audioAttributes)
        channel.enableVibration(true)
        channel.setShowBadge(false)
    }

    fun applyBadges(channel: NotificationChannel) {
        channel.setShowBadge(true)
    }
}
