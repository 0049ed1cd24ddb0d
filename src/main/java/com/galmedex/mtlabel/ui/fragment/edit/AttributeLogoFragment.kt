/*
 * Lets the user pick a logo from categories loaded over HTTP. updateUi fetches the categories once
 * and caches them in two parallel structures: tab names in categoryNames and logo lists in
 * logoMap, both keyed by position. Choosing a tab swaps the logo list by that position. Clicking a
 * logo sends its image URL to the host as an event. A progress bar and a retry button show the
 * request state, and retry simply runs updateUi again.
 */
package com.galmedex.mtlabel.ui.fragment.edit

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.galmedex.mtlabel.app.BaseFormFragment
import com.hjq.http.listener.OnHttpListener
import com.hjq.http.EasyHttp
import com.hjq.shape.view.ShapeButton
import com.galmedex.base.BaseAdapter
import com.galmedex.mtlabel.R
import com.galmedex.mtlabel.http.api.LogoApi
import com.galmedex.mtlabel.http.model.HttpData
import com.galmedex.mtlabel.ui.activity.LabelEditActivity
import com.galmedex.mtlabel.ui.adapter.BottomTabAdapter
import com.galmedex.mtlabel.ui.adapter.LogoAdapter
import com.galmedex.mtlabel.ui.model.LogoModel
import com.galmedex.mtlabel.widget.StatusLayout
import okhttp3.Call

class AttributeLogoFragment : BaseFormFragment<LabelEditActivity>(), BottomTabAdapter.OnTabSelectedListener {

    init {
        val bundle = Bundle()
        bundle.putBoolean("refresh", true)
        setArguments(bundle)
    }

    private var statusLayout: StatusLayout? = null
    private var categoryRecycler: RecyclerView? = null
    private var logoRecycler: RecyclerView? = null
    private var progressBar: ProgressBar? = null
    private var retryButton: ShapeButton? = null

    private val categoryNames: MutableList<String> = ArrayList()
    /**
     * Keys are category positions in response order (0, 1, 2...), the same positions as the names
     * in categoryNames. A value may be null.
     */
    private val logoMap: MutableMap<Int, List<LogoModel>?> = LinkedHashMap()

    private var tabAdapter: BottomTabAdapter? = null
    private var logoAdapter: LogoAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.edit_attribute_logo_fragment
    }

    /**
     * The fetch runs only when either cache is empty. Otherwise both adapters are rebound from the
     * caches and the first category is shown.
     */
    override fun updateUi() {
        if (logoMap.isEmpty() || categoryNames.size <= 0) {
            EasyHttp.get(this).api(LogoApi()).request(object : OnHttpListener<HttpData<List<LogoApi.Bean>>> {

                override fun onSucceed(data: HttpData<List<LogoApi.Bean>>?) {
                    // A null response or null content leaves both caches empty, so the next
                    // updateUi or retry fetches again.
                    data?.content?.let {
                        // The third category returned is stored under key 2, matching its position
                        // in categoryNames and in the tab list.
                        var categoryIndex = 0
                        for (category in it) {
                            logoMap[categoryIndex++] = category.content
                            // A null menu name becomes an empty tab label, so the name list keeps
                            // one entry for each category.
                            categoryNames.add(category.menuName ?: "")
                        }

                        tabAdapter?.setData(categoryNames)
                        // The first category's logos are shown by default. For an empty response
                        // logoMap[0] is null, and that null goes to setData.
                        logoAdapter?.setData(logoMap[0])
                    }
                }

                // Retry is hidden while loading. onEnd hides the progress bar on success and on
                // failure, and onFail shows the retry button again.
                override fun onStart(call: Call?) {
                    retryButton?.visibility = View.GONE
                    progressBar?.visibility = View.VISIBLE
                }

                override fun onEnd(call: Call?) {
                    progressBar?.visibility = View.GONE
                }

                override fun onFail(e: Exception?) {
                    retryButton?.visibility = View.VISIBLE
                }
            })
        } else {
            // Categories are already loaded, only rebind them
            tabAdapter?.setData(categoryNames)
            logoAdapter?.setData(logoMap[0])
        }
    }

    override fun initViews() {
        statusLayout = findViewById(R.id.hl_status_hint)
        categoryRecycler = findViewById(R.id.rv_category)
        logoRecycler = findViewById(R.id.rv_logo)
        progressBar = findViewById(R.id.progress_bar)
        retryButton = findViewById(R.id.btn_retry)

        // categoryRecycler shows the tab names through tabAdapter, and logoRecycler shows the
        // chosen tab's logos through logoAdapter.
        tabAdapter = BottomTabAdapter(getAttachActivity()!!, BottomTabAdapter.MODE_TEXT, false)
        logoAdapter = LogoAdapter(getAttachActivity()!!)
        logoAdapter?.setOnItemClickListener(object : BaseAdapter.OnItemClickListener {
            override fun onItemClick(recyclerView: RecyclerView?, itemView: View?, position: Int) {
                val item: LogoModel? = logoAdapter?.getItem(position)

                item?.let {
                    val bundle = Bundle()
                    bundle.putString("imageUrl", it.imageUrl)

                    // The chosen logo reaches the host only as a logoSelect event that carries its
                    // imageUrl.
                    sendEvent("logoSelect", bundle)
                }
            }
        })

        categoryRecycler?.adapter = tabAdapter
        logoRecycler?.adapter = logoAdapter

        tabAdapter?.setOnTabListener(this)
        setOnClickListener(retryButton)
    }

    override fun onTabSelected(recyclerView: RecyclerView?, position: Int): Boolean {
        // Tab positions match the logoMap keys. A position with no entry passes null to the
        // adapter.
        logoAdapter?.setData(logoMap[position])
        return true
    }

    override fun onClick(v: View) {
        // Retry reruns updateUi, which fetches again because the caches stay empty after a
        // failure.
        if (v == retryButton) {
            updateUi()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The fragment is removed as the tab adapter's listener when it is destroyed.
        tabAdapter?.setOnTabListener(null)
    }
}
