/*
 * Single shared instance that follows the activity lifecycle. After init it records each activity
 * between create and destroy, which lets finishAllActivities close every open screen except chosen
 * types. It also holds the application for other code and caches a bundled font.
 */
package com.galmedex.mtlabel.manager

import android.app.Activity
import android.app.Application
import android.graphics.Typeface
import android.os.Bundle
import com.blankj.utilcode.util.CacheMemoryUtils

/**
 *    desc   : 界面栈与公共数据管理
 */
class DataManager private constructor() : Application.ActivityLifecycleCallbacks {

    companion object {
        /**
         * Created eagerly; init must run before getApplication or loadData touches the lateinit
         * application.
         */
        private val instance = DataManager()

        fun getInstance(): DataManager = instance
    }

    private lateinit var application: Application
    /**
     * Live activities in creation order: added on create, removed on destroy.
     */
    private val activities = ArrayList<Activity>()

    fun init(application: Application) {
        this.application = application
        application.registerActivityLifecycleCallbacks(this)
    }

    fun getApplication(): Application = application

    /**
     * 销毁除指定类型外的所有界面
     */
    fun finishAllActivities(vararg keep: Class<out Activity>) {
        // Iterates a copy so that removals by onActivityDestroyed cannot disturb the loop.
        for (activity in activities.toList()) {
            // Only an exact class match is kept, so subclasses of a kept type are finished too; an
            // empty keep list finishes every activity.
            if (activity.javaClass !in keep) {
                activity.finish()
            }
        }
    }

    /**
     * 加载内置字体到字体缓存
     */
    fun loadData() {
        val cache = CacheMemoryUtils.getInstance("CacheFonts", 256)
        // Loads the font once; later calls find it in the cache and skip reading the asset.
        if (cache.get<Typeface>("HarmonySans_SC_Medium") == null) {
            cache.put("HarmonySans_SC_Medium", Typeface.createFromAsset(application.assets, "fonts/HarmonySans_SC_Medium.ttf"))
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activities.add(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        activities.remove(activity)
    }

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
