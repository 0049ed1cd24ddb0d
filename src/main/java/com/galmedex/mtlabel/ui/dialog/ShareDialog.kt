/*
 * Builds a bottom share dialog that snapshots the top layout (QR code image plus template name)
 * and either saves it to the photo album or sends it as a JPEG to the WeChat or QQ app. The
 * Builder fills a ShareAdapter grid with one ShareItem per Platform and listens for item clicks. A
 * click checks that the target app is installed, captures the bitmap and then takes the save or
 * send path. Callers should set the QR bitmap and file name first, because the capture reads
 * whatever the top layout shows at click time.
 */
package com.galmedex.mtlabel.ui.dialog

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galmedex.mtlabel.app.AppAdapter
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.ImageUtils
import com.hjq.toast.Toaster
import com.galmedex.base.BaseAdapter
import com.galmedex.base.BaseDialog
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.manager.BitmapHelper
import com.galmedex.mtlabel.manager.ShareManager
import com.galmedex.mtlabel.manager.TemplateFileManager
import com.galmedex.mtlabel.config.AppConfig
import java.io.File

class ShareDialog {

    /**
     * Holds the view lookups and the chosen file name for one dialog; the click handler and the
     * two setters share them.
     */
    class Builder(activity: Activity) : BaseDialog.Builder<Builder>(activity), BaseAdapter.OnItemClickListener {

        private val adapter: ShareAdapter
        private val recyclerView: RecyclerView? by lazy { findViewById(R.id.rv_share_list) }
        private val topLayout: LinearLayout? by lazy { findViewById(R.id.ll_share_top) }
        private val qrcodeImage: ImageView? by lazy { findViewById(R.id.iv_share_qrcode_image) }
        private val templateNameView: TextView? by lazy { findViewById(R.id.tv_share_template_name) }

        /**
         * Stays null unless setFileName is called; null makes the temp file fall back to
         * "shareImage.jpg".
         */
        private var fileName: String? = null

        init {
            adapter = ShareAdapter(activity)
            // The content view must be set before the lazy findViewById properties are first read,
            // or they resolve to null.
            setContentView(R.layout.template_share_dialog)

            val items = arrayListOf<ShareItem>()
            items.add(ShareItem(
                    getDrawable(R.drawable.share_wechat_ic)!!, getString(R.string.share_platform_wechat)!!, Platform.WECHAT))
            items.add(ShareItem(
                    getDrawable(R.drawable.share_qq_ic)!!, getString(R.string.share_platform_qq)!!, Platform.QQ))
            items.add(ShareItem(
                    getDrawable(R.drawable.share_download_ic)!!, getString(R.string.share_platform_download)!!, Platform.DOWNLOAD))
            adapter.setData(items)
            adapter.setOnItemClickListener(this)
            // The span count equals the item count, so the three entries sit in a single row.
            recyclerView?.layoutManager = GridLayoutManager(activity, items.size)
            recyclerView?.adapter = adapter

            setOnClickListener(R.id.tv_share_cancel)
        }

        /**
         * A click on WECHAT or QQ returns early with a toast when that app is missing, so nothing
         * is captured or dismissed. Otherwise the dialog is dismissed once the save or send has
         * been started.
         */
        override fun onItemClick(recyclerView: RecyclerView?, itemView: View?, position: Int) {
            val item = adapter.getItem(position)
            val platform = item.platform
            if (platform == Platform.WECHAT && !AppUtils.isAppInstalled(Platform.WECHAT.packageName)) {
                Toaster.show(getString(R.string.share_template_install_wechat_tips))
                return
            }

            if (platform == Platform.QQ && !AppUtils.isAppInstalled(Platform.QQ.packageName)) {
                Toaster.show(getString(R.string.share_template_install_qq_tips))
                return
            }

            // The capture is taken before the branch so that both paths use the same snapshot of
            // the QR code and template name.
            val bitmap = BitmapHelper.captureView(topLayout)
            if (platform == Platform.DOWNLOAD) {
                // The image is saved only when the permission callback reports success; on refusal
                // no tip dialog is shown.
                ShareManager.checkStoragePermission(getContext()) { success ->
                    if (success) {
                        // save2Album returns null on failure, which selects the error icon and
                        // fail message below.
                        val file = ImageUtils.save2Album(bitmap, "tempShareImage", Bitmap.CompressFormat.JPEG)
                        TipsDialog.Builder(context)
                                .setIcon(if (file != null) R.drawable.tips_finish_ic else R.drawable.tips_error_ic)
                                .setMessage(if (file != null) R.string.share_template_download_success else R.string.share_template_download_fail)
                                .setDuration(1000)
                                .show()
                    }
                }
            } else {
                // For example, fileName "Label1" gives "Label1.jpg" in the temp share directory; a
                // later share with the same name overwrites it.
                val tempShareFile = File(TemplateFileManager.getTempShareImageDir(), "${if (fileName == null) "shareImage" else fileName}.jpg")
                ImageUtils.save(bitmap, tempShareFile, Bitmap.CompressFormat.JPEG)

                val intent = Intent(Intent.ACTION_SEND)
                val imageUri: Uri?
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The authority must match a FileProvider the app declares, or getUriForFile
                    // throws.
                    imageUri = FileProvider.getUriForFile(context, AppConfig.getPackageName() + ".provider", tempShareFile)
                    // The read grant goes to the chosen app's package so it can open the URI that
                    // the explicit component below receives.
                    context.grantUriPermission(if (platform == Platform.WECHAT) Platform.WECHAT.packageName else Platform.QQ.packageName, imageUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                } else {
                    imageUri = Uri.fromFile(tempShareFile)
                }

                // Send the image straight to the target app's share activity
                val componentName = if (platform == Platform.WECHAT)
                    // The !! is safe here because WECHAT and QQ are both built with non-null
                    // package names.
                    ComponentName(Platform.WECHAT.packageName!!, "com.tencent.mm.ui.tools.ShareImgUI")
                else
                    ComponentName(Platform.QQ.packageName!!, "com.tencent.mobileqq.activity.JumpActivity")

                intent.component = componentName
                intent.type = "image/*"
                // Required when starting an activity from a non-Activity context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtra(Intent.EXTRA_STREAM, imageUri)
                startActivity(Intent.createChooser(intent, getString(R.string.share_template_share_title)))
            }
            dismiss()
        }

        /**
         * Returns the builder for chaining; the bitmap only affects captures made after this call.
         */
        fun setQrcodeBitmap(bitmap: Bitmap?): Builder {
            qrcodeImage?.setImageBitmap(bitmap)
            return this
        }

        /**
         * Sets both the visible name in the snapshot and the base name of the temp JPEG.
         */
        fun setFileName(fileName: String?): Builder {
            this.fileName = fileName
            templateNameView?.text = fileName
            return this
        }

        override fun onClick(view: View) {
            if (view.id == R.id.tv_share_cancel) {
                dismiss()
            }
        }
    }

    /**
     * Platform is nullable, but each item created in the Builder gets a non-null value.
     */
    class ShareItem constructor(val shareIcon: Drawable, val shareName: String, val platform: Platform?)

    class ShareAdapter(context: Context) : AppAdapter<ShareItem>(context) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShareViewHolder {
            return ShareViewHolder()
        }

        inner class ShareViewHolder : ViewHolder(R.layout.share_item) {

            private val iconView: ImageView? by lazy { findViewById(R.id.iv_share_image) }
            private val textView: TextView? by lazy { findViewById(R.id.tv_share_text) }

            /**
             * Binds the icon and label of the item at this position.
             */
            override fun onBindView(position: Int) {
                val item = getItem(position)
                iconView?.setImageDrawable(item.shareIcon)
                textView?.text = item.shareName
            }
        }
    }

    /**
     * DOWNLOAD has no package name, so it skips the install checks and shares no intent.
     */
    enum class Platform constructor(val packageName: String?) {
        WECHAT("com.tencent.mm"),
        QQ("com.tencent.mobileqq"),
        DOWNLOAD(null)
    }
}
