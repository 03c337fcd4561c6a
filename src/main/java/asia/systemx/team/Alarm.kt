package asia.systemx.team

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper

/** Короткие сигналы стандартными звуками телефона — без ассетов. */
object Alarm {

    /** Мелодия будильника, через три секунды останавливается. */
    fun ring(ctx: Context) = runCatching {
        // runCatching makes any failure here a returned result instead of a thrown exception.
        val r = RingtoneManager.getRingtone(
            ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        )
        r.audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM).build()
        r.play()
        val stopAt = Handler(Looper.getMainLooper())
        // The ringtone stops after 3000 ms on the main looper. The stop is wrapped in case it
        // fails at that point.
        stopAt.postDelayed({ runCatching { r.stop() } }, 3000)
    }

    fun ding(ctx: Context) = runCatching {
        // This plays a 400 ms beep on the notification stream at volume 90 of 100, then frees the
        // generator.
        val t = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90)
        t.startTone(ToneGenerator.TONE_PROP_BEEP2, 400)
        Handler(Looper.getMainLooper()).postDelayed({ t.release() }, 500)
    }
}
