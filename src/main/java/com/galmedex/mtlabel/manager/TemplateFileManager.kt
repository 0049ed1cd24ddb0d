/*
 * Finds the app's template, spreadsheet, font and image folders under external app storage, and
 * reads template JSON files into TemplateModel summaries. Every directory getter calls mkdirs each
 * time it is used and returns the path string whatever mkdirs reports. The listing functions
 * collect files newest first and pass each one to readTemplate. readTemplate streams the JSON with
 * JsonReader, fills the model, and on reaching labelViewBack decodes the Base64 background through
 * BitmapHelper into a JPEG thumbnail in the cache folder. parseTemplateJson does similar work by
 * loading the whole file into a JSONObject.
 */
package com.galmedex.mtlabel.manager

import android.graphics.Bitmap
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.PathUtils
import com.blankj.utilcode.util.TimeUtils
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.galmedex.mtlabel.ui.model.ExcelModel
import com.galmedex.mtlabel.ui.model.TemplateModel
import com.tencent.bugly.crashreport.CrashReport
import java.io.File
import java.io.FileReader
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

/**
 * 模板文件管理
 */
object TemplateFileManager {
    /**
     * 默认模板文件夹，相对template路径
     */

    fun getDefaultTemplateDir() =
            "${PathUtils.getExternalAppFilesPath()}/template/default".also {
                File(it).mkdirs()
            }


    fun getXlsDir() =
            "${PathUtils.getExternalAppFilesPath()}/xls".also {
                File(it).mkdirs()
            }

    /**
     * Only builds the path; whether the .ttf exists is not checked. fontName "A" gives a path
     * ending in font/A.ttf.
     */
    fun getFontFilePath(fontName: String): String =
            PathUtils.join(getFontDir(), "$fontName.ttf")

    fun getFontDir() =
            "${PathUtils.getExternalAppFilesPath()}/font".also {
                File(it).mkdirs()
            }

    private fun getTemplateDir() = "${PathUtils.getExternalAppFilesPath()}/template".also {
        File(it).mkdirs()
    }

    /**
     * Names of the template folders, "default" first.
     */
    fun getFolderNames(): List<String> {
        // Called to create template/default before listing.
        getDefaultTemplateDir()
        val names = File(getTemplateDir()).listFiles()?.filter { it.isDirectory }?.map { it.name }?.sorted() ?: emptyList()
        // "default" is put first and removed from the sorted rest, so it appears once. Folders b,
        // default and a give default, a, b. An unlistable template folder gives just default.
        return listOf("default") + names.filter { it != "default" }
    }

    fun getTemplateSubDir(dirName: String) =
            "${PathUtils.getExternalAppFilesPath()}/template/$dirName".also {
                File(it).mkdirs()
            }

    fun getTempShareImageDir() =
            "${PathUtils.getExternalAppFilesPath()}/tempShareImage".also {
                File(it).mkdirs()
            }

    fun getPreviewImagesDir() =
            "${PathUtils.getExternalAppCachePath()}/previewImages".also {
                File(it).mkdirs()
            }

    val presetSizes = listOf("default", "48×30", "48×40", "48×50", "48×60", "48×70")

    /**
     * 返回当前目录下的列表
     */
    fun listExcelModels(): List<ExcelModel>? {
        // Gives null if the xls folder is missing or cannot be listed. Otherwise it keeps files
        // ending in .xls, .xlsx or .pdf (case-sensitive), newest first, with lastModified stored
        // as formatted text.
        val baseDir = getXlsDir()
        val dirFiles: File = File(baseDir)
        if (!dirFiles.exists()) return null

        dirFiles.listFiles()?.let {
            return it.filter {
                it.path.endsWith(".xls")
                        || it.path.endsWith(".xlsx")
                        || it.path.endsWith(".pdf")
            }.sortedByDescending { it.lastModified() }
                    .map {
                        ExcelModel(it.absolutePath).apply {
                            name = it.name
                            isPDF = it.name.endsWith(".pdf")
                            lastModified =
                                    TimeUtils.millis2String(it.lastModified(), "yyyy-MM-dd HH:mm:ss")

                        }
                    }
        }

        return null
    }

    private fun compareModified(f1: File, f2: File): Int {
        // The arguments are swapped so that the newer file sorts first.
        return f2.lastModified().compareTo(f1.lastModified())
    }

    /**
     * Any regular file that FileUtils judges to be UTF-8 counts as a template; the extension is
     * not checked.
     */
    private fun isTemplateFile(f: File) = f.isFile && FileUtils.isUtf8(f)

    fun extractThumbnailPath(templateFile: String?): String? {
        if (templateFile == null) return null
        val tf = File(templateFile)
        if (!tf.isFile || !tf.exists()) return null

        try {
            JsonReader(FileReader(tf)).use { reader ->
                var thName: String? = null
                reader.beginObject()
                while (reader.hasNext()) {
                    when (reader.nextName()) {
                        "fileName" -> thName = reader.nextString()
                        "labelViewBack" -> {
                            // The streaming reader sees keys in file order, so "fileName" only
                            // names the thumbnail if it appears before "labelViewBack". Otherwise
                            // the name falls back to FileUtils.getFileName(tf).
                            val fileName = thName ?: FileUtils.getFileName(tf)
                            // The cache name pairs the template name with its modification time in
                            // milliseconds. Saving the template again gives a new name and a fresh
                            // thumbnail, while an unchanged template reuses the cached file.
                            val fn = "${fileName}_${tf.lastModified()}"
                            val thFile = File(PathUtils.getExternalAppCachePath(), fn)

                            // If the cached file already exists, the Base64 value is skipped
                            // without decoding the image.
                            if (!thFile.exists()) {
                                ImageUtils.save(
                                        BitmapHelper.decodeBase64Bitmap(reader.nextString()), thFile,
                                        Bitmap.CompressFormat.JPEG
                                )
                            } else {
                                reader.skipValue()
                            }

                            // Returns as soon as the background is handled, leaving the rest
                            // unread; use still closes the reader. Null is returned if
                            // labelViewBack is absent or reading fails.
                            return thFile.absolutePath
                        }
                        else -> reader.skipValue()
                    }
                }
                reader.endObject()
            }
        } catch (t: Throwable) {
            Timber.e(t)
        }

        return null
    }

    fun listTemplatesIn(dirName: String = "default"): List<TemplateModel>? {
        val templateDir = File(getTemplateDir(), dirName)
        // Only the template root is created, so a missing subfolder gives null rather than an
        // empty list.
        if (!templateDir.exists()) return null

        templateDir.listFiles()?.let { files ->
            if (files.size > 1) {
                files.sortByDescending { it.lastModified() }
            }
            val templates = ArrayList<TemplateModel>()
            // Files that readTemplate cannot parse are dropped, so the list can be shorter than
            // the folder.
            files.forEach {
                readTemplate(it)?.let { templates.add(it) }
            }
            return templates
        }

        return null
    }

    fun listTemplates(excelFilter: String? = null, limit: Int? = null): MutableList<TemplateModel>? {
        // Walks the template folder recursively and sorts newest first. limit is applied before
        // parsing, so only the newest limit files are read, and excelFilter may drop some of
        // those. A null listing gives null.
        FileUtils.listFilesInDirWithFilter(
                getTemplateDir(),
                { f -> isTemplateFile(f) },
                true,
                { f1, f2 -> compareModified(f1, f2) })
                ?.let { list ->
                    (if (limit == null) list else list.take(limit))
                            .mapNotNull { f -> readTemplate(f, excelFilter) }
                            .toMutableList()
                            .let { return it }
                }
        return null
    }

    /**
     *  从文件流中获取关键信息，内存安全
     */
    private fun readTemplate(f: File?, excelFilter: String? = null): TemplateModel? {
        if (f == null) return null
        if (!f.isFile || !f.exists()) return null
        try {
            val tempModel = TemplateModel(f.absolutePath)
            JsonReader(FileReader(f)).use { reader ->
                reader.beginObject()
                var thName: String? = null
                while (reader.hasNext()) {
                    val name = reader.nextName()
                    when (name) {
                        "goodsModel" -> {
                            // Only whether goodsModel is present matters; its value is skipped.
                            reader.skipValue()
                            tempModel.isGoodsModel = true
                        }
                        "labelName" -> tempModel.name = reader.nextString()  //模板名
                        "fileName" -> thName = reader.nextString()  //模板文件名
                        "width" -> tempModel.width = reader.nextInt()
                        "height" -> tempModel.height = reader.nextInt()
                        "excel" -> tempModel.excelRows = readExcelCapable(reader)
                        "labelViewBack" -> {
                            // Uses the same cache naming as extractThumbnailPath, but parsing
                            // continues, so keys after labelViewBack are still read.
                            val fileName = thName ?: FileUtils.getFileName(f)
                            val fn = "${fileName}_${f.lastModified()}"
                            val thFile = File(PathUtils.getExternalAppCachePath(), fn)

                            if (!thFile.exists()) {
                                ImageUtils.save(
                                        BitmapHelper.decodeBase64Bitmap(reader.nextString()), thFile,
                                        Bitmap.CompressFormat.JPEG
                                )
                            } else {
                                reader.skipValue()
                            }
                            tempModel.thumbnailFilePath = thFile.absolutePath
                        }
                        "printingDirection" -> tempModel.printDirection = reader.nextInt()
                        "serializePosition" -> tempModel.serializePosition = reader.nextInt()
                        else -> reader.skipValue()
                    }
                }
                reader.endObject()
            }

            // 此模型需要过滤掉所有不是指定excel表格使用的模板
            if (excelFilter != null
                    && !excelFilter.isBlank()
                    && tempModel.name.let { it == null || !it.contains(excelFilter, true) }
            ) {
                // A non-blank filter keeps a template only if its labelName contains the filter,
                // ignoring case; a template without a labelName is dropped. Filter "stock" keeps
                // "Stock A" and drops "Label B". A null or blank filter keeps every template.
                return null
            }

            return tempModel
        } catch (t: Throwable) {
            Timber.e(t)
        }
        // Any read or parse error is logged, and the file is treated as not a template.
        return null
    }

    /**
     * 获取模板信息，不带背景图片
     */
    fun loadTemplate(templateFile: String?, excelFilter: String? = null): TemplateModel? {
        if (templateFile == null) return null
        // Uses the streaming reader, so only summary fields and the thumbnail are read.
        return readTemplate(File(templateFile), excelFilter)
    }

    /**
     * 获取模板Json文件,因为包含模板背景，json非常大，解析可能会非常耗内存
     */
    private fun parseTemplateJson(f: File?, excelFilter: String? = null): TemplateModel? {
        if (f == null) return null
        if (!f.isFile || !f.exists()) return null
        try {
            // The whole file becomes one string and then a JSONObject, so memory grows with the
            // embedded background.
            val modelStr = f.readText()
            val tempModel = TemplateModel(f.absolutePath)
            try {
                modelStr.let { s ->
                    val rootObject = JSONObject(s)

                    //模板名
                    val fileName = rootObject.getString("fileName")
                    // getString and getInt throw JSONException for a missing or mistyped key, and
                    // the inner catch logs it and gives null. Here fileName is required.
                    val labelName = rootObject.getString("labelName")
                    val width = rootObject.getInt("width")
                    val height = rootObject.getInt("height")
                    // Excel 的数量判断结合 id
                    val excelRows = getCurrentExcelCapable(rootObject.optJSONObject("excel"))
                    val isGoodsModel = rootObject.has("goodsModel")
                    val fn = "${fileName}_${f.lastModified()}"
                    val thFile = File(PathUtils.getExternalAppCachePath(), fn)

                    // The thumbnail is written before the filter check, so templates the filter
                    // rejects still get one cached.
                    if (!thFile.exists()) {
                        ImageUtils.save(
                                BitmapHelper.decodeBase64Bitmap(rootObject.getString("labelViewBack")),
                                thFile, Bitmap.CompressFormat.JPEG
                        )
                    }

                    // 此模型需要过滤掉所有不是指定excel表格使用的模板
                    if (excelFilter != null && !labelName.contains(excelFilter, true)) {
                        // Only a null filter skips this check. An empty string is contained in
                        // every label.
                        return null
                    }


                    tempModel.apply {
                        this.width = width
                        this.height = height
                        this.name = labelName
                        this.excelRows = excelRows
                        this.isGoodsModel = isGoodsModel
                        this.thumbnailFilePath = thFile.absolutePath
                        // This return leaves parseTemplateJson itself with the filled model.
                        return this
                    }
                }

            } catch (e: JSONException) {
                Timber.e(e)
            }
        } catch (t: Throwable) {
            Timber.e(t)
            // Non-JSON failures, such as running out of memory on a large file, are also passed to
            // CrashReport.
            CrashReport.postCatchedException(t)
        }

        return null
    }

    private fun readExcelCapable(reader: JsonReader): Int {
        try {
            // A non-object excel value is skipped so the outer reader stays in step, and it counts
            // as 0.
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue()
                return 0
            }

            reader.beginObject()
            // capable is matched against currentExcel while the array streams, so currentExcel
            // must come before xlsJson. Otherwise index 0 is used.
            // {"currentExcel":1,"xlsJson":[{"capable":5},{"capable":9}]} gives 9, but with the
            // keys reversed it gives 5.
            var currentExcel = 0
            var capable = 0
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "currentExcel" -> currentExcel = reader.nextInt()
                    "xlsJson" -> {
                        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                            reader.beginArray()
                            var xlsIndex = 0
                            while (reader.hasNext()) {
                                // Each element must be an object. Any other element throws, and
                                // the function returns 0.
                                reader.beginObject()
                                while (reader.hasNext()) {
                                    when (reader.nextName()) {
                                        "capable" -> if (xlsIndex == currentExcel) {
                                            capable = reader.nextInt()
                                        } else {
                                            reader.skipValue()
                                        }
                                        else -> reader.skipValue()
                                    }
                                }
                                xlsIndex++
                                reader.endObject()
                            }
                            reader.endArray()
                        } else {
                            reader.skipValue()
                        }
                    }
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            return capable
        } catch (e: Exception) {
            Timber.e(e)
        }

        return 0
    }

    private fun getCurrentExcelCapable(root: JSONObject?): Int {
        if (root == null) return 0
        try {
            root.optJSONArray("xlsJson")?.let {
                // A missing currentExcel reads as 0. An index past the end gives 0, and a negative
                // index throws and is caught, also giving 0. The example above gives 9 whatever
                // the key order.
                val currentExcel = root.optInt("currentExcel")
                if (it.length() > currentExcel) {
                    return it.getJSONObject(currentExcel).optInt("capable")
                }
            }
        } catch (e: Exception) {
            Timber.e(e)
        }


        return 0
    }
}
