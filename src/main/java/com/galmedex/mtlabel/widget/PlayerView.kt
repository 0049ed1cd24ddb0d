/*
 * Builds its whole interface in code: the VideoView fills the frame, with the top bar and
 * controller laid over it at top and bottom. The caller sets a URL, waits for onPlayerPrepared and
 * calls startPlay. startPlay also starts a self-reposting task that refreshes the bar and the time
 * every second. That task runs on the view's own message queue until playback completes or the
 * view leaves the window. The seek bar both shows the position and seeks when dragged.
 */
package com.galmedex.mtlabel.widget

import android.content.Context
import android.graphics.Color
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import com.galmedex.mtlabel.R
import java.util.Locale

/**
 * Video player over the framework's VideoView: a top bar (back, title) and a controller (play/pause,
 * progress bar, times); the listener hears prepared, completion, back and the progress each second.
 */
class PlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs), MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
    SeekBar.OnSeekBarChangeListener {

    interface PlayerListener {
        fun onPlayerPrepared(view: PlayerView) {}

        fun onPlayerCompletion(view: PlayerView) {}

        fun onBackClick(view: PlayerView) {}

        fun onPlayProgress(view: PlayerView) {}
    }

    private val videoView = VideoView(context)
    private val topBar = LinearLayout(context)
    private val backView = ImageView(context)
    private val titleView = TextView(context)
    private val controller = LinearLayout(context)
    private val playView = ImageView(context)
    private val seekBar = SeekBar(context)
    private val timeView = TextView(context)
    private var listener: PlayerListener? = null

    /**
     * Keeps running while paused, so seeks still show, but reports progress only while playing;
     * only onCompletion and onDetachedFromWindow stop it.
     */
    private val progressTask = object : Runnable {
        override fun run() {
            showProgress()
            if (videoView.isPlaying) listener?.onPlayProgress(this@PlayerView)
            postDelayed(this, 1000)
        }
    }

    init {
        // 12 dp in pixels: at density 2.0 the padding is 24 px.
        val pad = (12 * resources.displayMetrics.density).toInt()
        addView(videoView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))

        backView.setImageResource(R.drawable.ic_back)
        backView.setColorFilter(Color.WHITE)
        backView.setPadding(pad, pad, pad, pad)
        backView.setOnClickListener { listener?.onBackClick(this) }
        titleView.setTextColor(Color.WHITE)
        topBar.gravity = Gravity.CENTER_VERTICAL
        topBar.setBackgroundColor(0x66000000)
        topBar.addView(backView)
        topBar.addView(titleView)
        addView(topBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP))

        playView.setImageResource(android.R.drawable.ic_media_play)
        playView.setPadding(pad, pad, pad, pad)
        // Asks the VideoView for its state rather than keeping a flag of its own.
        playView.setOnClickListener { if (videoView.isPlaying) pausePlay() else startPlay() }
        seekBar.setOnSeekBarChangeListener(this)
        timeView.setTextColor(Color.WHITE)
        timeView.setPadding(pad, 0, pad, 0)
        controller.gravity = Gravity.CENTER_VERTICAL
        controller.setBackgroundColor(0x66000000)
        controller.addView(playView)
        // Width 0 with weight 1 lets the bar take the room left between the button and the time.
        controller.addView(seekBar, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        controller.addView(timeView)
        addView(controller, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))

        videoView.setOnPreparedListener(this)
        videoView.setOnCompletionListener(this)
    }

    fun setTitle(title: CharSequence?) {
        titleView.text = title
    }

    fun setUrl(url: String?) {
        // Preparation runs asynchronously and playback does not start here; onPrepared reports
        // when startPlay can be called.
        videoView.setVideoPath(url)
    }

    fun showController(show: Boolean) {
        val visibility = if (show) View.VISIBLE else View.GONE
        topBar.visibility = visibility
        controller.visibility = visibility
    }

    fun setPlayerListener(listener: PlayerListener?) {
        this.listener = listener
    }

    fun startPlay() {
        videoView.start()
        playView.setImageResource(android.R.drawable.ic_media_pause)
        // Removing first keeps one progress loop however often startPlay runs.
        removeCallbacks(progressTask)
        post(progressTask)
    }

    private fun pausePlay() {
        videoView.pause()
        playView.setImageResource(android.R.drawable.ic_media_play)
    }

    fun seekTo(position: Int) {
        videoView.seekTo(position)
        showProgress()
    }

    /** The play position in milliseconds. */
    fun getProgress(): Int = videoView.currentPosition

    private fun showProgress() {
        // VideoView reports -1 before it is prepared; clamped to 0, that gives an empty bar and
        // "00:00".
        val duration = videoView.duration.coerceAtLeast(0)
        seekBar.max = duration
        seekBar.progress = videoView.currentPosition
        timeView.text = String.format(Locale.ROOT, "%s / %s", time(videoView.currentPosition), time(duration))
    }

    /**
     * Minutes are not wrapped into hours: 3,725,000 ms gives 62 minutes and 3725 % 60 = 5 seconds,
     * so "62:05".
     */
    private fun time(millis: Int): String = String.format(Locale.ROOT, "%02d:%02d", millis / 60000, millis / 1000 % 60)

    override fun onPrepared(mp: MediaPlayer) {
        showProgress()
        listener?.onPlayerPrepared(this)
    }

    override fun onCompletion(mp: MediaPlayer) {
        removeCallbacks(progressTask)
        playView.setImageResource(android.R.drawable.ic_media_play)
        listener?.onPlayerCompletion(this)
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Only user drags seek; otherwise the progress set by showProgress would seek back to
        // where it already is on every tick.
        if (fromUser) videoView.seekTo(progress)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {}

    override fun onDetachedFromWindow() {
        // Stops the loop, which otherwise keeps reposting itself and holds this view after it has
        // left the window.
        removeCallbacks(progressTask)
        super.onDetachedFromWindow()
    }
}
