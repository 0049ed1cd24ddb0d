/*
 * Lists fonts fetched from a remote API and lets the user download or delete each one locally.
 * loadFonts fills the adapter and marks each font as downloaded when its file already exists. The
 * two child-click listeners then act on the adapter's item at the clicked position. Downloads are
 * written to a temporary ".cache" file in the font directory and renamed to the final font path
 * only on success, so a partial file never sits at that path. Every font name passes
 * isValidFontName before it is turned into a file path.
 */
package com.galmedex.mtlabel.ui.activity

import com.galmedex.base.action.StatusAction
import android.Manifest
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import aop.CheckPermissions
import com.galmedex.mtlabel.app.AppActivity
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.RegexUtils
import com.hjq.http.EasyHttp
import com.hjq.http.listener.OnDownloadListener
import com.hjq.http.listener.OnHttpListener
import com.hjq.http.model.HttpMethod
import com.galmedex.base.BaseAdapter
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.http.api.FontApi
import com.galmedex.mtlabel.http.model.HttpData
import com.galmedex.mtlabel.manager.TemplateFileManager
import com.galmedex.mtlabel.ui.adapter.FontManageAdapter
import com.galmedex.mtlabel.ui.model.FontModel
import com.galmedex.mtlabel.widget.StatusLayout
import java.io.File

class FontActivity : AppActivity(), StatusAction {

    /**
     * The lookup runs on first access, so that access must come after the content layout has been
     * set.
     */
    private val rvFont: RecyclerView? by lazy { findViewById<RecyclerView>(R.id.rv_font) }
    private val statusHintLayout: StatusLayout? by lazy { findViewById<StatusLayout>(R.id.hl_status_hint) }

    private val adapter = FontManageAdapter(this)

    override fun getLayoutId(): Int {
        return R.layout.font_manage_activity
    }

    /**
     * Returned for StatusAction, whose showEmpty, showError and hideStatus calls below act on this
     * layout.
     */
    override fun getStatusLayout(): StatusLayout? {
        return statusHintLayout
    }

    override fun initData() {
        rvFont?.adapter = adapter
        loadFonts()
    }

    override fun initListeners() {
        // The list stays hidden until loadFonts has set data, leaving the status layout in view
        // meanwhile.
        rvFont?.visibility = View.GONE
        adapter.setOnItemChildClickListener(R.id.iv_download,
            object : BaseAdapter.OnItemChildClickListener {
                override fun onItemChildClick(recyclerView: RecyclerView?, childView: View?, position: Int) {
                    val model = adapter.getItem(position)
                    // Names that are not a single plain file name are ignored silently, and no
                    // download is started.
                    if (!isValidFontName(model.fontName)) return
                    // For a font named "Roboto" this is "Roboto.cache" inside the font directory;
                    // the real font path is filled only once the download succeeds.
                    val tempFontFile = File(TemplateFileManager.getFontDir(), "${model.fontName}.cache")
                    downloadFontRequest(
                        tempFontFile,
                        model.downloadUrl,
                        object : OnDownloadListener {
                            // A failed transfer removes the partial temp file and clears the
                            // downloading flag, so the row is redrawn as not downloading.
                            override fun onDownloadFail(file: File?, e: Exception?) {
                                model.isDownloading = false
                                if (tempFontFile.exists()) {
                                    tempFontFile.delete()
                                }
                                adapter.notifyItemChanged(position)
                            }

                            override fun onDownloadProgressChange(file: File?, progress: Int) {
                                model.progress = progress
                                adapter.notifyProgressThrottled(position)
                            }

                            override fun onDownloadStart(file: File?) {
                                model.isDownloading = true
                                model.progress = 0
                                adapter.notifyItemChanged(position)
                            }

                            override fun onDownloadSuccess(file: File?) {
                                val fontFilePath = TemplateFileManager.getFontFilePath(model.fontName)
                                val fontFile = File(fontFilePath)
                                // renameTo reports failure by returning false rather than
                                // throwing; in that case the temp file is removed and isDownloaded
                                // keeps its earlier value.
                                if (tempFontFile.renameTo(fontFile)) {
                                    model.isDownloaded = true
                                } else {
                                    if (tempFontFile.exists()) {
                                        tempFontFile.delete()
                                    }
                                }
                                model.isDownloading = false
                                adapter.notifyItemChanged(position)
                            }

                            override fun onDownloadEnd(file: File?) {
                            }
                        })
                }
            })

        adapter.setOnItemChildClickListener(R.id.tv_delete_font,
            object : BaseAdapter.OnItemChildClickListener {
                override fun onItemChildClick(recyclerView: RecyclerView?, childView: View?, position: Int) {
                    val model = adapter.getItem(position)
                    if (!isValidFontName(model.fontName)) {
                        toast(R.string.common_delete_fail)
                        return
                    }
                    val fontFile = File(TemplateFileManager.getFontFilePath(model.fontName))
                    // On success the row reverts to not downloaded; on failure the flag stays true
                    // and only a toast reports it.
                    val deleteFileSuccess = FileUtils.delete(fontFile)
                    if (deleteFileSuccess) {
                        model.isDownloaded = false
                        toast(R.string.common_delete_success)
                    } else {
                        toast(R.string.common_delete_fail)
                    }
                    adapter.notifyItemChanged(position)
                }
            })
    }

    private fun loadFonts() {
        EasyHttp.get(this)
            .api(FontApi())
            .request(object : OnHttpListener<HttpData<List<FontModel>>> {
                override fun onSucceed(data: HttpData<List<FontModel>>) {
                    hideStatus()
                    // A response with any other code ends here with no data set, so the list stays
                    // hidden.
                    if (data.code == 200) {
                        hideStatus()
                        val resultData = data.content
                        // Null content shows the empty state, whereas an empty list still reaches
                        // setData and makes an empty list visible.
                        if (resultData == null) {
                            showEmpty()
                            return
                        }
                        resultData.forEach {
                            val fontNameValue = it.fontName
                            // This flag is resolved once at load time from the files on disk;
                            // after that it changes only in the click handlers.
                            it.isDownloaded = hasFontFile(fontNameValue)
                        }
                        adapter.setData(resultData.toMutableList())
                        rvFont?.visibility = View.VISIBLE
                    }
                }

                override fun onFail(e: Exception?) {
                    // The retry action reruns the whole request, which rebuilds every item's
                    // downloaded flag.
                    showError {
                        loadFonts()
                    }
                }
            })
    }

    @CheckPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    private fun downloadFontRequest(file: File, url: String, listener: OnDownloadListener) {
        // A url that fails the check returns without calling the listener, so the row never enters
        // the downloading state.
        if (!RegexUtils.isURL(url)) return
        EasyHttp.download(this)
            .method(HttpMethod.GET)
            .file(file)
            // Replace the first host prefix with the second
            .url(url.replace("https://api.font-mirror-one.example/lanzou/?", "https://api.font-mirror-two.example/api/lz?"))
            .listener(listener)
            .start()
    }

    /**
     * 字体对应的文件是否已经存在
     */
    private fun hasFontFile(fontNameValue: String?): Boolean {
        // A null or unsafe name counts as not downloaded, so no path is ever built from it.
        fontNameValue ?: return false
        if (!isValidFontName(fontNameValue)) return false
        val fontFilePath = TemplateFileManager.getFontFilePath(fontNameValue)
        return File(fontFilePath).exists()
    }

    /**
     * 字体名称只能是单个文件名，不能包含路径
     */
    private fun isValidFontName(fontNameValue: String?): Boolean {
        // Rejects an empty name, "." and "..", and any name containing a forward slash, a
        // backslash or NUL. This means that names such as "fonts/a" or "..\x" cannot reach outside
        // the font directory when joined to it.
        fontNameValue ?: return false
        return fontNameValue.isNotEmpty() && fontNameValue != "." && fontNameValue != ".." &&
            !fontNameValue.contains('/') && !fontNameValue.contains('\\') && !fontNameValue.contains('\u0000')
    }
}
