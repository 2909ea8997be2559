/*
 * Shows a two-pane category picker: the left list shows category names and the right list shows
 * each category with its product series in a three-column grid. Both adapters are built from
 * deviceCategoryList, which initCategoryData refills from the view model's LiveData before
 * notifying both. Tapping a left row scrolls the right list to the same index, and scrolling the
 * right list moves the left highlight back in step. Tapping a series opens DeviceModelActivity
 * with that category's type and the chosen series.
 */
package com.pelsavio.xfj.device.add

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelsavio.common.ext.loadUrl
import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.device.DeviceViewModel
import com.pelsavio.xfj.device.model.DeviceCategory
import com.pelsavio.xfj.device.model.ProductCategory
import com.pelsavio.xfj.device.model.ProductSeries
import com.google.gson.Gson
import java.io.Serializable
import org.ralvanix.adapter.BaseQuickAdapter
import org.ralvanix.adapter.viewholder.BaseViewHolder
import org.ralvanix.di.ui.recyclerview.DiRecyclerView
import org.ralvanix.di.ui.title.DiNavigationBar

class DeviceCategoryActivity : DiBaseActivity() {
    private lateinit var viewModel: DeviceViewModel
    private lateinit var leftAdapter: LeftAdapter
    private lateinit var rightAdapter: RightAdapter
    /**
     * Both adapters are built from this one list, and the observer clears and refills it in place
     * rather than replacing it, then notifies both adapters.
     */
    private var deviceCategoryList: MutableList<DeviceCategory> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_category)
        viewModel = ViewModelProvider(this).get(DeviceViewModel::class.java)
        initNav()
        initView()
        // Must run after initView, because the observer calls notifyDataSetChanged on the lateinit
        // adapters that initView creates.
        initCategoryData()
    }

    private fun initView() {
        rightAdapter = RightAdapter(deviceCategoryList)
        leftAdapter = LeftAdapter(deviceCategoryList)

        // 添加适配器
        findViewById<DiRecyclerView>(R.id.recycler_view_left).setAdapter(leftAdapter)
        findViewById<DiRecyclerView>(R.id.recycler_view_right).setAdapter(rightAdapter)

        // 添加布局管理器
        findViewById<DiRecyclerView>(R.id.recycler_view_left).layoutManager =
            LinearLayoutManager(this)
        findViewById<DiRecyclerView>(R.id.recycler_view_right).layoutManager =
            LinearLayoutManager(this)

        // 监听左侧联动右侧列表
        leftAdapter.setOnItemClickListener { _, _, selectPos ->
            leftAdapter.selectPos = selectPos
            // 点击左则列表滚到到相应的列表位置
            (findViewById<DiRecyclerView>(R.id.recycler_view_right)
                .layoutManager as LinearLayoutManager)
                .scrollToPositionWithOffset(selectPos, 0)
            // Redraws every left row so the old highlight clears and the new one appears, since
            // convert compares each row's position with selectPos.
            leftAdapter.notifyDataSetChanged()
        }

        // 监听右侧联动左侧列表
        findViewById<DiRecyclerView>(R.id.recycler_view_right)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // The normal-scroll branch in onScrolled changes selectPos without redrawing,
                    // so the new highlight first shows up here, when a fling starts settling.
                    if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                        leftAdapter.notifyDataSetChanged()
                    }
                }

                // Called on each scroll step, so selectPos follows the right list continuously;
                // the two edge cases redraw at once, while the middle case waits for the settling
                // redraw.
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)

                    // At the bottom the last category is selected even if its header is not the
                    // first visible item. For example, with 5 categories and the last 3 on screen,
                    // findFirstVisibleItemPosition would give 2, but this branch selects 4. With
                    // an empty list selectPos becomes -1, which matches no row.
                    if (!recyclerView.canScrollVertically(1)) { //滑动到底部
                        leftAdapter.selectPos = deviceCategoryList.size - 1
                        leftAdapter.notifyDataSetChanged()
                    } else if (!recyclerView.canScrollVertically(-1)) { //滑动到顶部
                        leftAdapter.selectPos = 0
                        leftAdapter.notifyDataSetChanged()
                    } else {  // 正常滑动
                        leftAdapter.selectPos =
                            (findViewById<RecyclerView>(R.id.recycler_view_right)
                                .layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                    }
                }
            })
    }

    private fun initNav() {
        // 设置标题
        findViewById<DiNavigationBar>(R.id.nav_bar).setTitle("分类")
        findViewById<DiNavigationBar>(R.id.nav_bar).setNavListener(View.OnClickListener {
            onBackPressed()
        }, false)
        findViewById<DiNavigationBar>(R.id.nav_bar).backView?.setImageResource(R.drawable.ic_back_new)
        // 标题字体
        findViewById<DiNavigationBar>(R.id.nav_bar).titleView?.typeface =
            BRIApplication.typefaceHarmonyOS_Sans_SC_Medium
    }

    private fun initCategoryData() {
        // hideLoading runs on every emission, including null, but the list is only replaced when a
        // non-null list arrives.
        showLoading()
        viewModel.getDeviceType().observe(this, Observer { categoryList ->
            hideLoading()
            categoryList?.let {
                deviceCategoryList.clear()
                deviceCategoryList.addAll(it)
                leftAdapter.notifyDataSetChanged()
                rightAdapter.notifyDataSetChanged()
            }
        })
    }

    /**
     * Nested rather than inner, because it needs nothing from the activity; the selection lives
     * only in selectPos.
     */
    class LeftAdapter(data: List<DeviceCategory>) :
        BaseQuickAdapter<DeviceCategory, BaseViewHolder>(
            R.layout.item_category_left_recycler,
            data
        ) {
        @JvmField
        var selectPos = 0
        /**
         * The selected row shows the line view, accent text and a white background, and every
         * other row gets the opposite styling. The name comes from parsing customData's string
         * form as JSON into ProductCategory, once per bind.
         */
        override fun convert(helper: BaseViewHolder, itemType: DeviceCategory) {
            if (selectPos == helper.adapterPosition) {
                helper.setVisible(R.id.item_category_left_line, true)
                helper.setTextColor(R.id.item_category_left_type, Color.parseColor("#00B9D7"))
                helper.itemView.setBackgroundColor(Color.WHITE)
            } else {
                helper.setTextColor(R.id.item_category_left_type, Color.parseColor("#3E4157"))
                helper.setVisible(R.id.item_category_left_line, false)
                helper.itemView.setBackgroundColor(Color.parseColor("#F8F8F8"))
            }
            helper.setText(
                R.id.item_category_left_type,
                Gson().fromJson(itemType.customData.toString(), ProductCategory::class.java).categoryName
            )
        }
    }

    /**
     * Inner so it can construct SeriesAdapter, which is an inner class of the activity and needs
     * the activity instance.
     */
    inner class RightAdapter(data: List<DeviceCategory>) :
        BaseQuickAdapter<DeviceCategory, BaseViewHolder>(
            R.layout.item_category_right_recycler,
            data
        ) {
        override fun convert(helper: BaseViewHolder, itemType: DeviceCategory) {
            // Only the row equal to the list's last element shows item_category_right_fill; every
            // other row hides it.
            if (itemType == data.last()) {
                helper.itemView.findViewById<View>(R.id.item_category_right_fill).visibility =
                    View.VISIBLE
            } else {
                helper.itemView.findViewById<View>(R.id.item_category_right_fill).visibility =
                    View.GONE
            }
            val productCategory =
                Gson().fromJson(itemType.customData.toString(), ProductCategory::class.java)
            helper.setText(R.id.item_category_right_title, productCategory.categoryName)
            val recyclerView: RecyclerView =
                helper.getView(R.id.item_category_right_recycler) as RecyclerView
            // Each bind installs a new three-column grid and a new SeriesAdapter built from this
            // category's series list.
            recyclerView.layoutManager = GridLayoutManager(context, 3)
            val itemAdapter = SeriesAdapter(
                productCategory.categoryType,
                productCategory.seriesList.toMutableList()
            )
            recyclerView.adapter = itemAdapter
            itemAdapter.notifyDataSetChanged()
        }

        /**
         * Returning the position as the view type gives every row its own type, so RecyclerView
         * reuses a holder only for the same position.
         */
        override fun getItemViewType(position: Int): Int {
            return position
        }

    }

    /**
     * mProductType holds the parent category's categoryType so that a click can forward it with
     * the series.
     */
    inner class SeriesAdapter(
        val mProductType: String,
        data: List<ProductSeries>
    ) :
        BaseQuickAdapter<ProductSeries, BaseViewHolder>(
            R.layout.item_category_series_recycler,
            data
        ) {
        override fun convert(helper: BaseViewHolder, item: ProductSeries) {
            val icon: ImageView = helper.itemView.findViewById(R.id.iv_series_icon)
            icon.loadUrl(item.seriesIcon, R.drawable.ic_load_error)
            helper.setText(org.ralvanix.mqtt.R.id.tv_series_name, item.seriesName)
            // 点击产品线icon，跳转至选型界面
            helper.itemView.setOnClickListener {
                skipToDeviceModel(mProductType, item)
            }
        }
    }

    /**
     * The cast to Serializable throws ClassCastException at runtime if ProductSeries does not
     * implement Serializable.
     */
    private fun skipToDeviceModel(productType: String, productSeries: ProductSeries) {
        val intent = Intent(this, DeviceModelActivity::class.java)
        intent.putExtra("productType", productType)
        intent.putExtra("productSeries", productSeries as Serializable)
        startActivity(intent)
    }
}
