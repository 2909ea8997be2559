/*
 * Shows an air purifier's monthly history: a header with total purification hours, total volume
 * and a per-mode column chart, above a paged list of individual runs. onCreate builds the views
 * first and only then starts the view-model requests, because the observers write into headerView
 * and historyAdapter, which are lateinit. The chosen month lives in selectDate and is shared by
 * the totals query, the paged list query and the month picker. The list's page state (pageIndex,
 * currentPattern, deviceHistoryList) is written by getListOfAir and read by loadMore, so a chart
 * click or month change restarts paging at page 1.
 */
package com.pelsavio.xfj.device.info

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
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.enums.ProductType
import com.pelsavio.xfj.common.enums.command.JhqCommand
import com.pelsavio.xfj.common.util.DateUtil
import com.pelsavio.xfj.common.util.TimeUtil
import com.pelsavio.xfj.device.DeviceViewModel
import com.pelsavio.xfj.device.model.AirHistory
import com.pelsavio.xfj.device.model.DeviceFreshAirVolume
import com.pelsavio.xfj.device.model.DeviceHistoryList

import java.math.BigDecimal
import java.util.Locale

import org.ralvanix.di.ui.chart.DiColumnView
import org.ralvanix.di.ui.recyclerview.DiItemDecoration
import org.ralvanix.di.ui.recyclerview.DiRecyclerView
import org.ralvanix.di.ui.title.DiNavigationBar

class JhqHistoryActivity : DiBaseActivity() {

    private lateinit var historyAdapter: HistoryAdapter
    private val chartDataList = mutableListOf<DiColumnView.DiChartData>()
    private val airHistoryList = mutableListOf<AirHistory>()


    private lateinit var headerView: View
    /**
     * Page size sent with every list request; pageIndex counts from 1.
     */
    private var pageSize = 20
    private var pageIndex = 1

    /**
     * Pattern of the last list response that arrived, reused by loadMore so extra pages keep the
     * same chart filter.
     */
    private var currentPattern = ""
    /**
     * Last page response; loadMore reads its pages count to decide whether another page exists.
     */
    private lateinit var deviceHistoryList: DeviceHistoryList

    private lateinit var viewModel: DeviceViewModel

    private var deviceId: String? = null
    private var deviceModel: String? = null

    private var selectDate = DateUtil.getCurrentYearAndMonth()

    /**
     * Default passed to the month picker until initDetailData replaces it with the device's own
     * creation time.
     */
    private var createTime = "2021-08-01 15:55:33"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history_device)

        viewModel = ViewModelProvider(this).get(DeviceViewModel::class.java)

        deviceId = intent.getStringExtra("deviceId")
        deviceModel = intent.getStringExtra("deviceModel")

        // initView and initRecyclerView must run before initData, whose observers and getListOfAir
        // use headerView and historyAdapter.
        initView()
        initRecyclerView()
        initData()

        initDetailData()
    }

    /**
     * 请求数据
     */
    private fun initDetailData() {
        deviceId?.let {
            viewModel.getUserDevice(it).observe(this, Observer { deviceDetail ->
                deviceDetail?.let { createTime = it.createTime }
            })
        }
    }

    /**
     * Rebuilds the chart from scratch on every totals response, with one column per volume entry
     * keyed by its pattern, so the chart click listener gets that pattern back.
     */
    private fun initColumnData(volumeList: List<DeviceFreshAirVolume>) {
        chartDataList.clear()
        volumeList.forEach {
            with(it) {
                val data = DiColumnView.DiChartData(
                    pattern,
                    getPatternString(pattern),
                    totalVolume
                )
                chartDataList.add(data)
            }
        }

        headerView.findViewById<DiColumnView>(R.id.di_column_view).apply {
            setDiChartDataList(chartDataList)
        }

        headerView.findViewById<DiColumnView>(R.id.di_column_view).apply {
            refresh()
        }

    }

    /**
     * Maps a mode command to the chart's column label after upper-casing it, so lower-case
     * commands still match; an unknown mode gets an empty label.
     */
    private fun getPatternString(pattern: String): String = with(pattern.uppercase(Locale.ROOT)) {
        when (this) {
            JhqCommand.JHQ_MODE_01.command -> "自动"
            JhqCommand.JHQ_MODE_02.command -> "睡眠"
            JhqCommand.JHQ_MODE_03.command -> "强劲"
            JhqCommand.JHQ_MODE_04.command -> "独立风扇"
            JhqCommand.JHQ_MODE_05.command -> "节能"
            JhqCommand.JHQ_MODE_06.command -> "净化"
            JhqCommand.JHQ_MODE_FF.command -> "手动"
            else -> ""
        }
    }

    /**
     * Called again on every month change; it re-queries the monthly totals and reloads the first
     * unfiltered page of the list.
     */
    private fun initData() {
        deviceId?.let {
            viewModel.totalFreshAirVolume(selectDate, it).observe(this, Observer { listData ->
                listData?.let { list ->
                    var totalDuration = 0
                    var totalAir = 0
                    list.forEach { data ->
                        if (!data.freshAir) {
                            totalDuration += data.duration
                            totalAir += data.totalVolume
                        }
                    }

                    // The summed duration is divided by 3600 and rounded to one decimal, e.g. 5400
                    // becomes 1.5.
                    headerView.findViewById<TextView>(R.id.history_total_duration)
                        .apply { text = div(totalDuration.toDouble(), 3600.0, 1).toString() }
                    headerView.findViewById<TextView>(R.id.history_air_total)
                        .apply { text = totalAir.toString() }
                    initColumnData(list)
                }
            })
            getListOfAir(selectDate, "", false)
        }
    }

    /**
     * Loads one page for the month and pattern; a fresh load resets to page 1 and replaces the
     * adapter data, a load-more appends.
     */
    private fun getListOfAir(date: String, pattern: String, isLoadMore: Boolean) {
        deviceId ?: return
        if (!isLoadMore) pageIndex = 1
        viewModel.listFreshAirVolumeByPage(date, pageIndex, pageSize, deviceId!!, pattern)
            .observe(this) { list ->
                list?.let {
                    currentPattern = pattern
                    deviceHistoryList = list
                    if (!isLoadMore) {
                        historyAdapter.setNewData(list.list)
                    } else {
                        historyAdapter.setLoadMoreData(list.list)
                    }
                }
                // Only a failed load-more is undone, by stepping back the page loadMore advanced
                // and showing the adapter's failed view; a failed fresh load leaves the list as it
                // was.
                if (list == null && isLoadMore) {
                    pageIndex--
                    historyAdapter.loadFailed()
                }
            }
    }

    /**
     * BigDecimal 除法
     * @param v1 被除数
     * @param v2 除数
     * @param scale 精度 保留后几位数
     */
    private fun div(v1: Double, v2: Double, scale: Int): Double {
        // The division goes through BigDecimal built from each double's string form, with HALF_UP
        // rounding at the given scale, so 3000/3600 at scale 1 gives 0.8 and 5400/3600 gives 1.5.
        require(scale >= 0) { "scale不能小于0" }
        return BigDecimal(v1.toString()).divide(
            BigDecimal(v2.toString()),
            scale,
            BigDecimal.ROUND_HALF_UP
        )
            .toDouble()
    }

    private fun initRecyclerView() {
        findViewById<DiRecyclerView>(R.id.recycler_view).apply {
            layoutManager = LinearLayoutManager(this@JhqHistoryActivity)
        }

        // The adapter shares airHistoryList and is created with load-more enabled, with its own
        // loading, failed and end footers.
        historyAdapter = HistoryAdapter(this, airHistoryList, true).apply {
            setLoadingView(R.layout.load_loading_layout)
            setLoadFailedView(R.layout.load_failed_layout)
            setLoadEndView(R.layout.load_end_layout)
        }

        // The header is inflated without a parent and added to the adapter, so it scrolls with the
        // list; every later header lookup goes through headerView.
        headerView = LayoutInflater.from(this).inflate(R.layout.history_recycler_header, null)
        headerView.findViewById<TextView>(R.id.history_title).apply { text = "月净化总量" }
        headerView.findViewById<TextView>(R.id.tv_census).apply { text = "净化量统计" }
        historyAdapter.addHeaderView(headerView)

        headerView.findViewById<DiColumnView>(R.id.di_column_view).apply {
            setDiChartDataList(chartDataList)
            // Tapping a column reloads the list from page 1, filtered by that column's pattern.
            setOnItemClickListener(object : DiColumnView.OnItemClickListener {
                override fun onClick(pattern: String) {
                    getListOfAir(selectDate, pattern, false)
                }
            })
        }

        headerView.findViewById<TextView>(R.id.history_bottom_date)
            .apply { text = DateUtil.getCurrentMonthAndDay(selectDate) }

        headerView.findViewById<TextView>(R.id.history_date)
            .apply {
                // The header shows the selected month with dots instead of dashes; tapping it
                // opens the month picker, which reads this text as the current value.
                text = selectDate.replace("-", ".")

                this.setOnClickListener { showSelectTimeDialog(this) }
            }
        // The adapter calls back when the user reaches the end of the list.
        historyAdapter.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(isLoadMore: Boolean) {
                loadMore()
            }
        })

        findViewById<DiRecyclerView>(R.id.recycler_view).apply {
            adapter = historyAdapter

            overScrollMode = View.OVER_SCROLL_NEVER
            addItemDecoration(DiItemDecoration(1, 10))
        }
    }

    /**
     * 时间选择弹窗
     */
    private fun showSelectTimeDialog(item: TextView) {
        // The picker starts from the displayed month and receives createTime.
        val currentDate = item.text.toString()
        val dialog = HistoryBottomDialog(this, currentDate, createTime)
        dialog.setOnItemClickListener(object : HistoryBottomDialog.OnConfirmListener {
            override fun confirm(year: String?, month: String?) {
                var changeYear = year
                var changeMonth = month
                if (changeYear?.length == 1) {
                    changeYear = year
                }
                if (changeMonth?.length == 1) {
                    changeMonth = month
                }
                // The picked month is shown with a dot and stored in selectDate with a dash, then
                // everything for that month is reloaded.
                item.text = "$changeYear.$changeMonth"
                selectDate = "$changeYear-$changeMonth"
                initData()
                headerView.findViewById<TextView>(R.id.history_bottom_date)
                    .apply { text = DateUtil.getCurrentMonthAndDay(selectDate) }
            }
        })
        dialog.show()
    }


    private fun loadMore() {
        // Only advances while the last response reports more pages; otherwise the footer text is
        // set to a no-more-data message.
        if (pageIndex < deviceHistoryList.pages) {
            // pageIndex is advanced before the request; a failed load-more steps it back.
            ++pageIndex
            getListOfAir(selectDate, currentPattern, true)
        } else {
            findViewById<TextView>(R.id.start_loading)?.apply {
                text = "没有更多数据了"
            }
        }
    }


    /**
     * Binds each run to a mode icon, a readable duration, its begin and end times with dots
     * instead of dashes, and its volume in cubic metres.
     */
    inner class HistoryAdapter(
        context: Context, dataList: List<AirHistory>, isLoadMore: Boolean
    ) : CommonBaseAdapter<AirHistory>(context, dataList, isLoadMore) {
        override fun getItemLayoutId(): Int {
            return R.layout.history_recycler_item
        }

        override fun convert(holder: ViewHolder, data: AirHistory, position: Int) {
            val resId = parseResIdOfPattern(data)
            holder.getView<ImageView>(R.id.history_item_model)
                .setImageResource(resId)

            val finishTimeTimeMillis = TimeUtil.parseToMilliseconds(data.finishTime)
            val beginTimeMillis = TimeUtil.parseToMilliseconds(data.beginTime)
            // Duration in whole seconds, truncated from the millisecond difference of the parsed
            // times.
            val timeDiff = ((finishTimeTimeMillis - beginTimeMillis) / 1000).toInt()

            holder.getView<TextView>(R.id.history_item_duration).apply {
                text = parseTime(timeDiff)
            }
            holder.getView<TextView>(R.id.history_item_time).apply {
                text = "${data.beginTime.replace("-", ".")}-${
                    data.finishTime.replace(
                        "-",
                        "."
                    )
                }"
            }

            holder.getView<TextView>(R.id.history_item_volume).apply {
                text = "${data.volume}m³"
            }
        }

        /**
         * Modes 03 and 04 share one icon, and an unknown mode yields resource id 0.
         */
        private fun parseResIdOfPattern(item: AirHistory) = with(item) {
            when (pattern.uppercase(Locale.ROOT)) {
                JhqCommand.JHQ_MODE_01.command -> R.drawable.ic_history_clean_01
                JhqCommand.JHQ_MODE_02.command -> R.drawable.ic_history_clean_02
                JhqCommand.JHQ_MODE_03.command,
                JhqCommand.JHQ_MODE_04.command -> R.drawable.ic_history_clean_03
                JhqCommand.JHQ_MODE_05.command -> R.drawable.ic_history_mode_07
                JhqCommand.JHQ_MODE_06.command -> R.drawable.ic_history_mode_03
                JhqCommand.JHQ_MODE_FF.command -> R.drawable.ic_history_clean_ff
                else -> 0
            }
        }

        /**
         * Splits seconds into days, hours, minutes and seconds and skips zero parts, e.g. 90061
         * gives 1天1小时1分钟1秒 and 3600 gives 1小时; zero gives an empty string.
         */
        private fun parseTime(time: Int): String {
            var str = ""
            val day = time / (24 * 60 * 60)
            val hour = (time % (24 * 60 * 60)) / 3600
            val minute = time % 3600 / 60
            val second = time % 60
            if (day != 0) str += "$day" + "天"
            if (hour != 0) str += "$hour" + "小时"
            if (minute != 0) str += "$minute" + "分钟"
            if (second != 0) str += "$second" + "秒"
            return str
        }
    }

    /**
     * Configures the navigation bar's title, colour, font and back button, and opens the rule
     * page.
     */
    private fun initView() {
        findViewById<DiNavigationBar>(R.id.nav_bar).apply { setTitle("历史记录") }

        findViewById<DiNavigationBar>(R.id.nav_bar).titleView
            ?.apply { setTextColor(resources.getColor(R.color.color_text)) }

        findViewById<DiNavigationBar>(R.id.nav_bar).apply {
            setNavListener({
                onBackPressed()
            }, false)
        }
        findViewById<DiNavigationBar>(R.id.nav_bar).backView
            ?.apply { setImageResource(R.drawable.ic_back_new) }
        findViewById<DiNavigationBar>(R.id.nav_bar).titleView
            ?.apply { typeface = BRIApplication.getTypefaceHarmonyOS_Sans_SC_Medium() }


        findViewById<TextView>(R.id.device_history_rule).setOnClickListener {
            startActivity(
                Intent(
                    this,
                    DeviceAirRuleActivity::class.java
                ).apply {
                    // The rule screen receives the purifier product type through the intent's type
                    // field.
                    this.type = ProductType.PRODUCT_TYPE_JHQ.productType
                })
        }
    }
}
