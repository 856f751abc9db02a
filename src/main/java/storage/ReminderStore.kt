package storage

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import reminders.ReminderEntry
import reminders.ReminderScheduler

/** The scheduled reminders, kept as a JSON array so that alarms can be armed again later. */
object ReminderStore {
    private const val PREFERENCES = "elderly_reminder_store"
    private const val KEY = "scheduled_reminders"

    fun load(context: Context): Map<String, ReminderEntry> {
        val stored = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getString(KEY, null) ?: return emptyMap()
        val array = JSONArray(stored)
        return (0 until array.length()).map { array.getJSONObject(it) }.associate {
            it.getString("id") to ReminderEntry(
                it.getString("id"),
                it.getString("title"),
                it.getString("timeLabel"),
                it.getLong("triggerAt")
            )
        }
    }

    fun save(context: Context, reminders: List<ReminderEntry>) {
        val array = JSONArray()
        reminders.forEach {
            array.put(
                JSONObject().put("id", it.id).put("title", it.title)
                    .put("timeLabel", it.timeLabel).put("triggerAt", it.triggerAt)
            )
        }
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString(KEY, array.toString())
            .apply()
    }

    /** Arms every stored reminder again; scheduleReminder drops the ones whose time has passed. */
    fun restore(context: Context) {
        load(context).values.forEach {
            ReminderScheduler.scheduleReminder(context, it.id, it.title, it.timeLabel, it.triggerAt, save = true)
        }
    }
}
