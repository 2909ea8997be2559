/*
 * Shows one device's fresh-air history for a selected month: a header with a column chart and
 * totals, then a paged list of run records. onCreate reads the device id and model from the
 * intent, builds the navigation bar and the RecyclerView with its header, and then requests
 * monthly per-pattern totals, the first record page and the device detail. selectDate, pageIndex
 * and currentPattern are state shared by all requests. Picking a month reruns initData, tapping a
 * chart column reloads page one filtered by that pattern, and reaching the list end asks loadMore
 * for the next page. initRecyclerView runs before initData so headerView exists before any
 * observer writes into it.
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
import com.pelsavio.xfj.common.enums.command.XfjCommand
import com.pelsavio.xfj.common.util.DateUtil
import com.pelsavio.xfj.common.util.TimeUtil
import com.pelsavio.xfj.device.DeviceViewModel
import com.pelsavio.xfj.device.model.AirHistory
import com.pelsavio.xfj.device.model.DeviceDetail
import com.pelsavio.xfj.device.model.DeviceFreshAirVolume
import com.pelsavio.xfj.device.model.DeviceHistoryList
import java.math.BigDecimal
import java.util.Locale
import org.ralvanix.di.ui.chart.DiColumnView
import org.ralvanix.di.ui.recyclerview.DiItemDecoration
import org.ralvanix.di.ui.recyclerview.DiRecyclerView
import org.ralvanix.di.ui.title.DiNavigationBar

class DeviceHistoryActivity : DiBaseActivity() {

    private lateinit var viewModel: DeviceViewModel
    private lateinit var historyAdapter: HistoryAdapter
    private val chartDataList = arrayListOf<DiColumnView.DiChartData>()
    private lateinit var headerView: View
    private val airHistoryList = arrayListOf<AirHistory>()
    /**
     * pageIndex is 1-based. A fresh load resets it to 1, loadMore advances it, and a failed
     * load-more steps it back.
     */
    private var pageSize = 20
    private var pageIndex = 1
    /**
     * This is the pattern filter of the last page that arrived, and loadMore reuses it so later
     * pages keep the same filter. initData passes an empty string.
     */
    private  var currentPattern = ""
    /**
     * Holds the last page response, whose pages count loadMore reads to decide whether another
     * page exists.
     */
    private lateinit var deviceHistoryList: DeviceHistoryList
    /**
     * Holds the month in year-dash-month form, as confirm builds it; the header shows it with dots
     * instead of dashes.
     */
    private var selectDate = DateUtil.getCurrentYearAndMonth()
    private var deviceId: String? = null
    private var deviceModel: String? = null
    /**
     * Passed to the month dialog, and replaced by initDetailData once the device detail arrives.
     */
    private var createTime = "2021-08-01 15:55:33"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history_device)
        viewModel = ViewModelProvider(this).get(DeviceViewModel::class.java)
        deviceId = intent.getStringExtra("deviceId")
        deviceModel = intent.getStringExtra("deviceModel")
        initView()
        initRecyclerView()
        initData() //请求列表接口
        initDetailData()
    }

    /**
     * Runs only when a device id was supplied, and keeps the device's creation time for the month
     * picker.
     */
    private fun initDetailData(){
        deviceId ?: return
        viewModel.getUserDevice(deviceId!!).observe(this, object : Observer<DeviceDetail?>{
            override fun onChanged(device: DeviceDetail?) {
                createTime = device!!.createTime
            }

        })
    }

    /**
     * Clears first so a new month replaces the bars rather than adding to them. Each entry becomes
     * one bar keyed by its raw pattern code, labelled by getPatternString and sized by
     * totalVolume.
     */
    private fun initColumnData(list: List<DeviceFreshAirVolume>) {
        chartDataList.clear()
        for (i in list.indices) {
            val diChartData = DiColumnView.DiChartData(list[i].pattern,getPatternString(list[i].pattern),list[i].totalVolume)
            chartDataList.add(diChartData)
        }
        headerView.findViewById<DiColumnView>(R.id.di_column_view).setDiChartDataList(chartDataList)
        headerView.findViewById<DiColumnView>(R.id.di_column_view).refresh()

    }

    /**
     * Upper-casing makes codes case-insensitive, so "8a" matches "8A". The 8x codes label the
     * defrost variants of the matching 0x modes, and any other code gets the fallback label.
     */
    private fun getPatternString(pattern: String) = when (pattern.uppercase(Locale.ROOT)) {
        "01" -> "智能"
        "02" -> "新风"
        "03" -> "净化"
        "04" -> "送风"
        "05" -> "排风"
        "06" -> "除味"
        "07" -> "节能"
        "08" -> "除湿"
        "09" -> "新风除湿"
        "81" -> "智能除霜"
        "82" -> "新风除霜"
        "83" -> "净化除霜"
        "84" -> "送风除霜"
        "85" -> "排风除霜"
        "86" -> "除味除霜"
        "87" -> "节能除霜"
        "88" -> "除湿除霜"
        "89" -> "新湿除霜"
        "8A" -> "睡眠除霜"
        "0A" -> "睡眠"
        else -> "未知模式"
    }

    /**
     * Makes two requests for selectDate: monthly totals for the header and chart, and page one of
     * the list with an empty pattern. Both are skipped without a device id.
     */
    private fun initData() {

        // 查询每条柱子的 数据
        if (deviceId == null){
            return
        }
        viewModel.totalFreshAirVolume(selectDate,deviceId!!).observe(this, object : Observer<List<DeviceFreshAirVolume>?>{
            override fun onChanged(list: List<DeviceFreshAirVolume>?) {
                if (list == null) return
                // Only entries with freshAir set count toward the header totals, but every entry
                // still becomes a chart bar.
                var totalDuration = 0
                var totalAir = 0
                list.forEach {
                    if (it.freshAir){ //新风累加求和
                        totalDuration += it.duration
                        totalAir += it.totalVolume
                    }
                }
                //底部统计
                headerView.findViewById<TextView>(R.id.history_total_duration).text = div(totalDuration.toDouble(),3600.0,1).toString()
                headerView.findViewById<TextView>(R.id.history_air_total).text = totalAir.toString()
                initColumnData(list)
            }
        })
        //设置列表数据
        getListOfAir(selectDate,"",false)
    }

    /**
     * A fresh call resets to page 1 and replaces the adapter data, while a load-more call appends.
     * currentPattern and deviceHistoryList change only when a non-null page arrives.
     */
    private fun getListOfAir(date: String, pattern: String,isLoadMore:Boolean) {
        if (deviceId == null) return
        if (!isLoadMore){
            pageIndex = 1
        }
        viewModel.listFreshAirVolumeByPage(date, pageIndex, pageSize, deviceId!!,pattern).observe(this, object : Observer<DeviceHistoryList?> {
            override fun onChanged(list: DeviceHistoryList?) {
                list?.let {
                    currentPattern = pattern
                    deviceHistoryList = list
                    if (!isLoadMore){
                        historyAdapter.setNewData(list.list)
                    }else{
                        historyAdapter.setLoadMoreData(list.list)
                    }
                }
                // Undoes the increment made by loadMore, so a retry asks for the same page, and
                // shows the failed view. A null result on a fresh load leaves the list as it was.
                if (list == null && isLoadMore) {
                    pageIndex--
                    historyAdapter.loadFailed()
                }
            }
        })
    }

    /**
     * 提供（相对）精确的除法运算。当发生除不尽的情况时，由scale参数指
     *  * 定精度，以后的数字四舍五入。
     *
     *
     * @param v1 被除数
     * @param v2 除数
     * @param scale 表示表示需要精确到小数点以后几位。
     * @return 两个参数的商
     */
    private fun div(v1: Double, v2: Double, scale: Int): Double {
        // Double.toString gives BigDecimal the short decimal text rather than the full binary
        // expansion. The quotient is rounded half-up at scale digits, so 5000 / 3600 = 1.3888…
        // becomes 1.4 at scale 1.
        require(scale >= 0) { "scale不能小于0" }
        val b1 = BigDecimal(java.lang.Double.toString(v1))
        val b2 = BigDecimal(java.lang.Double.toString(v2))
        return b1.divide(b2, scale, BigDecimal.ROUND_HALF_UP).toDouble()
    }

    private fun initRecyclerView() {
        findViewById<DiRecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(this@DeviceHistoryActivity)
        historyAdapter = HistoryAdapter(this@DeviceHistoryActivity, airHistoryList, true)
        //加载更多布局
        historyAdapter.setLoadingView(R.layout.load_loading_layout)
        // 加载失败的View
        historyAdapter.setLoadFailedView(R.layout.load_failed_layout)
        //加载结束的View
        historyAdapter.setLoadEndView(R.layout.load_end_layout)

        // The header is inflated without a parent and attached as an adapter header, so all header
        // views are found through headerView and not through the activity.
        headerView = LayoutInflater.from(this@DeviceHistoryActivity).inflate(R.layout.history_recycler_header, null)
        historyAdapter.addHeaderView(headerView)
        // This is the same list object that initColumnData later refills.
        headerView.findViewById<DiColumnView>(R.id.di_column_view).setDiChartDataList(chartDataList)
        headerView.findViewById<DiColumnView>(R.id.di_column_view).setOnItemClickListener(object : DiColumnView.OnItemClickListener{
            // A tapped column reloads page one of the current month, filtered by that column's
            // pattern code.
            override fun onClick(pattern: String) {
                getListOfAir(selectDate,pattern,false)
            }

        })

        headerView.findViewById<TextView>(R.id.history_bottom_date).text = DateUtil.getCurrentMonthAndDay(selectDate)
        headerView.findViewById<TextView>(R.id.history_date).text = selectDate.replace("-", ".")
        val historyDate = headerView.findViewById<TextView>(R.id.history_date)
        historyDate.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                showSelectTimeDialog(historyDate)
            }
        })
        // The listener's flag is ignored, because loadMore itself decides whether a page remains.
        historyAdapter.setOnLoadMoreListener(object :OnLoadMoreListener{
            override fun onLoadMore(isLoadMore: Boolean) {
                loadMore()
            }
        })
        findViewById<DiRecyclerView>(R.id.recycler_view).adapter = historyAdapter
        findViewById<DiRecyclerView>(R.id.recycler_view).overScrollMode = View.OVER_SCROLL_NEVER
        findViewById<DiRecyclerView>(R.id.recycler_view).addItemDecoration(DiItemDecoration(1, 10))
    }

    /**
     * 选择时间对象
     */
    private fun showSelectTimeDialog(historyDate: TextView) {
        // The dialog starts from the month text currently shown in the header.
        var currentTime = historyDate.text.toString()
        var historyBottomDialog = HistoryBottomDialog(this@DeviceHistoryActivity,currentTime,createTime)
        historyBottomDialog.setOnItemClickListener(object : HistoryBottomDialog.OnConfirmListener{
            override fun confirm(year: String?, month: String?) {
                var y = year
                var m = month
                if (y?.length == 1){
                    y = "$y"
                }
                if (m?.length == 1){
                    m = "$m"
                }
                // The label uses a dot and the request value a dash. initData then refetches
                // totals and page one without a pattern filter.
                historyDate.text = "$y.$m"
                selectDate = "$y-$m"
                initData()
                headerView.findViewById<TextView>(R.id.history_bottom_date).text = DateUtil.getCurrentMonthAndDay(selectDate)
            }

        })
        historyBottomDialog.show()
    }

    /**
     * Requests a page only while pageIndex is below the page count of the last response; with 3
     * pages and pageIndex 3, it shows the end text instead.
     */
    private fun loadMore(){
        if (pageIndex < deviceHistoryList.pages){
            pageIndex ++
            getListOfAir(selectDate,currentPattern,true)
        } else{
            // The end text is set only if a start_loading view is currently in the activity's view
            // tree.
            if (null == findViewById<TextView>(R.id.start_loading)) return
            findViewById<TextView>(R.id.start_loading).text = "没有更多数据了"
        }
    }

    /**
     * Sets up the navigation bar, where back calls onBackPressed, and the rule link, which opens
     * DeviceAirRuleActivity.
     */
    private fun initView(){
        findViewById<DiNavigationBar>(R.id.nav_bar).setTitle("历史记录")
        findViewById<DiNavigationBar>(R.id.nav_bar).titleView?.setTextColor(resources.getColor(R.color.color_text))
        findViewById<DiNavigationBar>(R.id.nav_bar).setNavListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                onBackPressed()
            }
        },false)
        findViewById<DiNavigationBar>(R.id.nav_bar).backView?.setImageResource(R.drawable.ic_back_new)

        findViewById<DiNavigationBar>(R.id.nav_bar).titleView?.typeface = BRIApplication.getTypefaceHarmonyOS_Sans_SC_Medium()
        findViewById<TextView>(R.id.device_history_rule).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                val intent = Intent(this@DeviceHistoryActivity, DeviceAirRuleActivity::class.java)
                // The rule screen receives the product type in the intent's type field.
                intent.setType(ProductType.PRODUCT_TYPE_XFJ.productType)
                startActivity(intent)
            }

        })
    }

    /**
     * This is an inner class so that parseResIdOfPattern can read the activity's deviceModel.
     */
    inner class HistoryAdapter(
        context: Context,
        dataList: List<AirHistory>,
        isLoadMore: Boolean
    ) : CommonBaseAdapter<AirHistory>(context, dataList, isLoadMore) {

        override fun convert(holder: ViewHolder, data: AirHistory, position: Int) {
            holder.getView<ImageView>(R.id.history_item_model).setImageResource(parseResIdOfPattern(data))
            // The variable names are swapped, but the difference is still finish minus begin in
            // milliseconds, divided by 1000 to give seconds. A run from 10:00:00 to 11:30:15 gives
            // 5415, shown as 1小时30分钟15秒.
            val beginTime = TimeUtil.parseToMilliseconds(data.finishTime)
            val endTime = TimeUtil.parseToMilliseconds(data.beginTime)
            val duration = ((beginTime - endTime) / 1000).toInt()
            holder.getView<TextView>(R.id.history_item_duration).text = parseTime(duration)
            // Dashes in both timestamps become dots, and the two are joined by a dash.
            holder.getView<TextView>(R.id.history_item_time).text = "${data.beginTime.replace("-", ".")}-${data.finishTime.replace("-",".")}"
            holder.getView<TextView>(R.id.history_item_volume).text = "${data.volume}m\u00B3"
        }

        /**
         * Each normal code and its defrost code share an icon, 05/06 share an icon, and 09/0A
         * share an icon. One listed device model shows mode 02 with the mode-04 icon, and
         * unmatched codes yield 0.
         */
        private fun parseResIdOfPattern(item: AirHistory) = when (item.pattern.uppercase()) {
            XfjCommand.XFJ_MODE_01.command, XfjCommand.XFJ_MODE_81.command -> R.drawable.ic_history_mode_01
            XfjCommand.XFJ_MODE_02.command, XfjCommand.XFJ_MODE_82.command -> if (deviceModel != null && deviceModel == "EH-Z-7B200F-HET") {
                R.drawable.ic_history_mode_04
            } else {
                R.drawable.ic_history_mode_02
            }
            XfjCommand.XFJ_MODE_03.command, XfjCommand.XFJ_MODE_83.command -> R.drawable.ic_history_mode_03
            XfjCommand.XFJ_MODE_04.command, XfjCommand.XFJ_MODE_84.command -> R.drawable.ic_history_mode_04
            XfjCommand.XFJ_MODE_05.command, XfjCommand.XFJ_MODE_85.command,
            XfjCommand.XFJ_MODE_06.command, XfjCommand.XFJ_MODE_86.command -> R.drawable.ic_history_mode_06
            XfjCommand.XFJ_MODE_07.command, XfjCommand.XFJ_MODE_87.command -> R.drawable.ic_history_mode_07
            XfjCommand.XFJ_MODE_08.command, XfjCommand.XFJ_MODE_88.command -> R.drawable.ic_history_mode_08
            XfjCommand.XFJ_MODE_09.command, XfjCommand.XFJ_MODE_89.command,
            XfjCommand.XFJ_MODE_0A.command, XfjCommand.XFJ_MODE_8A.command -> R.drawable.ic_history_mode_09
            else -> 0
        }

        /**
         * 运行时间：00:00:00"秒"分时天需要换算
         */
        private fun parseTime(time: Int): String {
            val tempTime = time
            var tempStr = ""
            val day = tempTime / 24 / 60 / 60 //天数
            val hours = tempTime / 60 / 60 % 24 //小时
            val min = tempTime / 60 % 60 //分钟
            val second = tempTime % 60 //秒
            if (day != 0) {
                tempStr = "${day}天"
            }
            if (hours != 0) {
                tempStr += "${hours}小时"
            }
            if (min != 0) {
                tempStr += "${min}分钟"
            }
            if (second != 0) {
                tempStr += "${second}秒"
            }

            return tempStr
        }

        /**
         * Each record row is inflated from history_recycler_item.
         */
        override fun getItemLayoutId() = R.layout.history_recycler_item
    }
}
