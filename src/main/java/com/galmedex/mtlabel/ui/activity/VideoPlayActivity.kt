/*
 * Plays one video full-screen with settings taken from a PlayParameters object, which travels in
 * the launch intent and in the saved instance state under parametersKey. launch builds the intent,
 * and initData configures the PlayerView from it. The player callbacks then take over: progress
 * keeps the stored position current, preparation seeks to it, and completion replays or finishes.
 */
package com.galmedex.mtlabel.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import com.galmedex.mtlabel.app.AppActivity
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.widget.PlayerView
import java.io.File

open class VideoPlayActivity : AppActivity(), PlayerView.PlayerListener {

    /**
     * Null until initData or onRestoreInstanceState sets it; onPlayProgress changes it in place,
     * so the saved state carries the latest position.
     */
    private var parameters: PlayParameters? = null

    private val playerView: PlayerView? by lazy { findViewById(R.id.pv_video_play_view) }

    override fun getLayoutId(): Int {
        return R.layout.video_play_activity
    }

    override fun initData() {

        // A missing extra throws instead of opening an empty player, which is what makes the
        // non-null assertions below hold.
        parameters = (getParcelable(parametersKey) as PlayParameters?) ?: throw IllegalArgumentException("are you ok?")

        playerView?.setTitle(parameters!!.getFileName())

        // 设置视频地址
        playerView?.setUrl(parameters!!.getFilePath())
        // 显示或隐藏播放控制条
        playerView?.showController(parameters!!.isShowControls())
        if (parameters!!.isAutoPlay()) {
            playerView?.startPlay()
        }
    }

    override fun initListeners() {
        playerView?.setPlayerListener(this)
    }

    override fun createStatusBarConfig(): ImmersionBar {
        return super.createStatusBarConfig()
            .hideBar(BarHide.FLAG_HIDE_BAR)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Swaps in the saved copy, whose position onPlayProgress kept current, so a later
        // onPlayerPrepared seeks to the last progress rather than the launch value.
        parameters = savedInstanceState.getParcelable(parametersKey)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(parametersKey, parameters)
    }

    override fun onPlayerPrepared(view: PlayerView) {
        // A position of 0 or less, or missing parameters, leaves playback at the start; a position
        // of 15000 goes unchanged to seekTo.
        val position = parameters?.getPosition() ?: 0
        // 如果当前存在播放位置，则直接跳转到制定的播放进度上
        if (position > 0) {
            playerView?.seekTo(position)
        }
    }

    override fun onPlayerCompletion(view: PlayerView) {
        // replayOnEnd takes precedence over finishOnComplete; with both false the activity simply
        // stays open.
        if (parameters?.isReplayOnEnd() == true) {
            playerView?.seekTo(0)
            playerView?.startPlay()
        } else {
            if (parameters?.isFinishOnComplete() == true) {
                finish()
            }
        }
    }

    override fun onBackClick(view: PlayerView) {
        onBackPressed()
    }

    override fun onPlayProgress(view: PlayerView) {
        // Called on each progress report, so the parameters hold the last reported progress for
        // onSaveInstanceState and a later seek.
        parameters?.setPosition(view.getProgress())
    }

    /**
     * 竖屏播放界面
     */
    class Portrait : VideoPlayActivity()

    /**
     * 横屏播放界面
     */
    class Landscape : VideoPlayActivity()

    /**
     * Defaults are position 0, controls shown, no replay, autoplay on, orientation -1, no path or
     * name, and finish on completion.
     */
    class PlayParameters() : Parcelable {

        private var position: Int = 0

        private var showControls: Boolean = true

        private var replayOnEnd: Boolean = false

        private var autoPlay: Boolean = true

        private var orientation: Int = -1

        private var filePath: String? = null

        private var fileName: String? = null

        private var finishOnComplete = true

        /**
         * Reads two strings, two ints and four flag bytes in exactly the order writeToParcel
         * writes them; changing one side alone shifts every later field.
         */
        constructor(parcel: Parcel) : this() {
            filePath = parcel.readString()
            fileName = parcel.readString()
            orientation = parcel.readInt()
            position = parcel.readInt()
            showControls = parcel.readByte() != 0.toByte()
            replayOnEnd = parcel.readByte() != 0.toByte()
            autoPlay = parcel.readByte() != 0.toByte()
            finishOnComplete = parcel.readByte() != 0.toByte()
        }

        /**
         * The path is always overwritten, but the name is filled only when none is set.
         * setFileName("Intro") then setFile(File("/x/a.mp4")) gives name "Intro"; setFile alone
         * gives "a.mp4".
         */
        fun setFile(file: File): PlayParameters {
            filePath = file.path
            if (fileName == null) {
                fileName = file.name
            }
            return this
        }

        fun setFilePath(filePath: String?): PlayParameters {
            this.filePath = filePath
            return this
        }

        fun setFileName(fileName: String?): PlayParameters {
            this.fileName = fileName
            return this
        }

        fun setPosition(position: Int): PlayParameters {
            this.position = position
            return this
        }

        fun setOrientation(orientation: Int): PlayParameters {
            this.orientation = orientation
            return this
        }

        fun setReplayOnEnd(replayOnEnd: Boolean): PlayParameters {
            this.replayOnEnd = replayOnEnd
            return this
        }

        fun setFinishOnComplete(finishOnComplete: Boolean): PlayParameters {
            this.finishOnComplete = finishOnComplete
            return this
        }

        fun setShowControls(showControls: Boolean): PlayParameters {
            this.showControls = showControls
            return this
        }

        fun setAutoPlay(autoPlay: Boolean): PlayParameters {
            this.autoPlay = autoPlay
            return this
        }

        fun getPosition(): Int {
            return position
        }

        fun getFilePath(): String? {
            return filePath
        }

        fun getFileName(): String? {
            return fileName
        }

        fun isFinishOnComplete(): Boolean {
            return finishOnComplete
        }

        fun isAutoPlay(): Boolean {
            return autoPlay
        }

        fun isShowControls(): Boolean {
            return showControls
        }

        fun isReplayOnEnd(): Boolean {
            return replayOnEnd
        }

        /**
         * SCREEN_ORIENTATION_PORTRAIT opens Portrait and SCREEN_ORIENTATION_LANDSCAPE opens
         * Landscape. Any other value, including the default -1, opens VideoPlayActivity itself.
         */
        fun launch(context: Context) {
            val intent = Intent()
            intent.setClass(
                context, when (orientation) {
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT -> {
                        Portrait::class.java
                    }
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE -> {
                        Landscape::class.java
                    }
                    else -> {
                        VideoPlayActivity::class.java
                    }
                })
            intent.putExtra(parametersKey, this)
            // Starting an activity from a non-Activity context, such as the application context,
            // needs the new-task flag.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(filePath)
            parcel.writeString(fileName)
            parcel.writeInt(orientation)
            parcel.writeInt(position)
            parcel.writeByte(if (showControls) 1 else 0)
            parcel.writeByte(if (replayOnEnd) 1 else 0)
            parcel.writeByte(if (autoPlay) 1 else 0)
            parcel.writeByte(if (finishOnComplete) 1 else 0)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<PlayParameters> = object : Parcelable.Creator<PlayParameters> {
                override fun createFromParcel(parcel: Parcel): PlayParameters {
                    return PlayParameters(parcel)
                }

                override fun newArray(size: Int): Array<PlayParameters?> {
                    return arrayOfNulls(size)
                }
            }
        }

    }

    companion object {
        const val parametersKey = "parameters"
    }

}
