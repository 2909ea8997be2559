/*
 * Shows the timers that belong to one owner, whose kind and id come from the launching intent, and
 * lets the user add, edit, switch and delete them. onCreate reads the intent, sets up the
 * navigation bar, the empty view and the list, and then loads data. Each load observes LiveData
 * from TimeViewModel and copies the result into clockDataList, the one list that TimerAdapter also
 * reads. Adding and editing both open TimerAddActivity with request code 100, and a RESULT_OK
 * reply for that code loads the list again. After each load or deletion, updateUI switches between
 * the list and the empty view.
 */
package com.pelsavio.xfj.time

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.time.model.ClockData

import org.ralvanix.di.library.util.MainHandler
import org.ralvanix.di.ui.empty.EmptyView
import org.ralvanix.di.ui.recyclerview.DiItemDecoration
import org.ralvanix.di.ui.refresh.DiOverView
import org.ralvanix.di.ui.refresh.DiRefresh
import org.ralvanix.di.ui.refresh.DiRefreshLayout
import org.ralvanix.di.ui.refresh.DiTextOverView
import org.ralvanix.di.ui.title.DiNavigationBar

class TimerActivity : DiBaseActivity() {
    private lateinit var viewModel : TimeViewModel
    /**
     * Handed to TimerAdapter by reference, so it is cleared and refilled in place rather than
     * replaced, and every change is followed by a notify call on the adapter.
     */
    private val clockDataList = mutableListOf<ClockData>()
    private lateinit var adapter: TimerAdapter
    /**
     * Read from the intent type and passed on unchanged as the type of every intent that opens
     * TimerAddActivity.
     */
    private lateinit var ownerType: String
    /**
     * Assigned only when ownerType is "10" or "00", and it must be set before initData runs,
     * because every load and every launch of TimerAddActivity reads it.
     */
    private lateinit var ownerId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_timer)
        viewModel = ViewModelProvider(this)[TimeViewModel::class.java]
        // initIntent has to run first because initData needs ownerId. initRecyclerView has to run
        // before initData because the load's observer calls adapter, which is a lateinit field set
        // there.
        initIntent()
        initNav()
        initView()
        initRecyclerView()
        initData()
    }
    override fun onRestart() {
        super.onRestart()
        // Fetches the list again each time the activity comes back from the stopped state.
        initData()
    }
    private fun initIntent(){
       // 获取Intent对象
        val intent = intent
        // 获取传递的类型参数
        ownerType = intent.type as String
        if(ownerType == "10") {
            // If the extra is missing, Kotlin's toString on null returns the text "null", and that
            // text becomes ownerId.
            ownerId = getIntent().getStringExtra("deviceId").toString()
        }else if(ownerType == "00"){
            ownerId = getIntent().getStringExtra("groupId").toString()
        }
    }

    private fun initNav() {
        findViewById<DiNavigationBar>(R.id.nav_bar)
            .setTitle("定时")
        findViewById<DiNavigationBar>(R.id.nav_bar).setNavListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                    onBackPressed()
                }
            },
            false
        )
        // 获取返回icon
        findViewById<DiNavigationBar>(R.id.nav_bar).backView?.setImageResource(R.drawable.ic_back_new)
        // 获取title
        findViewById<DiNavigationBar>(R.id.nav_bar).titleView?.typeface = BRIApplication.getTypefaceHarmonyOS_Sans_SC_Medium()

    }

    private fun initData() {
        // Each call observes a new LiveData from getClockData. A null emission leaves the current
        // list unchanged, but updateUI still runs and resets the visibility.
        viewModel.getClockData(ownerId).observe(this, Observer { items ->
            items?.run {
                clockDataList.clear()
                clockDataList.addAll(this)
                adapter.notifyDataSetChanged()
            }
            updateUI()
        })
    }


    private fun initView() {
        findViewById<ImageView>(R.id.timer_add).setOnClickListener {
            // 创建一个Intent对象，并设置跳转的目标Activity为TimerAddActivity
            val intent = Intent(this, TimerAddActivity::class.java)
            intent.type = ownerType
            // Only the owner id is passed when adding. There is no clockData extra, and isUpdate
            // is false.
            intent.putExtra("ownerId", ownerId)
            intent.putExtra("isUpdate", false)
            // Request code 100 is the value onActivityResult checks before it reloads the list.
            startActivityForResult(intent, 100)
        }

        findViewById<EmptyView>(R.id.empty_view1).setDesc("您还没有设置定时，快点添加吧～")
        findViewById<EmptyView>(R.id.empty_view1).setButton("立即添加")
        findViewById<EmptyView>(R.id.empty_view1).button.setBackgroundColor(resources.getColor(R.color.colorPrimary,null))
        // The empty view's button starts the same add flow as the timer_add icon.
        findViewById<EmptyView>(R.id.empty_view1).button.setOnClickListener {
            // 跳转到TimerAddActivity页面
            val intent = Intent(this, TimerAddActivity::class.java)
            intent.type = ownerType
            intent.putExtra("ownerId", ownerId)
            intent.putExtra("isUpdate", false)
            startActivityForResult(intent, 100)
        }
        findViewById<EmptyView>(R.id.empty_view1).setIcon(R.drawable.ic_no_alarm)

    }

    private fun initRecyclerView() {
        findViewById<DiRefreshLayout>(R.id.refresh_layout)?.let {
            val overView: DiOverView =
                DiTextOverView(this@TimerActivity)
            it.setRefreshOverView(overView)

            it.setRefreshListener(object : DiRefresh.HiRefreshListener {
                override fun enableRefresh(): Boolean {
                    return true
                }

                override fun onRefresh() {
                    // The fetch is posted to the refresh layout's message queue. After each
                    // emission, updateUI and refreshFinished wait one more second, so the refresh
                    // indicator stays visible for that time.
                    it.post {
                        viewModel.getClockData(ownerId).observe(this@TimerActivity, Observer { items ->
                            items?.run {
                                clockDataList.clear()
                                clockDataList.addAll(this)
                                adapter.notifyDataSetChanged()
                            }
                            MainHandler.postDelay(1000) {
                                updateUI()
                                it.refreshFinished()
                            }

                        })
                    }
                }
            })
        }

        findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(DiItemDecoration(LinearLayout.VERTICAL, 20))
        // The adapter must be created before any load delivers data, because both observers call
        // notifyDataSetChanged on it.
        adapter = TimerAdapter(clockDataList)
        findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycler_view).overScrollMode = View.OVER_SCROLL_NEVER

        adapter.setOnItemClickListener(object : TimerAdapter.OnItemClickListener {
            override fun onClick(position: Int, clockData: ClockData) {
                // 跳转到TimerAddActivity页面
                val intent = Intent(this@TimerActivity, TimerAddActivity::class.java)
                intent.type = ownerType
                intent.putExtra("ownerId", ownerId)
                // Editing passes the tapped ClockData as an extra and sets isUpdate to true, which
                // the two add paths do not do.
                intent.putExtra("clockData", clockData)
                intent.putExtra("isUpdate", true)
                startActivityForResult(intent, 100)
            }

            override fun switchStatus(clockData: ClockData) {
                // A switch change sends the item's id and current status to the view model. The
                // local list is not reloaded here.
                updateClockData(clockData)
            }
        })
        adapter.setOnItemLongClickListener(object : TimerAdapter.OnItemLongClickListener {
            override fun onLongClick(position: Int, clockData: ClockData) {
                showIsDeleteTimeDialog(position,clockData)
            }
        })
    }

    private fun updateClockData(clockData: ClockData) {
        viewModel.updateClockDataStatus(clockData.id, clockData.status).observe(this, Observer { result ->
            when(result){
                true->{}
                false->showToast("网络错误")
                else->showCustomDialog(result.toString(),false)
            }
        })
    }
    private fun deleteClockData(position: Int,clockData: ClockData) {
        // The loading indicator shows before the request and hides on the first emission, whatever
        // the result.
        showLoading()
        viewModel.deleteClockData(clockData.id).observe(this, Observer { result ->
            hideLoading()
            when(result){
                true->{
                    // position must still be the item's index in clockDataList from the time of
                    // the long press. For example, deleting index 2 of 5 items leaves 4, and the
                    // later items move down by one.
                    adapter.notifyItemRemoved(position);
                    clockDataList.removeAt(position)
                    adapter.notifyDataSetChanged();
                    // 更新UI
                    updateUI()
                }
                false->showToast("网络错误")
                else->showCustomDialog(result.toString(),false)
            }
        })
    }

    fun updateUI() {
        // Visibility depends only on whether clockDataList is empty, so callers must update the
        // list before calling this.
        if (clockDataList.isEmpty()) {
            // 展示空页面
            findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
            findViewById<EmptyView>(R.id.empty_view1).visibility = View.VISIBLE
            findViewById<EmptyView>(R.id.empty_view1).isClickable = true
        } else {
            // 展示列表
            findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
            findViewById<EmptyView>(R.id.empty_view1).visibility = View.GONE
        }
    }

    /**
     * Builds the delete confirmation from dialog_text_item. Only the confirm button calls
     * deleteClockData. The cancel button just closes the dialog, and touches outside do not close
     * it.
     */
    private fun showIsDeleteTimeDialog(position: Int,clockData: ClockData) {
        val builder = AlertDialog.Builder(this)
        val inflater = LayoutInflater.from(this)
        val dialogLayout = inflater.inflate(R.layout.dialog_text_item, null)
        builder.setView(dialogLayout)
        val title:TextView = dialogLayout.findViewById(R.id.title)
        val content:TextView = dialogLayout.findViewById(R.id.content)
        val btnCancel:TextView = dialogLayout.findViewById(R.id.cancel)
        val btnConfirm:TextView = dialogLayout.findViewById(R.id.confirm)
        title.text = "删除定时"
        content.text = "是否要删除定时？"
        val dialog = builder.create()
        // 设置背景透明
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The dialog is shown before the listeners and the width are set. The width is then
        // applied by writing the window attributes back.
        dialog.show()
        // 设置按钮的点击事件
        btnCancel.setOnClickListener {
            // 取消按钮点击事件处理
            dialog.dismiss()
        }
        btnConfirm.setOnClickListener {
            // 确定按钮点击事件处理
            deleteClockData(position,clockData)
            dialog.dismiss()
        }
        // 获取屏幕的宽度
        val width = resources.displayMetrics.widthPixels
        // 设置对话框的宽度为屏幕宽度的75%
        val layoutParams = dialog.window!!.attributes
        // For example, a screen 1080 pixels wide gives a dialog 810 pixels wide, and toInt drops
        // any fraction.
        layoutParams.width = (width * 0.75).toInt()
        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.attributes = layoutParams
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The list reloads only for a RESULT_OK reply with request code 100. A cancelled result or
        // any other code leaves the list as it is.
        if(requestCode == 100 && resultCode == RESULT_OK) {
            // 返回上一页刷新
            initData()
        }
    }

    /**
     * Shows a message dialog with one button, built from dialog_confirm_item and sized to 75% of
     * the screen width like the delete dialog. Touches outside do not close it.
     */
    private fun showDialog(message: String) {
        val builder = AlertDialog.Builder(this)
        val inflater = LayoutInflater.from(this)
        val dialogLayout = inflater.inflate(R.layout.dialog_confirm_item, null)
        builder.setView(dialogLayout)
        val tvContent = dialogLayout.findViewById<TextView>(R.id.tv_content)
        val tvConfirm = dialogLayout.findViewById<TextView>(R.id.tv_confirm)

        val dialog = builder.create()
        tvContent.text = message
        // 设置背景透明
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()

        // 设置按钮的点击事件
        tvConfirm.setOnClickListener {
            // 确定按钮点击事件处理
            dialog.dismiss()
        }
        // 获取屏幕的宽度
        val width = resources.displayMetrics.widthPixels
        // 设置对话框的宽度为屏幕宽度的75%
        val layoutParams = dialog.window!!.attributes
        layoutParams.width = (width * 0.75).toInt()
        dialog.setCanceledOnTouchOutside(false)
        // The width only takes effect once the changed attributes are written back to the window.
        dialog.window!!.attributes = layoutParams
    }
}
