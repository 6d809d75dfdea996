/*
 * Runs a recurring background check for new inbox messages and posts each one through
 * AndroidHost.showMessage. `sync` must be called to register or remove the job. When the job
 * fires, `onStartJob` moves `check` onto a worker thread. `check` asks mobile.Mobile for a JSON
 * batch and posts the text-only messages at once. It then fetches and downsamples each image
 * through `decode` before posting the remaining messages.
 */
package info.uiapp

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

// проверка входящих раз в час при доступной сети. на ТВ — молчит.
class InboxJob : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        // onStartJob runs on the main thread, so the network and decoding work is done on a
        // separate thread.
        thread(name = "inbox-check") {
            try {
                check(applicationContext)
            } catch (e: Throwable) {
                Log.w(TAG, "\u043f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u0432\u0445\u043e\u0434\u044f\u0449\u0438\u0445 \u043d\u0435 \u0443\u0434\u0430\u043b\u0430\u0441\u044c", e)
            }
            // This is reached on success and on failure alike. Passing false only ends this run;
            // the periodic schedule still triggers the next one.
            jobFinished(params, false)
        }
        // Returning true tells the scheduler that the work continues until jobFinished is called.
        return true
    }

    /**
     * False means a stopped run is not retried. The worker thread is not interrupted here.
     */
    override fun onStopJob(params: JobParameters) = false

    companion object {
        private const val TAG = "UI"
        const val JOB_ID = 4101
        /**
         * 60 × 60 × 1000 = 3,600,000 ms, which is one hour.
         */
        private const val PERIOD = 60 * 60 * 1000L

        // ставит или снимает периодическую проверку; на ТВ и при выключении — снимает
        fun sync(context: Context, enabled: Boolean) {
            val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
            if (!enabled || App.isTv(context)) {
                scheduler.cancel(JOB_ID)
                return
            }
            // Scheduling the same ID replaces the pending job and restarts its timing, so an
            // identical job is left as it is.
            if (scheduler.getPendingJob(JOB_ID)?.let {
                    it.isPeriodic && it.isPersisted && it.intervalMillis == PERIOD
                } == true) return
            val job = JobInfo.Builder(JOB_ID, ComponentName(context, InboxJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(PERIOD)
                .setPersisted(true)   // после перезагрузки не пропадёт
                .build()
            try {
                scheduler.schedule(job)
            } catch (e: Exception) {
                Log.w(TAG, "фоновая проверка входящих не поставлена", e)
            }
        }

        private fun check(context: Context) {
            // When notifications cannot be shown, the inbox request is skipped entirely.
            if (App.isTv(context) || !AndroidHost.canNotify()) return
            // The engine returns a JSON array string of message objects with id, title, text and
            // an optional image reference.
            val batch = JSONArray(mobile.Mobile.checkInbox(AndroidHost, App.info(context)))
            val withImage = mutableListOf<JSONObject>()
            for (k in 0 until batch.length()) {
                val item = batch.getJSONObject(k)
                // optString yields "" when the key is missing, so both a missing and an empty
                // image count as having no picture.
                if (item.optString("image").isEmpty()) {
                    show(item, null)
                } else {
                    withImage.add(item)
                }
            }
            // Text-only messages have already been posted, so slow image downloads delay only the
            // messages that carry images.
            for (item in withImage) {
                // картинка не нашлась — письмо всё равно доходит, просто без неё
                val picture = runCatching {
                    decode(mobile.Mobile.inboxImage(item.optString("image")))
                }.getOrNull()
                show(item, picture)
            }
        }

        /**
         * Missing fields become 0 for id and "" for title and text.
         */
        private fun show(item: JSONObject, picture: Bitmap?) =
            AndroidHost.showMessage(
                item.optLong("id"), item.optString("title"), item.optString("text"), picture
            )

        // картинку сервера уменьшаем, пока обе стороны не станут не больше 1440
        private fun decode(bytes: ByteArray?): Bitmap? {
            if (bytes.isNullOrEmpty()) return null
            // The first pass only reads the dimensions, without allocating pixels.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            // Undecodable data leaves the bounds non-positive, so null is returned.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
            var sample = 1
            // For 4000×3000, sample 2 still leaves 2000 > 1440, so it doubles to 4, giving about
            // 1000×750.
            while (bounds.outWidth / sample > 1440 || bounds.outHeight / sample > 1440) sample *= 2
            // This second, full decode may itself return null if the data is bad.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
                BitmapFactory.Options().apply { inSampleSize = sample })
        }
    }
}
