package com.galmedex.mtlabel.http.glide

import android.content.Context
import com.bumptech.glide.d_2
import com.bumptech.glide.load.engine.bitmap_recycle.k_2
import com.bumptech.glide.load.engine.cache.i_2
import com.bumptech.glide.load.engine.cache.l_2
import com.bumptech.glide.load.model.g_2
import com.hjq.http.EasyConfig
import com.galmedex.mtlabel.R
import loader.OkHttpLoader
import y0.c_2
import java.io.File
import java.io.InputStream

/**
 * Glide 全局配置
 */
@c_2 class GlideConfig : com.bumptech.glide.module.a_2() {

    override fun a(context: Context, builder: d_2) {

        val glideCacheFolder = getGlideCacheFolder(context)

        // 设置到自己的应用缓存目录
        builder.j{
            createDiskCache(glideCacheFolder)
        }

        // 设置默认的加载中和加载失败图片
        builder.h(createRequestOptions())

        // 设置图片内存缓存和复用池大小
        val memorySize: l_2 = l_2.a_2(context).a()

        // Both sizes are the computed defaults raised by 20%. For example, 10,000,000 becomes
        // 12,000,000, and toLong drops any fraction.
        builder.r(i_2((memorySize.d() * 1.2).toLong()))
        // 设置图片复用池大小
        builder.e(k_2((memorySize.b() * 1.2).toLong()))
    }

    override fun b(context: Context, glide: com.bumptech.glide.c_2, registry: com.bumptech.glide.l_2) {
        val httpClient = EasyConfig.getInstance().client
        registry.y(
            g_2::class.java,
            InputStream::class.java,
            OkHttpLoader.Factory(httpClient)
        )
    }

    /**
     * 获取 Glide 的缓存目录
     */
    private fun getGlideCacheFolder(context: Context): File {
        // 创建 Glide 缓存文件夹
        val folder = File(context.cacheDir, "glide")

        // 判断上述文件夹是否存在，如果存在但是是一个文件，就删除掉
        if (folder.exists() && folder.isFile) {
            // A plain file named "glide" would block mkdirs, so it is deleted before the folder is
            // created.
            folder.delete()
        }

        // 如果这个文件夹不存在就创建
        if (!folder.exists()) {
            folder.mkdirs()
        }

        return folder
    }

    /**
     * 创建 Glide Disk 缓存，指定缓存大小（500M）
     */
    private fun createDiskCache(diskCacheFile: File): com.bumptech.glide.load.engine.cache.a_2{
        // 500 * 1024 * 1024 = 524,288,000 bytes. This still fits in an Int, so the toLong widening
        // loses nothing.
        return com.bumptech.glide.load.engine.cache.e_2.d(diskCacheFile, diskCacheSize.toLong())
    }

    /**
     * 创建 RequestOptions
     */
    private fun createRequestOptions(): com.bumptech.glide.request.i_2{
        // 创建 RequestOptions
        return com.bumptech.glide.request.i_2()
            // 加载中图片资源
            .w0(R.drawable.image_loading_ic)
            // 加载失败图片资源
            .x(R.drawable.image_error_ic)
    }

    companion object {
        /** Glide 磁盘缓存大小 */
        private const val diskCacheSize = 500 * 1024 * 1024
    }

    override fun c(): Boolean {
        return false
    }
}
