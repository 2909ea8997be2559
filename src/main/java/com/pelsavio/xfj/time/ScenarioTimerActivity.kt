/*
 * Shows the scene timers that belong to one device or one group, chosen by the launching intent's
 * type, and keeps them in sync with the server through TimeViewModel. The list lives in
 * clockDataList, which is shared with ScenarioTimerAdapter, so every load, refresh or delete
 * rewrites that list, notifies the adapter and then calls updateUI to swap between the list and
 * the empty view. Adding, editing, toggling and long-press deleting all start from here, and the
 * add and edit paths open ScenarioTimerEditActivity with request code 100 so a successful result
 * reloads the list. onCreate must set up the view model, intent fields and adapter before
 * initData, because later steps rely on each of these.
 */
package com.pelsavio.xfj.time

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.time.model.SceneClockData

import java.io.Serializable

import org.ralvanix.di.library.util.MainHandler
import org.ralvanix.di.ui.empty.EmptyView
import org.ralvanix.di.ui.recyclerview.DiItemDecoration
import org.ralvanix.di.ui.refresh.DiRefresh
import org.ralvanix.di.ui.refresh.DiRefreshLayout
import org.ralvanix.di.ui.refresh.DiTextOverView
import org.ralvanix.di.ui.title.DiNavigationBar

class ScenarioTimerActivity : DiBaseActivity() {
    private val TAG = "TimerActivity"
    private lateinit var adapter: ScenarioTimerAdapter
    /**
     * The adapter holds this same list instance, so any change here needs a matching adapter
     * notification before the screen reflects it.
     */
    internal val clockDataList = ArrayList<SceneClockData>()
    /**
     * Comes from the intent's type: "01" means a device owner and "00" means a group owner. Any
     * other value leaves ownerId and deviceModel null.
     */
    private var ownerType: String? = null
    private var deviceModel: String? = null
    private var ownerId: String? = null
    private lateinit var viewModel: TimeViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scenario_timer)

        viewModel = ViewModelProvider(this).get(TimeViewModel::class.java)

        // initIntent has to run before initRecyclerView, which reads deviceModel with !!, and
        // initRecyclerView has to run before initData, which uses the lateinit adapter.
        initIntent()
        initNav() //初始化导航栏
        initView()
        initRecyclerView()
        initData()
    }

    /**
     * Reloads when the activity comes back from being stopped, so changes made elsewhere show up
     * without a manual refresh.
     */
    override fun onRestart() {
        super.onRestart()
        initData()
    }

    private fun initIntent() {
        // A launching intent with no type fails this cast. A "01" owner reads deviceId and a "00"
        // owner reads groupId.
        ownerType = intent.type as String
        if (ownerType == "01") {
            // The string template always yields a non-null String, even when the extra is missing.
            ownerId = "${getIntent().getStringExtra("deviceId")}"
            deviceModel = "${getIntent().getStringExtra("deviceModel")}"

        } else if (ownerType == "00") {
            ownerId = "${getIntent().getStringExtra("groupId")}"
            deviceModel = "${getIntent().getStringExtra("deviceModel")}"

        }
    }

    private fun initNav() {
        //设置标题
        findViewById<DiNavigationBar>(R.id.nav_bar).setTitle("情景定时")
        //添加返回点击事件监听
        findViewById<DiNavigationBar>(R.id.nav_bar).setNavListener({
            onBackPressed()
        }, false)
        // The back and title views may be absent, so both are set only when non-null.
        val mBakImg = findViewById<DiNavigationBar>(R.id.nav_bar).getBackView()
        mBakImg?.setImageResource(R.drawable.ic_back_new)
        val mTitle = findViewById<DiNavigationBar>(R.id.nav_bar).getTitleView()
        mTitle?.typeface = BRIApplication.getTypefaceHarmonyOS_Sans_SC_Medium()

    }

    /**
     * Needs ownerId set by initIntent, because the !! below throws for an owner type other than
     * "01" or "00".
     */
    private fun initData() {
        // Each call adds a new observer on a fresh LiveData, and this runs again from onRestart
        // and after a successful edit. A null result leaves the old list in place rather than
        // clearing it, while an empty result clears the list and shows the empty view.
        viewModel.listSceneClock(ownerId!!).observe(this) {
            if (it != null) {
                clockDataList.clear()
                clockDataList.addAll(it)
                adapter.notifyDataSetChanged()
            }
            updateUI()
        }
    }

    private fun initView() {
        // Opens the editor in create mode (isUpdate false), passing the owner and model so the new
        // timer is tied to the same owner.
        findViewById<ImageView>(R.id.timer_add).setOnClickListener {
            val intent = Intent(this, ScenarioTimerEditActivity::class.java)
            intent.type = ownerType
            intent.putExtra("ownerId", ownerId)
            intent.putExtra("deviceModel", deviceModel)
            intent.putExtra("isUpdate", false)
            startActivityForResult(intent, 100)
        }
        findViewById<EmptyView>(R.id.empty_view1).setDesc("您还没有设置情景定时，快点添加吧～")
        findViewById<EmptyView>(R.id.empty_view1).setButton("立即添加")
        findViewById<EmptyView>(R.id.empty_view1).getButton()
            .setBackgroundColor(resources.getColor(R.color.color_brand, null))

        // The empty view's button starts the same create flow as the add icon, so an empty list
        // can still be filled.
        findViewById<EmptyView>(R.id.empty_view1).getButton().setOnClickListener {
            val intent = Intent(this, ScenarioTimerEditActivity::class.java)
            intent.type = ownerType
            intent.putExtra("ownerId", ownerId)
            intent.putExtra("deviceModel", deviceModel)
            intent.putExtra("isUpdate", false)
            startActivityForResult(intent, 100)
        }

        findViewById<EmptyView>(R.id.empty_view1).setIcon(R.drawable.ic_no_alarm)

    }

    private fun initRecyclerView() {
        val refreshViewHolder = DiTextOverView(this)
        findViewById<DiRefreshLayout>(R.id.refresh_layout)?.setRefreshOverView(refreshViewHolder)
        findViewById<DiRefreshLayout>(R.id.refresh_layout)?.setRefreshListener(object :
            DiRefresh.HiRefreshListener {
            override fun onRefresh() {
                // Posting defers the reload until the refresh layout has processed its current
                // frame.
                findViewById<DiRefreshLayout>(R.id.refresh_layout)?.post {


                    // Uses the same load as initData. The difference is that the refresh indicator
                    // only closes from the delayed callback below.
                    viewModel.listSceneClock(ownerId!!).observe(this@ScenarioTimerActivity) {
                        if (it != null) {
                            clockDataList.clear()
                            clockDataList.addAll(it)
                            adapter.notifyDataSetChanged()
                        }
                        // Both the empty-view check and the end of the refresh wait 1000 ms, so
                        // the indicator stays visible for at least a second after data arrives.
                        MainHandler.postDelay(1000) {
                            updateUI()
                            findViewById<DiRefreshLayout>(R.id.refresh_layout)?.refreshFinished()

                        }
                    }

                }
            }

            override fun enableRefresh(): Boolean {
                return true
            }
        })
        findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(
            DiItemDecoration(
                1, 20
            )
        )
        // mIsB200F is true only when the model string contains "7B200F". For example, "X7B200F"
        // gives true and "7B100F" gives false.
        adapter = ScenarioTimerAdapter(
            clockDataList,
            mIsB200F = deviceModel!!.contains("7B200F")
        )
        findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        findViewById<RecyclerView>(R.id.recycler_view).layoutManager =
            LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycler_view).overScrollMode =
            View.OVER_SCROLL_NEVER

        adapter.setOnItemClickListener(object : ScenarioTimerAdapter.OnItemClickListener {
            override fun onClick(position: Int, sceneClockData: SceneClockData) {
                val intent = Intent(this@ScenarioTimerActivity, ScenarioTimerEditActivity::class.java)
                intent.type = ownerType
                intent.putExtra("ownerId", ownerId)
                intent.putExtra("deviceModel", deviceModel)
                // The cast picks the Serializable overload of putExtra, so the editor receives the
                // whole record along with isUpdate true.
                intent.putExtra("sceneClockData", sceneClockData as Serializable)
                intent.putExtra("isUpdate", true)
                this@ScenarioTimerActivity.startActivityForResult(intent, 100)
            }

            // Forwards the item whose status the adapter switched. Only the id and the current
            // status are sent to the server.
            override fun switchStatus(clockData: SceneClockData) {
                updateClockData(clockData)
            }

        })

        //定时列表的长按删除功能
        adapter.setOnItemLongClickListener(object : ScenarioTimerAdapter.OnItemLongClickListener {
            override fun onLongClick(position: Int, sceneClockData: SceneClockData) {
                showIsDeleteTimeDiaLogUtil(position, sceneClockData)
            }

        })
    }

    private fun updateClockData(clockData: SceneClockData) {
        // A true result needs no action. A false result shows a network-error toast, and any other
        // result, null included, is shown as text in a custom dialog.
        viewModel.updateSceneClockStatus(clockData.id, clockData.status).observe(this) {
            if (it == true) {
            } else if (it == false) {
                showToast("网络错误")
            } else {
                showCustomDialog(it.toString(), false)
            }
        }
    }

    private fun deleteClockData(position: Int, sceneClockData: SceneClockData) {

        showLoading()
        // The loading indicator is hidden on every result, so a failure never leaves it showing.
        viewModel.deleteSceneClock(sceneClockData.id).observe(this) {
            hideLoading()
            if (it == true) {

                // On success, the row at the position captured at long-press time is removed from
                // the shared list. The full notify then realigns the adapter with the shortened
                // list.
                adapter.notifyItemRemoved(position)
                clockDataList.removeAt(position)
                adapter.notifyDataSetChanged()

                // If this was the last timer, this switches to the empty view.
                updateUI()

            } else if (it == false) {
                showToast("网络错误")
            } else {
                showCustomDialog(it.toString(), false)
            }
        }

    }

    /**
     * The recycler view and the empty view are never visible together. Which one shows depends
     * only on whether clockDataList is empty.
     */
    internal fun updateUI() {
        if (clockDataList.isEmpty()) {
            findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
            findViewById<EmptyView>(R.id.empty_view1).visibility = View.VISIBLE
            findViewById<EmptyView>(R.id.empty_view1).isClickable = true

        } else {
            findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
            findViewById<EmptyView>(R.id.empty_view1).visibility = View.GONE

        }
    }

    /**
     * 情景定时删除功能
     * */
    private fun showIsDeleteTimeDiaLogUtil(position: Int, sceneClockData: SceneClockData) {

        //自定义View
        val builder = AlertDialog.Builder(this)
        // The layout is inflated without a parent because the dialog supplies its own container
        // through setView.
        val view: View = LayoutInflater.from(this).inflate(R.layout.dialog_text_item, null)
        builder.setView(view)

        val title = view.findViewById<TextView>(R.id.title)
        val content = view.findViewById<TextView>(R.id.content)
        val cancel = view.findViewById<TextView>(R.id.cancel)
        val confirm = view.findViewById<TextView>(R.id.confirm)

        title.text = "删除情景定时"
        content.text = "是否要删除情景定时？"

        val dialog = builder.create()

        val mWindow = dialog.window
        // A ColorDrawable of 0 is fully transparent, so only the inflated layout's own background
        // shows around the content.
        mWindow?.setBackgroundDrawable(ColorDrawable(0))

        dialog.show()

        cancel.setOnClickListener {
            dialog.dismiss()
        }
        // The delete request starts before the dialog closes. Its result then arrives through
        // deleteClockData's observer.
        confirm.setOnClickListener {
            deleteClockData(position, sceneClockData)
            dialog.dismiss()
        }
        val dm = resources.displayMetrics
        val deviceDisplayWidth = dm.widthPixels
        val windowParams: WindowManager.LayoutParams = dialog.window!!.attributes


        // The dialog takes 75% of the screen width. For example, a 1080-pixel-wide screen gives
        // 810 pixels. The width is applied after show so it overrides the default dialog sizing.
        windowParams.width = (deviceDisplayWidth * 0.75).toInt()
        dialog.setCanceledOnTouchOutside(false)//点击外层不让窗口消失
        dialog.window!!.attributes = windowParams

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result from the editor, which is request 100, triggers a reload. A
        // cancelled edit leaves the current list as it is.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK)
            initData()
    }

    /**
     * A single-button message dialog, sized and styled like the delete confirmation. It closes
     * only through its confirm button.
     */
    private fun showDialog(message: String) {

        //自定义View
        val builder = AlertDialog.Builder(this)
        val view: View = LayoutInflater.from(this).inflate(R.layout.dialog_confirm_item, null)
        builder.setView(view)

        val tv_content = view.findViewById<TextView>(R.id.tv_content)
        val confirm = view.findViewById<TextView>(R.id.tv_confirm)

        val dialog = builder.create()

        tv_content.text = message

        val mWindow = dialog.window
        mWindow?.setBackgroundDrawable(ColorDrawable(0))

        dialog.show()

        confirm.setOnClickListener {
            dialog.dismiss()
        }


        val dm = resources.displayMetrics
        val deviceDisplayWidth = dm.widthPixels
        val windowParams: WindowManager.LayoutParams = dialog.window!!.attributes


        windowParams.width = (deviceDisplayWidth * 0.75).toInt()
        dialog.setCanceledOnTouchOutside(false)//点击外层不让窗口消失
        dialog.window!!.attributes = windowParams

    }
}
