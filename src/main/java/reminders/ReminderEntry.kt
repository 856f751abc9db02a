package reminders

data class ReminderEntry(val id: String, val title: String, val timeLabel: String, val triggerAt: Long)
