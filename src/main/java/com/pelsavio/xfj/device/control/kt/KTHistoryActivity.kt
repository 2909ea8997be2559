/*
 * Shows one device's fresh-air history for a chosen year-month: a header with totals and a column
 * chart per pattern, and below it a paged list of history entries. onCreate reads the DeviceInfo
 * extra, builds the views and adapter, then starts the loads. The observers in initData and
 * getListOfAir write into headerView and historyAdapter, so those must exist first. selectDate
 * drives both the totals request and the list request. pageIndex, currentPattern and
 * deviceHistoryList carry paging state from one list response to loadMore. Tapping a column
 * reloads the list filtered by that pattern, and picking a month reruns initData.
 */
package com.pelsavio.xfj.device.control.kt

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
import com.pelsavio.xfj.common.util.DateUtil
import com.pelsavio.xfj.common.util.TimeUtil
import com.pelsavio.xfj.device.DeviceViewModel
import com.pelsavio.xfj.device.info.DeviceAirRuleActivity
import com.pelsavio.xfj.device.info.HistoryBottomDialog
import com.pelsavio.xfj.device.model.AirHistory
import com.pelsavio.xfj.device.model.DeviceDetail
import com.pelsavio.xfj.device.model.DeviceFreshAirVolume
import com.pelsavio.xfj.device.model.DeviceHistoryList
import com.pelsavio.xfj.device.model.DeviceInfo
import java.math.BigDecimal
import java.math.RoundingMode
import org.ralvanix.di.ui.chart.DiColumnView
import org.ralvanix.di.ui.recyclerview.DiItemDecoration
import org.ralvanix.di.ui.recyclerview.DiRecyclerView
import org.ralvanix.di.ui.title.DiNavigationBar

class KTHistoryActivity : DiBaseActivity() {
    private lateinit var deviceInfo: DeviceInfo
    private lateinit var viewModel: DeviceViewModel

    /**
     * Same list instance handed to DiColumnView in initRecyclerView; initColumnData clears and
     * refills it in place before asking the view to refresh.
     */
    private val chartDataList = arrayListOf<DiColumnView.DiChartData>()// 柱状图数据
    private val airHistoryList = arrayListOf<AirHistory>()// recyclerview 列表数据集


    private lateinit var historyAdapter: HistoryAdapter

    private lateinit var headerView: View
    private var pageSize = 20
    /**
     * Page numbers start at 1: reset for every fresh load, raised by loadMore before a request and
     * lowered again if that load-more returns null.
     */
    private var pageIndex = 1
    /**
     * Filter of the last successful list load, reused by loadMore so further pages keep the same
     * pattern; empty string means the request is sent with no pattern.
     */
    private var currentPattern = ""

    /**
     * Kept in hyphen form (year-month); the header shows it with the hyphen replaced by a dot.
     */
    private var selectDate = DateUtil.getCurrentYearAndMonth()// 年月
    private var createTime = "2021-08-01 15:55:33"

    /**
     * Set by each successful list response; loadMore reads its pages count, so it relies on at
     * least one response having arrived.
     */
    private lateinit var deviceHistoryList: DeviceHistoryList

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history_kt)
        viewModel = ViewModelProvider(this).get(DeviceViewModel::class.java)
        // The cast throws if the extra is missing or of another type.
        deviceInfo = intent.getSerializableExtra("deviceInfo") as DeviceInfo
        // Views and adapter are set up before any data request, because the observers write into
        // headerView and historyAdapter.
        initView()
        initRecyclerView()
        initData()
        initDetailData()
    }

    private fun initDetailData() {
        // Each non-null detail replaces createTime, which the next opening of the month dialog
        // receives.
        viewModel.getUserDevice(deviceInfo.deviceId).observe(this, object : Observer<DeviceDetail?> {
            override fun onChanged(data: DeviceDetail?) {
                data?.let {
                    createTime = it.createTime

                }
            }

        })


    }


    /**
     * Builds one bar per entry keyed by pattern with totalVolume as its value; unlike the header
     * totals, entries with freshAir false are drawn too.
     */
    private fun initColumnData(detailList: List<DeviceFreshAirVolume>) {
        chartDataList.clear()
        for (step in detailList) {
            val chartData = DiColumnView.DiChartData(
                step.pattern,
                getPatternString(step.pattern),
                step.totalVolume
            )
            chartDataList.add(chartData)
        }

        headerView.findViewById<DiColumnView>(R.id.di_column_view)
            .setDiChartDataList(chartDataList)
        headerView.findViewById<DiColumnView>(R.id.di_column_view).refresh()
    }

    private fun getPatternString(type: String): String {
        return when (type) {
            "02" -> "新风模式"
            else -> "新风模式"
        }
    }

    /**
     * Runs on create and after every month change: requests the month's totals for the header,
     * then the first unfiltered page of the list.
     */
    private fun initData() {
        // 获取总的新风量
        viewModel.totalFreshAirVolume(selectDate, deviceInfo.deviceId)
            .observe(this, object : Observer<List<DeviceFreshAirVolume>?> {
                override fun onChanged(data: List<DeviceFreshAirVolume>?) {
                    data?.let { detailList ->
                        var totalDuration = 0 //总新风时长
                        var totalVolume = 0 // 总新风量

                        // Only entries flagged freshAir count. Durations 1800 and 3600 sum to
                        // 5400, and div(5400, 3600, 1) gives 1.5 for the duration text.
                        for (item in detailList) {

                            if (item.freshAir) {
                                totalDuration += item.duration
                                totalVolume += item.totalVolume
                            }
                        }
                        headerView.findViewById<TextView>(R.id.history_total_duration).text =
                            div(totalDuration.toDouble(), 60 * 60.toDouble(), 1).toString()
                        headerView.findViewById<TextView>(R.id.history_air_total).text =
                            totalVolume.toString()

                        // 填充柱状图
                        initColumnData(detailList)
                    }
                }

            })

        // Not a load-more, so the list restarts at page 1 with no pattern filter.
        getListOfAir(selectDate, "", false)
    }

    //  获取列表页数据
    private fun getListOfAir(date: String, pattern: String, isLoadMore: Boolean) {
        // A load-more arrives here with pageIndex already raised by loadMore.
        if (!isLoadMore) {
            pageIndex = 1
        }
        viewModel.listFreshAirVolumeByPage(date, pageIndex, pageSize, deviceInfo.deviceId, pattern)
            .observe(this, object : Observer<DeviceHistoryList?> {
                override fun onChanged(data: DeviceHistoryList?) {
                    data?.let {
                        // Pattern and paging info are stored only on success, so after a failure
                        // loadMore keeps using the previous filter.
                        currentPattern = pattern
                        deviceHistoryList = it
                        // A fresh load replaces the adapter's rows; a load-more appends the new
                        // page.
                        if (!isLoadMore) {
                            historyAdapter.setNewData(it.list)
                        } else {
                            historyAdapter.setLoadMoreData(it.list)
                        }
                    }
                    // Rolls back the increment from loadMore so a retry asks for the same page. A
                    // null result on a fresh load leaves the list unchanged.
                    if (data == null && isLoadMore) {
                        pageIndex--
                        historyAdapter.loadFailed()
                    }
                }
            })
    }

    /**
     * Going through toString makes BigDecimal use each double's decimal text rather than its exact
     * binary value; the quotient is rounded HALF_UP to scale digits, and a zero divisor throws
     * ArithmeticException.
     */
    private fun div(v1: Double, v2: Double, scale: Int): Double {
        if (scale < 0) {
            throw  IllegalArgumentException("scale不能小于0")
        }
        return BigDecimal(v1.toString()).divide(
            BigDecimal(v2.toString()),
            scale,
            RoundingMode.HALF_UP
        )
            .toDouble()
    }

    private fun initRecyclerView() {
        findViewById<DiRecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(this);
        // The adapter wraps airHistoryList; the third argument turns on its load-more footer,
        // whose three views are set just below.
        historyAdapter = HistoryAdapter(this, airHistoryList, true)
        historyAdapter.setLoadingView(R.layout.load_loading_layout) //加载中view
        historyAdapter.setLoadFailedView(R.layout.load_failed_layout)//加载失败
        historyAdapter.setLoadEndView(R.layout.load_end_layout)// 加载完毕
        // Inflated without a parent and added as the adapter's header, so the totals and chart
        // scroll with the list.
        headerView =
            LayoutInflater.from(this).inflate(R.layout.history_recycler_header, null);
        historyAdapter.addHeaderView(headerView)
        headerView.findViewById<DiColumnView>(R.id.di_column_view)
            .setDiChartDataList(chartDataList)

        headerView.findViewById<DiColumnView>(R.id.di_column_view)
            .setOnItemClickListener(object : DiColumnView.OnItemClickListener {
                // A tapped column reloads the list from page 1 filtered by its pattern, keeping
                // the selected month.
                override fun onClick(pattern: String) {
                    getListOfAir(selectDate, pattern, false)
                }

            })
        headerView.findViewById<TextView>(R.id.history_bottom_date).text =
            DateUtil.getCurrentMonthAndDay(selectDate)
        val headerDateTV = headerView.findViewById<TextView>(R.id.history_date)

        // A value of the form YYYY-MM shows as YYYY.MM; showSelectTimeDialog later reads this text
        // back.
        headerDateTV.text = selectDate.replace("-", ".")
        headerDateTV.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // showSelectTimeDialog 显示选择时间弹窗
                showSelectTimeDialog(headerDateTV)
            }

        })

        // The isReload flag is ignored: a retry and a normal scroll both go through loadMore.
        historyAdapter.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(isReload: Boolean) {
                loadMore()
            }
        })

        findViewById<DiRecyclerView>(R.id.recycler_view).adapter = historyAdapter
        findViewById<DiRecyclerView>(R.id.recycler_view).overScrollMode = View.OVER_SCROLL_NEVER
        findViewById<DiRecyclerView>(R.id.recycler_view).addItemDecoration(
            DiItemDecoration(
                1,
                10
            )
        )
    }

    /**
     * Opens the month picker with the displayed date and the device's createTime. On confirm it
     * writes the dotted text and the hyphen selectDate, reloads everything, then updates the
     * bottom date label.
     */
    private fun showSelectTimeDialog(item: TextView) {
        val date = item.text.toString()
        val historyBottomDialog = HistoryBottomDialog(this, date, createTime)
        historyBottomDialog.setOnItemClickListener(object : HistoryBottomDialog.OnConfirmListener {
            override fun confirm(currentYear: String?, currentMonth: String?) {
                var year = currentYear
                var month = currentMonth
                if (year != null && year.length == 1) {
                    year = "$year"
                }
                if (month != null && month.length == 1) {
                    month = "$month"
                }
                // This dotted text is what the next dialog opening passes as its starting date.
                item.text = "$year.$month"
                selectDate = "$year-$month"
                // Reloads the header totals and resets the list to page 1 with no pattern.
                initData()

                headerView.findViewById<TextView>(R.id.history_bottom_date).text =
                    DateUtil.getCurrentMonthAndDay(selectDate)
            }

        })
        historyBottomDialog.show()

    }

    private fun loadMore() {
        // With pages = 3: from pageIndex 2 it requests page 3, and at pageIndex 3 it makes no
        // request and shows the end text instead.
        if (pageIndex < deviceHistoryList.pages) {
            pageIndex++
            getListOfAir(
                selectDate,
                currentPattern,
                true
            )
        } else {
            // 说明到底了
            if (findViewById<TextView>(R.id.start_loading) != null) {
                // Guarded because findViewById returns null when no view with this id is currently
                // in the hierarchy.
                findViewById<TextView>(R.id.start_loading).text =
                    "没有更多数据了"
            }
        }
    }

    private fun initView() {
        findViewById<DiNavigationBar>(R.id.nav_bar).setTitle(
            "历史记录"
        )
        findViewById<DiNavigationBar>(R.id.nav_bar).titleView?.setTextColor(
            resources.getColor(
                R.color.color_text
            )
        )
        findViewById<DiNavigationBar>(R.id.nav_bar).setNavListener(View.OnClickListener {
            onBackPressed()
        }, false)
        findViewById<DiNavigationBar>(R.id.nav_bar).backView?.setImageResource(
            R.drawable.ic_back_new
        )
        findViewById<DiNavigationBar>(R.id.nav_bar).titleView?.typeface =
            BRIApplication.typefaceHarmonyOS_Sans_SC_Medium

        findViewById<TextView>(R.id.device_history_rule).setOnClickListener {
            val intent = Intent(this, DeviceAirRuleActivity::class.java)
            // The product type travels in the Intent's type field, not as an extra.
            intent.type = ProductType.PRODUCT_TYPE_XFJ.productType
            startActivity(intent)
        }
    }

    // item 显示逻辑
    inner class HistoryAdapter(
        context: Context,
        dataList: List<AirHistory>,
        isLoadMore: Boolean
    ) :
        CommonBaseAdapter<AirHistory>(context, dataList, isLoadMore) {
        // item 布局
        override fun getItemLayoutId(): Int {
           return R.layout.history_recycler_item
        }

        /**
         * Binds one row: the icon for the pattern, the elapsed time, the time range and the volume
         * in m³.
         */
        override fun convert(holder: ViewHolder, data: AirHistory, position: Int) {
            // Patterns other than "01" give 0, which clears the icon.
            val modeIconResId = parseResIdOfPattern(data)
            holder.getView<ImageView>(R.id.history_item_model).setImageResource(modeIconResId)
            // 获取 历史记录持续时间
            val duration =
                TimeUtil.parseToMilliseconds(data.finishTime) - TimeUtil.parseToMilliseconds(
                    data.beginTime
                )
            // Milliseconds are truncated to whole seconds; a 3725000 ms gap becomes 3725 s.
            val durationItem = parseTime((duration / 1000).toInt())
            holder.getView<TextView>(R.id.history_item_duration).text = durationItem
            // Shows the dotted begin time, then "-" and the part of finishTime after its first
            // space; finishTime must contain a space or the [1] index throws.
            holder.getView<TextView>(R.id.history_item_time).text =
                data.beginTime.replace("-", ".") + "-" + data.finishTime.split(" ")[1]
            holder.getView<TextView>(R.id.history_item_volume).text = "${data.volume}m³"
        }


        /**
         * 获取对应模式的 ic 资源文件
         */
        private fun parseResIdOfPattern(item: AirHistory): Int {
            return when (item.pattern) {
                "01" -> {
                    R.drawable.ic_history_mode_02
                }
                else -> 0
            }

        }

        /**
         * Splits seconds into hours, minutes and seconds and skips zero parts: 3725 gives 1, 2 and
         * 5, while 3600 gives only the hour part and 0 gives an empty string.
         */
        private fun parseTime(sec: Int): String {
            val hour = sec / 60 / 60
            val minute = sec % 3600 / 60
            val second = sec % 3600 % 60
            var timeStr = ""

            if(hour!=0){
                timeStr += "${hour}小时"
            }
            if (minute!=0){
                timeStr += "${minute}分钟"
            }
            if (second!=0){
                timeStr += "${second}秒"
            }
            return timeStr
        }
    }
}
