package com.dargio.elderly

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.tts.TextToSpeech
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import reminders.ReminderMethodHandler

class MainActivity : FlutterActivity() {
    var tts: TextToSpeech? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tts = TextToSpeech(this) {}
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // The index of each channel is the callKind that ReminderMethodHandler answers it with.
        CHANNELS.forEachIndexed { callKind, name ->
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, name)
                .setMethodCallHandler(ReminderMethodHandler(this, callKind))
        }
    }

    fun speak(text: String) {
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "speakOnce")
    }

    override fun onDestroy() {
        tts?.shutdown()
        tts = null
        super.onDestroy()
    }

    companion object {
        val CHANNELS = listOf(
            "com.example.elderly/reminders",
            "com.example.elderly/initial_link",
            "com.example.elderly/initial_screen",
            "com.example.elderly/dialer"
        )
        const val EXTRA_SCREEN = "screen"

        fun initialLink(intent: Intent?): String? = intent?.dataString

        fun initialScreen(intent: Intent?): String? = intent?.getStringExtra(EXTRA_SCREEN)

        /** Opens the app on [screen] when a notification is tapped. */
        fun screenIntent(context: Context, screen: String, requestCode: Int): PendingIntent =
            PendingIntent.getActivity(
                context,
                requestCode,
                Intent(context, MainActivity::class.java).putExtra(EXTRA_SCREEN, screen),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
    }
}
