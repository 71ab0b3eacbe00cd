/*
 * Holds a screen-capture grant passed in by the start intent and keeps one virtual display that
 * mirrors the screen. That display's output surface is switched between a short-lived ImageReader
 * for single frames and a MediaRecorder surface for recordings. onStartCommand with ACTION_START
 * and the consent result must succeed before captureFrame or screenRecordStart can do anything,
 * and other code reaches the running service through the companion get(). displayLock guards the
 * virtual display, its recorded size and the recorder state, while a private HandlerThread
 * delivers image and projection callbacks. Recording calls report results as JSON strings, whereas
 * captureFrame throws IllegalStateException when misused.
 */
package io.garrelio.sgappsbridge

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import android.view.Surface

import androidx.core.app.NotificationCompat

import java.io.File
import java.nio.ByteBuffer

import org.json.JSONObject

/**
 * Foreground service that holds a MediaProjection token and exposes:
 *  - captureFrame(display) -> Bitmap? (latest frame)
 *  - screenRecordStart(path, optionsJson) -> String
 *  - screenRecordStop() -> String
 *  - isReady(), isRecording()
 *
 * One MediaProjection per service instance; virtual display is created lazily and
 * reused across captures and recordings.
 */
class ScreenCaptureService : Service() {

    /**
     * Null until onStartCommand obtains the projection; isReady, captureFrame and
     * screenRecordStart all gate on it.
     */
    private var projection: MediaProjection? = null

    /**
     * Guards virtualDisplay, its size fields and recorder setup and teardown, so a capture and a
     * recording never rebind the display at the same time.
     */
    private val displayLock = Any()
    private var virtualDisplay: VirtualDisplay? = null
    /**
     * Last size passed to the virtual display; bindSurface compares against these to skip a resize
     * when nothing changed, and releaseCaptureResources zeroes them.
     */
    private var vdWidth = 0
    private var vdHeight = 0
    private var vdDensity = 0

    /**
     * Background looper for image-available and projection-stop callbacks, so a frame can be
     * delivered while the caller blocks waiting in captureFrame.
     */
    private var captureThread: HandlerThread? = null
    private var captureHandler: Handler? = null

    /**
     * Volatile because isRecording and screenRecordState read it without taking displayLock.
     */
    @Volatile private var recording = false
    private var recorder: MediaRecorder? = null
    private var recordOutputPath: String? = null
    private var recordStartMs = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Published before any projection exists, so holders of get() must still check isReady.
        instance = this
        captureThread = HandlerThread("screen-capture").also { it.start() }
        captureHandler = Handler(captureThread!!.looper)
        ensureChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or another action is ignored, and START_NOT_STICKY keeps the system from
        // recreating the service without a consent result.
        if (intent == null || intent.action != ACTION_START) return START_NOT_STICKY
        val resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, 0)
        val data: Intent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            intent.getParcelableExtra(EXTRA_RESULT_DATA, Intent::class.java)
        else
            @Suppress("DEPRECATION") intent.getParcelableExtra(EXTRA_RESULT_DATA)
        if (data == null) {
            Log.e(TAG, "missing result data; cannot start projection")
            stopSelf()
            return START_NOT_STICKY
        }
        // Goes foreground before getMediaProjection because the platform expects a
        // media-projection foreground service to be running when the projection is obtained.
        startInForeground()
        try {
            val mgr = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            // A fresh grant replaces the one held, with the display and recording made from it.
            // It is let go before the new projection is taken, so its onStop, whenever the
            // system delivers it, finds it no longer current.
            projection?.let { projection = null; releaseCaptureResources(); try { it.stop() } catch (_: Exception) {} }
            val p = mgr.getMediaProjection(resultCode, data)
            projection = p
            // When the projection ends outside this class, the display and any recording are torn
            // down, get() stops returning this service, and the service stops itself.
            p?.registerCallback(object : MediaProjection.Callback() {
                override fun onStop() {
                    // A projection that was replaced or released no longer owns the display.
                    if (projection !== p) return
                    Log.i(TAG, "MediaProjection stopped externally")
                    releaseCaptureResources()
                    instance = null
                    stopSelf()
                }
            }, captureHandler)
            Log.i(TAG, "MediaProjection ready")
        } catch (e: Exception) {
            Log.e(TAG, "failed to start MediaProjection", e)
            stopSelf()
        }
        return START_NOT_STICKY
    }

    /**
     * Releases the recorder and display before stopping the projection, and only then quits the
     * callback thread.
     */
    override fun onDestroy() {
        releaseCaptureResources()
        try { projection?.stop() } catch (_: Exception) {}
        projection = null
        captureThread?.quitSafely()
        captureThread = null
        captureHandler = null
        instance = null
        super.onDestroy()
    }

    fun isReady(): Boolean = projection != null
    fun isRecording(): Boolean = recording

    /**
     * Stops the recorder only when a recording is active; the zeroed sizes and null display mean
     * the next bindSurface creates a fresh display.
     */
    private fun releaseCaptureResources() {
        synchronized(displayLock) {
            if (recording) {
                try { recorder?.stop() } catch (_: Exception) {}
                try { recorder?.release() } catch (_: Exception) {}
                recorder = null
                recording = false
            }
            try { virtualDisplay?.release() } catch (_: Exception) {}
            virtualDisplay = null
            vdWidth = 0; vdHeight = 0; vdDensity = 0
        }
    }

    /**
     * Caller must hold displayLock. The first call creates an auto-mirroring display on the given
     * surface; later calls resize only on a size change and then retarget. For example, a
     * 1080x2400 capture followed by a recording capped at 720 wide resizes the display to
     * 720x1600.
     */
    private fun bindSurface(surface: Surface, w: Int, h: Int, density: Int) {
        val p = projection ?: throw IllegalStateException("projection_not_active")
        val vd = virtualDisplay
        if (vd == null) {
            virtualDisplay = p.createVirtualDisplay(
                "garrelio-screencap", w, h, density,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                surface, null, captureHandler,
            )
            vdWidth = w; vdHeight = h; vdDensity = density
        } else {
            if (w != vdWidth || h != vdHeight || density != vdDensity) {
                // A failed resize is swallowed, and the stored sizes still take the new values.
                try { vd.resize(w, h, density) } catch (_: Exception) {}
                vdWidth = w; vdHeight = h; vdDensity = density
            }
            vd.surface = surface
        }
    }

    /** Capture a single frame; returns the frame bitmap or null on miss/timeout. */
    fun captureFrame(display: Display, timeoutMs: Long = 2000): Bitmap? {
        if (projection == null) throw IllegalStateException("projection_not_active")
        // While recording, the display's surface belongs to the recorder, so a frame capture is
        // refused.
        if (recording) throw IllegalStateException("busy_recording")
        val metrics = DisplayMetrics().also { display.getRealMetrics(it) }
        val w = metrics.widthPixels
        val h = metrics.heightPixels
        val density = metrics.densityDpi
        if (w <= 0 || h <= 0) throw IllegalStateException("invalid_display_metrics")

        // With two buffers, acquireLatestImage can drop a stale frame and return the newest one.
        val reader = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2)
        val out = arrayOfNulls<Bitmap>(1)
        val lock = Object()
        var done = false

        reader.setOnImageAvailableListener({ r ->
            try {
                val image = r.acquireLatestImage() ?: return@setOnImageAvailableListener
                val plane = image.planes[0]
                val buf: ByteBuffer = plane.buffer
                val pixelStride = plane.pixelStride
                val rowStride = plane.rowStride
                // Rows may be padded. For example, with w=1080, pixelStride 4 and rowStride 4352,
                // rowPadding is 32 bytes, so the bitmap is made 1088 wide and then cropped back to
                // 1080.
                val rowPadding = rowStride - pixelStride * w
                var bm = Bitmap.createBitmap(w + rowPadding / pixelStride, h, Bitmap.Config.ARGB_8888)
                bm.copyPixelsFromBuffer(buf)
                image.close()
                if (rowPadding != 0) {
                    val cropped = Bitmap.createBitmap(bm, 0, 0, w, h)
                    bm.recycle()
                    bm = cropped
                }
                // Only the first frame is kept; frames arriving after done are recycled at once.
                synchronized(lock) {
                    if (!done) {
                        out[0] = bm
                        done = true
                        lock.notifyAll()
                    } else {
                        bm.recycle()
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "frame extraction failed", e)
                // On failure, done is still signalled with out[0] left null, so the waiting caller
                // returns null without sitting out the timeout.
                synchronized(lock) { done = true; lock.notifyAll() }
            }
        }, captureHandler)

        try {
            synchronized(displayLock) {
                // Checked again under the lock: a recording may have started since the check above.
                if (recording) throw IllegalStateException("busy_recording")
                bindSurface(reader.surface, w, h, density)
            }
            // The loop re-checks done after every wakeup and gives up once timeoutMs has passed
            // since this start time, returning null when no frame arrived.
            val waitStart = System.currentTimeMillis()
            synchronized(lock) {
                while (!done && System.currentTimeMillis() - waitStart < timeoutMs) {
                    lock.wait(timeoutMs)
                }
            }
            return out[0]
        } finally {
            synchronized(displayLock) {
                try {
                    // Detach the ImageReader surface; keep the virtualDisplay for reuse.
                    if (virtualDisplay?.surface === reader.surface) {
                        virtualDisplay?.surface = null
                    }
                } catch (_: Exception) {}
            }
            // The listener is removed before close so that a late callback cannot touch a closed
            // reader.
            try { reader.setOnImageAvailableListener(null, null) } catch (_: Exception) {}
            try { reader.close() } catch (_: Exception) {}
        }
    }

    /** Begin MediaRecorder. Options JSON keys: audio (bool), fps (int), maxWidth (int), bitRate (int). */
    fun screenRecordStart(path: String, optionsJson: String): String {
        // Failures here are reported as JSON status or error strings rather than thrown.
        if (projection == null) return """{"status":"permission_required"}"""
        synchronized(displayLock) {
            if (recording) return """{"status":"busy"}"""
            // Blank or malformed option text falls back to an empty object, which makes every
            // option take its default.
            val opts = try { JSONObject(if (optionsJson.isBlank()) "{}" else optionsJson) } catch (_: Exception) { JSONObject() }
            val withAudio = opts.optBoolean("audio", false)
            val fps = opts.optInt("fps", 30).coerceIn(1, 60)
            val maxWidth = opts.optInt("maxWidth", 0)

            val display = defaultDisplay() ?: return """{"error":"no_default_display"}"""
            val metrics = DisplayMetrics().also { display.getRealMetrics(it) }
            val w = metrics.widthPixels
            val h = metrics.heightPixels
            val density = metrics.densityDpi
            if (w <= 0 || h <= 0) return """{"error":"invalid_display_metrics"}"""

            // Scale down if maxWidth set and width is larger.
            var outW = w
            var outH = h
            // Scaling applies only when 1 <= maxWidth < w. For example, 1080x2400 with maxWidth
            // 720 gives a ratio of about 0.667 and an output of 720x1600.
            if (maxWidth in 1 until w) {
                val ratio = maxWidth.toDouble() / w
                outW = maxWidth
                outH = (h * ratio).toInt()
            }
            // Round dimensions down to even values
            outW = outW and 1.inv()
            outH = outH and 1.inv()
            // The default rate is pixels × fps / 10, computed in Long and clamped to 1–25 Mbps;
            // 720x1600 at 30 fps gives 3,456,000. An explicit bitRate option is used unclamped.
            val bitRate = opts.optInt("bitRate", (outW.toLong() * outH.toLong() * fps / 10).toInt().coerceIn(1_000_000, 25_000_000))

            val rec = try {
                // MediaRecorder requires this order: sources, then output format, then size, rate
                // and encoders, then the output file, and prepare last.
                val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(this) else MediaRecorder()
                if (withAudio) r.setAudioSource(MediaRecorder.AudioSource.MIC)
                r.setVideoSource(MediaRecorder.VideoSource.SURFACE)
                r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                r.setVideoSize(outW, outH)
                r.setVideoFrameRate(fps)
                r.setVideoEncodingBitRate(bitRate)
                r.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
                if (withAudio) r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                r.setOutputFile(path)
                r.prepare()
                r
            } catch (e: Exception) {
                Log.e(TAG, "recorder setup failed", e)
                return """{"error":"recorder_setup_failed: ${e.message}"}"""
            }
            try {
                // The recorder's input surface exists only after prepare; it is bound to the
                // display before start so frames are already flowing when encoding begins.
                val surface = rec.surface
                bindSurface(surface, outW, outH, density)
                rec.start()
                recorder = rec
                recordStartMs = System.currentTimeMillis()
                recordOutputPath = path
                // Published last, so screenRecordState never sees a recording without its start.
                recording = true
                return JSONObject().apply {
                    put("status", "recording")
                    put("file", path)
                }.toString()
            } catch (e: Exception) {
                Log.e(TAG, "recorder start failed", e)
                // On failure, only the recorder is released and its surface detached; the virtual
                // display is kept for reuse.
                try { rec.release() } catch (_: Exception) {}
                try { virtualDisplay?.surface = null } catch (_: Exception) {}
                return """{"error":"recorder_start_failed: ${e.message}"}"""
            }
        }
    }

    fun screenRecordStop(): String {
        synchronized(displayLock) {
            // With no recorder there is nothing to stop, so the call simply reports idle.
            val r = recorder ?: return """{"status":"idle"}"""
            val outPath = recordOutputPath
            val duration = System.currentTimeMillis() - recordStartMs
            return try {
                // release runs even if stop throws, as MediaRecorder.stop does when no valid data
                // was recorded; the catch branch then clears the state and returns an error.
                try { r.stop() } finally { r.release() }
                recorder = null
                recording = false
                try { virtualDisplay?.surface = null } catch (_: Exception) {}
                // Size is 0 when the path is unset or the file does not exist.
                val fileSize = outPath?.let { File(it) }?.let { if (it.exists()) it.length() else 0L } ?: 0L
                JSONObject().apply {
                    put("status", "done")
                    put("file", outPath ?: "")
                    put("sizeBytes", fileSize)
                    put("durationMs", duration)
                    put("mimeType", "video/mp4")
                }.toString()
            } catch (e: Exception) {
                recorder = null
                recording = false
                try { virtualDisplay?.surface = null } catch (_: Exception) {}
                """{"error":"${e.message}"}"""
            }
        }
    }

    /**
     * Elapsed time is measured from recordStartMs, which screenRecordStart sets only after the
     * recorder has started.
     */
    fun screenRecordState(): String {
        return if (recording) {
            JSONObject().apply {
                put("status", "recording")
                put("file", recordOutputPath ?: "")
                put("elapsedMs", System.currentTimeMillis() - recordStartMs)
            }.toString()
        } else {
            """{"status":"idle"}"""
        }
    }

    private fun defaultDisplay(): Display? {
        val dm = getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        return dm.getDisplay(Display.DEFAULT_DISPLAY)
    }

    private fun startInForeground() {
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Screen capture active")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        // From Android Q the media-projection foreground service type is passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION,
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun ensureChannel() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Creates the channel only on the first run; later calls find it and do nothing.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            val ch = NotificationChannel(CHANNEL_ID, "Screen capture", NotificationManager.IMPORTANCE_LOW)
            ch.description = "Screen capture session for remote control"
            ch.setShowBadge(false)
            nm.createNotificationChannel(ch)
        }
    }

    companion object {
        const val ACTION_START = "io.garrelio.sgappsbridge.ACTION_START_CAPTURE"
        const val EXTRA_RESULT_CODE = "extra_result_code"
        const val EXTRA_RESULT_DATA = "extra_result_data"
        private const val TAG = "ScreenCaptureService"
        private const val CHANNEL_ID = "screen_capture_channel"
        private const val NOTIFICATION_ID = 12639786
        /**
         * Volatile so that get() called from any thread sees the value set in onCreate and cleared
         * in onStop or onDestroy.
         */
        @Volatile private var instance: ScreenCaptureService? = null
        fun get(): ScreenCaptureService? = instance
    }
}
