/*
 * Shows the user's groups in a paged list and lets the user create, rename and delete groups or
 * open a group's control screen. initData resets paging to page 1 and replaces the adapter
 * contents, while loadMore appends later pages when the adapter asks for more; both share
 * pageIndex and groupPage. Create, rename and delete each observe a LiveData from GroupViewModel,
 * and a true result calls initData so the list is rebuilt from page 1. Row swiping is routed
 * through ItemTouchHelperCallback back into this activity's onChildDraw, which slides a row's
 * front view open to reveal its hidden actions. initRecyclerView must run before any data arrives,
 * because every observer uses the lateinit adapter.
 */
package com.pelsavio.xfj.group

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
import com.pelsavio.common.ui.component.adapter.ViewHolder
import com.pelsavio.common.ui.component.adapter.interfaces.OnLoadMoreListener
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.device.model.DeviceInfo
import com.pelsavio.xfj.device.model.DevicePage
import com.pelsavio.xfj.group.model.Group
import com.pelsavio.xfj.group.model.GroupPage
import com.pelsavio.xfj.home.HomeViewModel
import com.pelsavio.xfj.ui.view.helper.ItemTouchHelper

import org.ralvanix.di.ui.common.DiCommonItem
import org.ralvanix.di.ui.input.InputItemLayout
import org.ralvanix.di.ui.recyclerview.DiItemDecoration
import org.ralvanix.di.ui.title.DiNavigationBar

/**
 * Acts as the IMoveAndSwipeCallback for the list's touch helper, so its overrides decide how far a
 * swiped row moves.
 */
class GroupManagerActivity : DiBaseActivity(), IMoveAndSwipeCallback {

    private lateinit var homeViewModel: HomeViewModel
    private lateinit var groupViewModel: GroupViewModel
    /**
     * Handed to the adapter at construction; the activity never changes this list afterwards and
     * feeds data through setNewData and setLoadMoreData instead.
     */
    private var groupList = mutableListOf<Group>()
    private lateinit var groupManagerAdapter: GroupManagerAdapter
    /**
     * Last page result received; loadMore reads its pages count to decide whether another request
     * is allowed, and does nothing while this is still null.
     */
    private var groupPage: GroupPage? = null

    private var pageSize = 10
    /**
     * One-based page number: reset to 1 by initData, raised before each load-more request and
     * lowered again if that request yields null, so the next attempt asks for the same page.
     */
    private var pageIndex = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_manager)
        // Both ViewModels are scoped to this activity, so they survive configuration changes
        // alongside it.
        homeViewModel = ViewModelProvider(this).get(HomeViewModel::class.java)
        groupViewModel = ViewModelProvider(this).get(GroupViewModel::class.java)
        initNav()
        initIntent()
        initRecyclerView()
        // Called last so the adapter and views it touches already exist.
        initData()
    }


    /**
     * Reloads from page 1 whenever the activity comes back from being stopped, so edits made on
     * other screens show up.
     */
    override fun onRestart() {
        super.onRestart()
        initData()
    }

    private fun initData() {
        pageIndex = 1
        showLoading()
        // Each call observes a fresh LiveData; the loading indicator is hidden on any emission,
        // and a null page leaves the current list untouched.
        homeViewModel.listUserGroup(pageIndex, pageSize).observe(this, object : Observer<GroupPage> {
            override fun onChanged(page: GroupPage?) {
                hideLoading()
                if (page == null) return
                groupPage = page
                // An empty or missing list swaps the RecyclerView for the tv_empty text, but
                // groupPage is still stored.
                if (page.list.isNullOrEmpty()) {
                    refreshView(false)
                } else {
                    // Each page is reversed before display, e.g. a page of A, B, C shows as C, B,
                    // A.
                    groupManagerAdapter.setNewData(page.list.reversed())
                    refreshView(true)
                }
            }
        })
    }

    private fun loadMore() {
        if (groupPage == null) return
        // With pages = 3, requests go out for pages 2 and 3; once pageIndex reaches 3 no further
        // request is made.
        if (pageIndex < groupPage!!.pages) {
            pageIndex++
            homeViewModel.listUserGroup(pageIndex, pageSize)
                .observe(this, object : Observer<GroupPage> {
                    override fun onChanged(page: GroupPage?) {
                        if (page == null) {
                            // Undo the increment so a retry fetches the same page, and let the
                            // adapter show its failed view.
                            pageIndex--
                            groupManagerAdapter.loadFailed()
                            return
                        }
                        groupPage = page
                        if (!page.list.isNullOrEmpty()) {
                            // Appended pages are reversed only within themselves: page 1 of A, B
                            // and page 2 of C, D display as B, A, D, C.
                            groupManagerAdapter.setLoadMoreData(page.list.reversed())
                        }
                    }
                })
        }
    }

    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recycler_view).layoutManager =
            LinearLayoutManager(this)
        groupManagerAdapter = GroupManagerAdapter(this, groupList, true)
        groupManagerAdapter.setLoadingView(R.layout.load_loading_layout)
        groupManagerAdapter.setLoadFailedView(R.layout.load_failed_layout)
        // The adapter triggers this callback; the delayed flag is ignored and paging is governed
        // only by loadMore's check.
        groupManagerAdapter.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore(delayed: Boolean) {
                loadMore()
            }
        })
        findViewById<RecyclerView>(R.id.recycler_view).adapter = groupManagerAdapter
        findViewById<RecyclerView>(R.id.recycler_view).overScrollMode =
            View.OVER_SCROLL_NEVER
        findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(
            DiItemDecoration(
                1,
                10
            )
        )
        // Registers this activity with the callback so the touch helper's move, swipe and draw
        // events reach the overrides below.
        val callback: ItemTouchHelper.Callback = ItemTouchHelperCallback()
        (callback as ItemTouchHelperCallback).setIMoveAndSwipeCallback(this)
        val touchHelper = ItemTouchHelper(callback)
        touchHelper.attachToRecyclerView(findViewById<RecyclerView>(R.id.recycler_view))

        groupManagerAdapter.setOnItemClickListener(object :
            GroupManagerAdapter.OnItemEventListener {
            override fun onClick(position: Int, itemData: Group) {
                //获取该分组下的设备
                if (itemData.deviceCount > 0) {
                    getDeviceListOfGroup(itemData)
                } else {
                    showDialog("该群组下暂无设备")
                }

            }

            override fun leftEdit(position: Int, group: Group) {
                showUpdateGroupNameDialog(group)
            }

            override fun leftDelete(position: Int, group: Group) {
                showDeleteDialog(group)
            }
        })
    }

    private fun getDeviceListOfGroup(group: Group) {
        // Only the first page of ten devices is requested, since only the first device decides the
        // outcome.
        groupViewModel.listGroupDevices(group.groupId, 1, 10)
            .observe(this, object : Observer<DevicePage?> {
                override fun onChanged(t: DevicePage?) {
                    // Only the first device of the group is checked, and the group is opened only
                    // when that device's type is "01". A null result or an empty list opens
                    // nothing.
                    val device = t?.list?.firstOrNull() as DeviceInfo? ?: return
                    if (device.deviceType != "01") {
                        showDialog("该产品类型不支持群组控制")
                        return
                    }
                    val intent = Intent(this@GroupManagerActivity, GroupActivity::class.java)
                    intent.putExtra("group", group)
                    startActivity(intent)
                }

            })
    }

    private fun showDeleteDialog(group: Group) {
        val builder = AlertDialog.Builder(this)
        val inflater = LayoutInflater.from(this).inflate(R.layout.dialog_text_item, null)
        builder.setView(inflater)
        val title = inflater.findViewById<TextView>(R.id.title)
        val content = inflater.findViewById<TextView>(R.id.content)
        val cancel = inflater.findViewById<TextView>(R.id.cancel)
        val confirm = inflater.findViewById<TextView>(R.id.confirm)
        val dialog = builder.create()
        title.text = "删除群组"
        content.text = "确认是否删除群组？"
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The dialog is shown first; its window width is then set to 75% of the screen, e.g. 1080
        // px gives 810 px.
        dialog.show()
        confirm.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The delete request starts before the dialog closes; its observer reloads the
                // list on success.
                deleteGroup(group)
                dialog.dismiss()
            }

        })
        cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                dialog.dismiss()
            }
        })
        val width = this.resources.displayMetrics.widthPixels
        val lp = dialog.window!!.attributes
        lp.width = (width * 0.75).toInt()
        // Touching outside does not close the dialog, so only the two buttons dismiss it.
        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.attributes = lp
    }

    private fun deleteGroup(group: Group) {
        showLoading()
        // The result has three cases: true reloads the list, false shows a network error toast,
        // and any other value is shown through its toString() in a custom dialog.
        groupViewModel.removeGroup(group.groupId).observe(this, object : Observer<Any?> {
            override fun onChanged(t: Any?) {
                hideLoading()
                if (t == true) {
                    initData()
                } else if (t == false) {
                    showToast("网络错误")
                } else {
                    showCustomDialog(t.toString(), false)
                }
            }

        })
    }

    private fun initIntent() {
        // The settings icon opens the name dialog with no group, which means create.
        findViewById<ImageView>(R.id.group_manager_setting).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View?) {
                showUpdateGroupNameDialog(null)
            }
        })
    }

    private fun refreshView(isHasData: Boolean) {
        if (!isHasData) {
            findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
            findViewById<TextView>(R.id.tv_empty).visibility = View.VISIBLE
        } else {
            findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_empty).visibility = View.GONE
        }
    }

    private fun initNav() {
        findViewById<DiNavigationBar>(R.id.nav_bar).setNavListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                onBackPressed()
            }
        }, false)
        // The safe calls leave the navigation bar unchanged if it has no back or title view.
        findViewById<DiNavigationBar>(R.id.nav_bar).backView?.setImageResource(R.drawable.ic_back_new)
        findViewById<DiNavigationBar>(R.id.nav_bar).titleView?.typeface =
            BRIApplication.typefaceHarmonyOS_Sans_SC_Medium
        findViewById<DiNavigationBar>(R.id.nav_bar).setTitle("群组管理")

    }

    /**
     * A null group means create and a non-null group means rename. The current name is only a
     * hint, so the field starts empty and the name has to be typed again.
     */
    private fun showUpdateGroupNameDialog(group: Group?) {
        val builder = AlertDialog.Builder(this)
        val inflater = LayoutInflater.from(this).inflate(R.layout.dialog_group_edit_item, null)
        builder.setView(inflater)
        val editText = inflater.findViewById<InputItemLayout>(R.id.editText)
        val title = inflater.findViewById<TextView>(R.id.title)
        val cancel = inflater.findViewById<TextView>(R.id.cancel)
        val confirm = inflater.findViewById<TextView>(R.id.confirm)

        if (group != null) {
            editText.editText.hint = group.groupName
            title.text = "编辑群组"
        } else {
            editText.editText.hint = "请输入群组名称"
            title.text = "新建群组"
        }
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                dialog.dismiss()
            }
        })
        confirm.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val groupName = editText.editText.text.toString()
                // Only an exactly empty string is rejected; the error dialog opens while the edit
                // dialog stays open for correction.
                if (groupName.isEmpty()) {
                    showDialog("群组名称不能为空")
                    return
                }
                if (group != null) { //编辑群组名称
                    editGroup(groupName, group)
                } else { //创建群组
                    crateGroup(groupName)
                }
                // Dismissed right after the request starts; the result arrives through the
                // observer in editGroup or crateGroup.
                dialog.dismiss()

            }

        })
        val width = this.resources.displayMetrics.widthPixels
        val lp = dialog.window!!.attributes
        lp.width = (width * 0.75).toInt()
        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.attributes = lp

    }

    private fun editGroup(groupName: String, group: Group) {
        showLoading()
        // group.sort is passed through unchanged, so only the name is altered.
        groupViewModel.updateGroup(groupName, group.groupId, group.sort)
            .observe(this, object : Observer<Any?> {
                // Same three-way result handling as deleteGroup.
                override fun onChanged(t: Any?) {
                    hideLoading()
                    if (t == true) {
                        initData()
                    } else if (t == false) {
                        showToast("网络错误")
                    } else {
                        showCustomDialog(t.toString(), false)
                    }
                }

            })
    }

    private fun crateGroup(groupName: String) {
        showLoading()
        groupViewModel.addGroup(groupName).observe(this, object : Observer<Any?> {
            // Same three-way result handling as deleteGroup.
            override fun onChanged(t: Any?) {
                hideLoading()
                if (t == true) {  //刷新页面
                    initData()
                } else if (t == false) {
                    showToast("网络错误")
                } else {
                    showCustomDialog(t.toString(), false)
                }
            }

        })
    }

    /**
     * Single-button message dialog, sized and locked like the other dialogs.
     */
    private fun showDialog(content: String) {
        val builder = AlertDialog.Builder(this)
        val inflater = LayoutInflater.from(this).inflate(R.layout.dialog_confirm_item, null)
        builder.setView(inflater)
        val tvContent = inflater.findViewById<TextView>(R.id.tv_content)
        val tvCancel = inflater.findViewById<TextView>(R.id.tv_confirm)
        val dialog = builder.create()
        tvContent.text = content
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        tvCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
            }
        })
        val width = this.resources.displayMetrics.widthPixels
        val lp = dialog.window!!.attributes
        lp.width = (width * 0.75).toInt()
        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.attributes = lp
    }

    override fun onMove(prePosition: Int, postPosition: Int) {

    }

    override fun onSwiped(position: Int) {

    }

    /**
     * Returns the DiCommonItem inside the previously opened row, or null when there is no such
     * row.
     */
    override fun getItemFrontView(mPreOpened: RecyclerView.ViewHolder?): View? {
        return mPreOpened?.itemView?.findViewById<DiCommonItem>(R.id.common_item)
    }

    override fun onChildDraw(
        viewHolder: RecyclerView.ViewHolder?,
        dX: Float,
        dY: Float
    ) {
        // Assumes every holder comes from the adapter's ViewHolder type; any other holder type
        // would make this cast throw.
        val holder = viewHolder as ViewHolder
        val llContainer = holder.getView<LinearLayout>(R.id.ll_hidden)
        val commonItem = holder.getView<DiCommonItem>(R.id.common_item)

        if (llContainer != null && commonItem != null) {
            // Leftward travel stops at the hidden container's width: with a width of 200, dX -350
            // gives -200 and dX -80 gives -80, while rightward dX passes through unchanged.
            commonItem.setTranslationX(
                if (dX < -llContainer.width) (-llContainer.width).toFloat() else dX
            )
        }
        // The adapter's clickable flag is set to false only when the row is at rest (dX 0) and to
        // true while it is offset.
        if (dX == 0f) {
            groupManagerAdapter.setIsClickable(false)
        } else {
            groupManagerAdapter.setIsClickable(true)

        }
    }
}
