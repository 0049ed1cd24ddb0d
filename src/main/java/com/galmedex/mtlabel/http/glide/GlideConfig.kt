/*
 * Configures Glide once for the app. applyOptions puts the disk cache in a glide folder under the
 * app cache directory, sets default placeholder and error images, and enlarges the memory cache
 * and bitmap pool. registerComponents routes URL loading through the OkHttp client held by
 * EasyConfig. Manifest module parsing is switched off, so this annotated module supplies the
 * configuration.
 */
package com.galmedex.mtlabel.http.glide

import android.content.Context
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool
import com.bumptech.glide.load.engine.cache.LruResourceCache
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator
import com.bumptech.glide.load.model.GlideUrl
import com.hjq.http.EasyConfig
import com.galmedex.mtlabel.R
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.annotation.GlideModule
import java.io.File
import java.io.InputStream

/**
 * Glide 全局配置
 */
@GlideModule class GlideConfig : com.bumptech.glide.module.AppGlideModule() {

    override fun applyOptions(context: Context, builder: GlideBuilder) {

        // The folder is resolved and created now, but the disk cache itself is built only when
        // Glide invokes the factory lambda.
        val glideCacheFolder = getGlideCacheFolder(context)

        // 设置到自己的应用缓存目录
        builder.setDiskCache{
            createDiskCache(glideCacheFolder)
        }

        // 设置默认的加载中和加载失败图片
        builder.setDefaultRequestOptions(createRequestOptions())

        // 设置图片内存缓存和复用池大小
        val memorySize: MemorySizeCalculator = MemorySizeCalculator.Builder(context).build()

        // Both sizes are the calculator's device-based default scaled by 1.2 and truncated; for
        // example, a default of 10,000,000 bytes becomes 12,000,000.
        builder.setMemoryCache(LruResourceCache((memorySize.getMemoryCacheSize() * 1.2).toLong()))
        // 设置图片复用池大小
        builder.setBitmapPool(LruBitmapPool((memorySize.getBitmapPoolSize() * 1.2).toLong()))
    }

    override fun registerComponents(context: Context, glide: com.bumptech.glide.Glide, registry: com.bumptech.glide.Registry) {
        // Reusing this client means image requests share its configuration instead of using a
        // separate default client.
        val httpClient = EasyConfig.getInstance().client
        registry.replace(
            GlideUrl::class.java,
            InputStream::class.java,
            OkHttpUrlLoader.Factory(httpClient)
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
            // A plain file with the same name would block mkdirs, so it is removed first.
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
    private fun createDiskCache(diskCacheFile: File): com.bumptech.glide.load.engine.cache.DiskCache{
        return com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper.create(diskCacheFile, diskCacheSize.toLong())
    }

    /**
     * 创建 RequestOptions
     */
    private fun createRequestOptions(): com.bumptech.glide.request.RequestOptions{
        // 创建 RequestOptions
        return com.bumptech.glide.request.RequestOptions()
            // 加载中图片资源
            .placeholder(R.drawable.image_loading_ic)
            // 加载失败图片资源
            .error(R.drawable.image_error_ic)
    }

    companion object {
        /** Glide 磁盘缓存大小 */
        private const val diskCacheSize = 500 * 1024 * 1024
    }

    override fun isManifestParsingEnabled(): Boolean {
        return false
    }
}
