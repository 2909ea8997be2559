/*
 * Shows one device's fresh-air usage for a chosen year and month: a header with total duration,
 * total volume and a per-pattern column chart, then a paged list of single run records. onCreate
 * reads deviceId and deviceModel from the intent, then builds the navigation bar and the list with
 * its header before requesting data, because initData writes into headerView, which
 * initRecyclerView inflates. The view model returns the totals and each page of records as
 * LiveData observed by this activity. The chart click, the month dialog and the load-more callback
 * all feed selectDate, currentPattern and pageIndex into getListOfAir. Picking a month reruns
 * initData, and tapping a chart column restarts the list filtered by that pattern.
 */
package com.pelsavio.xfj.device

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager

import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.common.ui.component.adapter.ViewHolder
import com.pelsavio.common.ui.component.adapter.base.CommonBaseAdapter
import com.pelsavio.common.ui.component.adapter.interfaces.OnLoadMoreListener
import com.pelsavio.common.view.icfont.HarmonyOSSansSCRegularFontTextView
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.device.model.AirHistory
import com.pelsavio.xfj.device.model.DeviceFreshAirVolume
import com.pelsavio.xfj.device.model.DeviceHistoryList
import com.pelsavio.xfj.util.DateUtil
import com.pelsavio.xfj.util.TimeUtil

import java.math.BigDecimal
import java.util.ArrayList

import org.ralvanix.di.ui.chart.DiColumnView
import org.ralvanix.di.ui.recyclerview.DiItemDecoration
import org.ralvanix.di.ui.recyclerview.DiRecyclerView
import org.ralvanix.di.ui.title.DiNavigationBar

/**
 * 设备使用历史记录
 */
class DeviceHistoryActivity : DiBaseActivity() {

    private lateinit var viewModel: DeviceViewModel
    private var deviceId: String? = null
    private var deviceModel: String? = null
    private lateinit var headerView: View
    /**
     * The column view is given this same list, and initColumnData refills it in place.
     */
    private val chartDataList: MutableList<DiColumnView.DiChartData?> = ArrayList()
    /**
     * Backing list handed to HistoryAdapter, which fills it through setNewData and
     * setLoadMoreData.
     */
    private val airHistoryList: MutableList<AirHistory?> = ArrayList()
    private var pageSize = 20
    /**
     * Page numbers start at 1; every request that is not a load-more resets this to 1, and only
     * loadMore increments it.
     */
    private var pageIndex = 1
    /**
     * Set only when a page response arrives, so loadMore reuses the filter of the last answered
     * request.
     */
    private var currentPattern = ""
    /**
     * Assigned from the first page response; loadMore reads its pages count, so it must be set
     * before the user scrolls to the end.
     */
    private lateinit var deviceHistoryList: DeviceHistoryList
    /**
     * Year and month joined by a dash, as the dialog also builds it; it is passed to both
     * view-model queries.
     */
    private var selectDate = DateUtil.getCurrentYearAndMonth()
    private lateinit var historyAdapter: HistoryAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history_device)
        viewModel = ViewModelProvider(this)[DeviceViewModel::class.java]
        deviceId = intent.getStringExtra("deviceId")
        deviceModel = intent.getStringExtra("deviceModel")
        initView()
        initRecyclerView()
        initData()
    }

    /**
     * Builds one chart entry per returned item, labelled through getPatternString and valued by
     * totalVolume, then pushes the list to the column view and redraws it.
     */
    private fun initColumnData(it: MutableList<DeviceFreshAirVolume>) {
        chartDataList.clear()
        for (item in it) {
            val chartData = DiColumnView.DiChartData(
                item.pattern,
                getPatternString(item.pattern),
                item.totalVolume
            )
            chartDataList.add(chartData)
        }
        headerView.findViewById<DiColumnView>(R.id.di_column_view).diChartDataList = chartDataList
        headerView.findViewById<DiColumnView>(R.id.di_column_view).refresh()
    }

    /**
     * 获取模式
     * "01" 智能模式
     * "02" 新风模式
     * "03" 净化模式
     * "07" 节能模式
     * "04" 送风模式
     * "05" 排风模式
     * "06" 除味模式
     * "08" 除湿模式
     * "09" 新风除湿模式
     */
    private fun getPatternString(pattern: String): String {
        // Any code not listed, including an empty one, falls through to the unknown-mode label.
        return when (pattern) {
            "01" -> "智能模式"
            "02" -> "新风模式"
            "03" -> "净化模式"
            "04" -> "送风模式"
            "05" -> "排风模式"
            "06" -> "除味模式"
            "07" -> "节能模式"
            "08" -> "除湿模式"
            "09" -> "新风除湿模式"
            else -> "未知模式"
        }
    }

    private fun initData() {
        deviceId?.let { did ->
            viewModel.totalFreshAirVolume(selectDate, did)
                .observe(this, Observer<MutableList<DeviceFreshAirVolume>> {
                    it?.let {
                        // Only items with freshAir set add to these totals, while the chart below
                        // still receives every item.
                        var time = 0
                        var vol = 0
                        //新风使用总时长
                        for (item in it) {
                            if (item.freshAir) {
                                time += item.duration
                                vol += item.totalVolume
                            }
                        }
                        // Duration is divided by 3600 and rounded to one decimal, so 5400 becomes
                        // 1.5.
                        headerView.findViewById<TextView>(R.id.history_total_duration).text =
                            div(time.toDouble(), 3600.0, 1).toString()
                        //新风送风总量
                        headerView.findViewById<TextView>(R.id.history_air_total).text =
                            vol.toString()
                        initColumnData(it)
                    }

                })
            // The first page is requested right away, without waiting for the totals to arrive.
            getListOfAir(selectDate, "", false)
        }
    }

    private fun getListOfAir(date: String, pattern: String, loadMore: Boolean) {
        // Without a device id nothing is requested, which makes the non-null assertion below hold.
        deviceId ?: return
        if (!loadMore) {
            pageIndex = 1
        }
        viewModel.listFreshAirVolumeByPage(date, pageIndex, pageSize, deviceId!!, pattern)
            .observe(this, Observer<DeviceHistoryList> {
                it?.let {
                    currentPattern = pattern;
                    deviceHistoryList = it
                    // A fresh query replaces the adapter's rows, and a load-more appends to them.
                    if (!loadMore) {
                        historyAdapter.setNewData(it.list)
                    } else {
                        historyAdapter.setLoadMoreData(it.list)
                    }
                }

            })
    }

    /**
     * 提供(相对)精确的除法运算
     *
     * @param v1    被除数
     * @param v2    除数
     * @param scale 精确度
     * @return 两个参数的商
     */
    private fun div(v1: Double, v2: Double, scale: Int): Double {
        // The doubles go through toString so that BigDecimal works on their decimal text instead
        // of their exact binary value; with HALF_UP and scale 1, 4500 divided by 3600 (1.25) gives
        // 1.3.
        if (scale < 0) {
            throw IllegalArgumentException("scale不能小于0")
        }
        val b1 = BigDecimal(v1.toString())
        val b2 = BigDecimal(v2.toString())
        return b1.divide(b2, scale, BigDecimal.ROUND_HALF_UP).toDouble()
    }

    private fun initRecyclerView() {
        findViewById<DiRecyclerView>(R.id.recycler_view).layoutManager =
            LinearLayoutManager(this)
        // Load-more is turned on here, and the loading, failed and end footers are set right
        // after.
        historyAdapter = HistoryAdapter(this, airHistoryList, true)
        historyAdapter.setLoadingView(R.layout.load_loading_layout)
        historyAdapter.setLoadFailedView(R.layout.load_failed_layout)
        historyAdapter.setLoadEndView(R.layout.load_end_layout)
        // Inflated without a parent and added as the adapter's header, so the chart and the date
        // labels scroll with the list.
        headerView =
            LayoutInflater.from(this).inflate(R.layout.history_recycler_header, null)
        historyAdapter.addHeaderView(headerView)

        headerView.findViewById<DiColumnView>(R.id.di_column_view)
            .setDiChartDataList(chartDataList)
        headerView.findViewById<DiColumnView>(R.id.di_column_view)
            .onItemClickListener = object : DiColumnView.OnItemClickListener {
            // The clicked column's string becomes the pattern filter, and the list restarts at
            // page 1 for the current month.
            override fun onClick(model: String) {
                getListOfAir(selectDate, model, false)
            }
        }
        val tvCurrentDate = headerView.findViewById<TextView>(R.id.history_bottom_date)
        tvCurrentDate.text = DateUtil.getCurrentMonthAndDay(selectDate)
        val tvDate = headerView.findViewById<TextView>(R.id.history_date)
        // The header shows the same year-month with a dot in place of the dash.
        tvDate.text = selectDate.replace("-", ".")
        tvDate.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                showSelectTimeDialog(tvDate)

            }
        })
        historyAdapter.onLoadMoreListener = object : OnLoadMoreListener {
            override fun onLoadMore(isReload: Boolean) {
                loadMore()
            }
        }
        findViewById<DiRecyclerView>(R.id.recycler_view).adapter = historyAdapter
        findViewById<DiRecyclerView>(R.id.recycler_view).overScrollMode =
            View.OVER_SCROLL_NEVER
        findViewById<DiRecyclerView>(R.id.recycler_view).addItemDecoration(
            DiItemDecoration(1, 10)
        )
    }

    //显示选择时间的弹窗
    private fun showSelectTimeDialog(item: TextView) {
        //当前日期 年月
        var title = item.text.toString()
        // The dialog opens with the month label currently shown.
        var dialog = HistoryBottomDialog(this, title)
        dialog.setOnItemClickListener(object :
            HistoryBottomDialog.OnConfirmListener {
            override fun confirm(year: String?, month: String?) {
                var curYear = year;
                var curMonth = month;
                if (curYear?.length == 1) {
                    curYear = "$curYear"
                }
                if (curMonth?.length == 1) {
                    curMonth = "$curMonth"
                }
                // The label uses a dot and selectDate a dash, matching the formats set in
                // initRecyclerView.
                item.text = "$curYear.$curMonth"
                selectDate = "$curYear-$curMonth"
                // Reloads the totals, chart and first unfiltered page for the new month.
                initData()
                //重新选择时间中的月日
                var tvCurrentDate = headerView.findViewById<TextView>(R.id.history_bottom_date)
                tvCurrentDate.text = DateUtil.getCurrentMonthAndDay(selectDate)
            }
        })
        dialog.show()
    }

    private fun loadMore() {
        // With pages equal to 3 and pageIndex at 3, no request is made and the footer text is
        // changed.
        if (pageIndex < deviceHistoryList.pages) {
            pageIndex++
            getListOfAir(selectDate, currentPattern, true)
        } else {
            // The footer view is looked up in the whole activity and checked for null before its
            // text is set.
            if (findViewById<TextView>(R.id.start_loading) != null) {
                findViewById<TextView>(R.id.start_loading).text = "没有更多数据了"
            }
        }
    }

    inner class HistoryAdapter(
        context: Context,
        entities: MutableList<AirHistory?>,
        isOpenLoadMore: Boolean
    ) :
        CommonBaseAdapter<AirHistory>(context, entities, isOpenLoadMore) {
        override val itemLayoutId: Int
            get() = R.layout.history_recycler_item

        override fun convert(holder: ViewHolder, item: AirHistory, position: Int) {
            holder.getView<ImageView>(R.id.history_item_model)
                .setImageResource(parseResIdOfPattern(item))
            // Run length in whole seconds, found from the parsed begin and finish times.
            val ti =
                (TimeUtil.parseToMilliseconds(item.finishTime) - TimeUtil.parseToMilliseconds(
                    item.beginTime
                )) / (1000)
            val useTime = parseTime(ti.toInt())
            holder.getView<TextView>(R.id.history_item_duration).text = useTime
            // Shows the begin time with dots, then only the part of finishTime after its first
            // space, so finishTime must contain a space.
            holder.getView<TextView>(R.id.history_item_time).text =
                "${item.beginTime.replace("-", ".")}-${
                item.finishTime.split(" ")[1]
                }"
            holder.getView<TextView>(R.id.history_item_volume).text = "${item.volume}m³"
        }

        private fun parseTime(time: Int): String {
            // Splits seconds into hours, minutes and seconds and leaves out zero parts; 3725 gives
            // 1 hour 2 minutes 5 seconds, and 0 gives an empty string.
            val h = time / 3600
            val h_left = time % 3600
            val m = h_left / 60
            val m_left = h_left % 60
            var result = ""
            if (h != 0) {
                result += "${h}小时"
            }
            if (m != 0) {
                result += "${m}分钟"
            }
            if (m_left != 0) {
                result += "${m_left}秒"
            }
            return result
        }

        private fun parseResIdOfPattern(item: AirHistory): Int {
            /**
             * "01" 智能模式
             * "02" 新风模式
             * "03" 净化模式
             * "07" 节能模式
             * "04" 送风模式
             * "05" 排风模式
             * "06" 除味模式
             * "08" 除湿模式
             */
            return when {
                item.pattern == "01" -> {
                    R.drawable.ic_history_mode_01
                }
                item.pattern == "02" -> {
                    // For this one device model, pattern 02 shows the mode 04 icon.
                    if (deviceModel != null && "EH-Z-7B200F-HET" == deviceModel) {
                        R.drawable.ic_history_mode_04
                    } else {
                        R.drawable.ic_history_mode_02
                    }
                }
                item.pattern == "03" -> {
                    R.drawable.ic_history_mode_03
                }
                item.pattern == "04" -> {
                    R.drawable.ic_history_mode_04
                }
                item.pattern == "05" -> {
                    R.drawable.ic_history_mode_06
                }
                item.pattern == "06" -> {
                    R.drawable.ic_history_mode_06
                }
                item.pattern == "07" -> {
                    R.drawable.ic_history_mode_07
                }
                else -> {
                    // Codes not matched above return 0 as the resource id.
                    0
                }
            }
        }

    }

    private fun initView() {
        // Sets the navigation bar's title, colour, back icon and typeface.
        findViewById<DiNavigationBar>(R.id.nav_bar).title = "历史记录"
        findViewById<DiNavigationBar>(R.id.nav_bar).titleView?.setTextColor(
            resources.getColor(
                R.color.color_text
            )
        )
        // The back control goes through onBackPressed.
        findViewById<DiNavigationBar>(R.id.nav_bar).setNavListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        }, false)

        findViewById<DiNavigationBar>(R.id.nav_bar).backView?.setImageResource(R.drawable.ic_back_new)
        findViewById<DiNavigationBar>(R.id.nav_bar).titleView?.typeface =
            BRIApplication.getTypefaceHarmonyOS_Sans_SC_Medium()

        // The rule label opens DeviceAirRuleActivity.
        findViewById<HarmonyOSSansSCRegularFontTextView>(R.id.device_history_rule).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val intent = Intent(this@DeviceHistoryActivity, DeviceAirRuleActivity::class.java)
                    startActivity(intent)
                }

            })

    }
}
