/*
 * Shows the home screen: a top tab bar and a ViewPager with one page per device group, where tab 0
 * is a built-in "all devices" entry. Each resume loads the groups from the view model when the
 * network is up, or from the "group_tabs" cache when it is not. updateUI then rebuilds the tabs,
 * the parallel groupList and the pager adapter together, so a tab index, a pager position and a
 * groupList index all name the same group. Device actions arrive as sticky "deviceItem" posts on
 * DiDataBus, which open a per-device dialog. Each completed change posts a refresh event back on
 * the bus.
 */
package com.pelsavio.xfj.home

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.pelsavio.common.ext.showToast
import com.pelsavio.common.ui.component.DiBaseFragment
import com.pelsavio.xfj.R
import com.pelsavio.xfj.device.DeviceViewModel
import com.pelsavio.xfj.device.model.DeviceInfo
import com.pelsavio.xfj.group.GroupActivity
import com.pelsavio.xfj.group.GroupManagerActivity
import com.pelsavio.xfj.group.GroupViewModel
import com.pelsavio.xfj.group.model.Group
import com.pelsavio.xfj.group.model.GroupPage

import org.ralvanix.di.library.cache.DiStorage
import org.ralvanix.di.library.executor.DiExecutor
import org.ralvanix.di.library.util.DiDataBus
import org.ralvanix.di.library.util.NetworkStatusManager
import org.ralvanix.di.ui.common.DiCommonItem
import org.ralvanix.di.ui.input.InputItemLayout
import org.ralvanix.di.ui.tab.common.IDiTabLayout
import org.ralvanix.di.ui.tab.top.DiTabTopInfo
import org.ralvanix.di.ui.tab.top.DiTabTopLayout

class HomePageFragment : DiBaseFragment() {
    override fun getLayoutId(): Int = R.layout.fragment_home
    /**
     * Tab 0 is always the synthetic "all devices" group that updateUI inserts first.
     */
    private val DEFAULT_SELECT_INDEX = 0
    /**
     * Shared by the pager, the switch dialog and the device dialog to pick the current group from
     * groupList. Only onPageSelected and updateUI change it.
     */
    private var topTabSelectIndex = DEFAULT_SELECT_INDEX
    private lateinit var homeViewModel: HomeViewModel
    private lateinit var deviceViewModel: DeviceViewModel
    private var topTabLayout: DiTabTopLayout? = null
    /**
     * Parallel to groupList: entry i of one describes entry i of the other, since updateUI fills
     * both in the same order.
     */
    private val topTabs: MutableList<DiTabTopInfo<*>> = ArrayList()
    private var adapter: HomePagerAdapter? = null
    private var groupList: MutableList<Group> = ArrayList()
    /**
     * Holds the most recently opened device dialog, so a new "deviceItem" post can check whether
     * one is already on screen.
     */
    private var bottomAlterDialog: HomeTabDeviceDialog? = null
    private lateinit var groupViewModel: GroupViewModel
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // All three view models are scoped to this fragment, so they survive configuration changes
        // but are not shared with the tab fragments.
        homeViewModel = ViewModelProvider(this).get(HomeViewModel::class.java)
        groupViewModel = ViewModelProvider(this).get(GroupViewModel::class.java)
        deviceViewModel = ViewModelProvider(this).get(DeviceViewModel::class.java)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start. The pager adapter and its page listener are only created the first
        // time; later starts reuse the existing adapter.
        initTabBottomLayout()
        initDataBus()
    }

    private fun initDataBus() {
        // Because the observer is sticky, the last posted DeviceInfo can reach a newly registered
        // observer. The isShowing check keeps repeated posts from stacking several dialogs on top
        // of each other.
        DiDataBus.with<DeviceInfo>("deviceItem").observerSticky(this, false,
            Observer<DeviceInfo> {
                it?.let { deviceInfo ->

                    bottomAlterDialog?.let { dialog ->
                        if (dialog.isShowing) {
                            return@Observer
                        }
                    }
                    showEditGroupDialog(deviceInfo)
                }
            })
    }

    /**
     * The most recent group page, from the network or the cache; it is written to the cache after
     * each network load.
     */
    var groupPage: GroupPage? = null
    /**
     * The index check keeps the tab bar and the pager from driving each other in a loop. A tab tap
     * moves the pager without animation. onPageSelected then calls defaultSelected on the tab,
     * which finds the pager already at that index and stops.
     */
    private val onTabSelectedListener =
        IDiTabLayout.OnTabSelectedListener<DiTabTopInfo<*>>
        { index, prevInfo, nextInfo ->
            if (requireView().findViewById<ViewPager>(R.id.view_pager).currentItem != index) {
                requireView().findViewById<ViewPager>(R.id.view_pager)
                    .setCurrentItem(index, false)
            }
        }

    private fun initTabBottomLayout() {
        val viewPager = requireView().findViewById<ViewPager>(R.id.view_pager)
        topTabLayout = requireView().findViewById<DiTabTopLayout>(R.id.tab_top_layout)
        if (viewPager.adapter == null) {
            // Child fragments must use childFragmentManager so their lifecycle follows this
            // fragment rather than the activity.
            val fm = childFragmentManager //要传childFM
            // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible tab fragment reaches
            // RESUMED; neighbouring pages stop at STARTED.
            adapter = HomePagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)
            viewPager.adapter = adapter
            viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    // Swipes arrive here first. Syncing the tab bar and topTabSelectIndex here
                    // keeps both pointing at the page the user sees.
                    if (position != topTabSelectIndex) {
                        topTabLayout!!.defaultSelected(topTabs[position])
                        topTabSelectIndex = position
                    }
                }
            })
        } else {
            adapter = viewPager.adapter as HomePagerAdapter
        }

        topTabLayout?.addTabSelectedChangeListener(onTabSelectedListener)
        requireView().findViewById<ImageView>(R.id.home_menu).setOnClickListener {
            showSwitchDialog()
        }
    }

    override fun onResume() {
        super.onResume()
        // Group data is reloaded on each resume, so tabs reflect changes made in
        // GroupManagerActivity or GroupActivity after returning.
        initGroupData()
    }

    private fun initGroupData() {
        val manager: NetworkStatusManager =
            NetworkStatusManager.getInstance(requireActivity())
        if (!manager.isNetworkAvailable) {
            // Offline: show the cached group tabs
            DiExecutor.execute(10, Runnable {
                groupPage = DiStorage.getCache("group_tabs") as GroupPage?
                if (groupPage == null) {
                    return@Runnable
                }
                activity?.runOnUiThread {
                    updateUI(groupPage!!.list)
                }
            })
        } else {
            homeViewModel.listUserGroup(1, 50)
                .observe(viewLifecycleOwner, Observer<GroupPage> {
                    it?.let { groupPage ->
                        this.groupPage = groupPage
                        updateUI(groupPage.list)
                        // Saves this.groupPage rather than the lambda's groupPage, so the value
                        // written is whatever the field holds when the task runs.
                        DiExecutor.execute(10, Runnable {
                            DiStorage.saveCache(
                                "group_tabs",
                                this.groupPage
                            )
                        })
                    }

                })

        }
    }

    private fun showSwitchDialog() {
        // On tab 0 the on/off commands go to every device. On any other tab they go only to that
        // tab's group.
        val isFirst = topTabSelectIndex == 0
        val homeBottomDialog = HomeBottomDialog(activity, isFirst)
        homeBottomDialog.setOnItemClickListener(object : HomeBottomDialog.OnItemClickListener {
            override fun openSwitch() {
                switchDeviceStatus(isFirst, "1")
            }

            override fun closeSwitch() {
                switchDeviceStatus(isFirst, "0")
            }

            override fun enterGroup(isGroupManager: Boolean) {
                if (isGroupManager) {
                    val intent = Intent(requireContext(), GroupManagerActivity::class.java)
                    requireActivity().startActivity(intent)
                } else {
                    // groupList is indexed by tab, so this is the group of the currently selected
                    // tab.
                    getDeviceListOfGroup(groupList[topTabSelectIndex])
                }
            }

        })
        homeBottomDialog.show()
    }

    private fun getDeviceListOfGroup(group: Group) {
        // The group is only opened if it has devices and the first listed device has type "01".
        // Only that first entry is checked, not the rest of the list.
        groupViewModel.listGroupDevices(group.groupId, 1, 10)
            .observe(viewLifecycleOwner, Observer {
                if (it == null || it.total == 0) {
                    showCustomDialog("该群组下暂无设备")
                } else {
                    if (it.list[0].deviceType != "01") {
                        showCustomDialog("该产品类型不支持群组控制")
                    } else {
                        val intent = Intent(requireContext(), GroupActivity::class.java)
                        intent.putExtra("group", group)
                        requireActivity().startActivity(intent)
                    }
                }
            })
    }


    private fun switchDeviceStatus(isFirst: Boolean, status: String) {
        if (isFirst) {
            // Result handling: true means success and shows nothing, and false shows a
            // network-error toast. Any other value, including null, is shown in a dialog through
            // toString.
            homeViewModel.switchAllDevice(status).observe(this, Observer {
                if (it != true) {
                    if (it == false) {
                        showToast("网络错误")
                    } else {
                        showCustomDialog(it.toString())
                    }
                }
            })
        } else {
            groupViewModel.groupDeviceStatus(groupList[topTabSelectIndex].groupId, status)
                .observe(this, Observer {
                    if (it != true) {
                        if (it == false) {
                            showToast("网络错误")
                        } else {
                            showCustomDialog(it.toString())
                        }
                    }
                })
        }
    }

    /**
     * Rebuilds everything from scratch on every load. The synthetic group with id "0" is prepended
     * to both lists. For example, two server groups give three tabs: all devices, then the two
     * groups in server order.
     */
    fun updateUI(data: List<Group>) {
        topTabs.clear()
        groupList.clear()
        val defaultColor = ContextCompat.getColor(requireContext(), R.color.color_text)
        val tintColor = ContextCompat.getColor(requireContext(), R.color.color_000)
        val group = Group("0", 0, "全部设备", 0)
        topTabs.add(
            DiTabTopInfo<Int>(
                group.groupName,
                defaultColor,
                tintColor
            )
        )
        groupList.add(group)
        for (item in data) {
            topTabs.add(
                DiTabTopInfo<Int>(
                    item.groupName,
                    defaultColor,
                    tintColor
                )
            )
            groupList.add(item)
        }

        topTabLayout?.inflateInfo(topTabs)
        // topTabSelectIndex survives reloads; with fewer groups than the old selection it falls back to "all".
        if (topTabSelectIndex >= topTabs.size) topTabSelectIndex = 0
        topTabLayout?.defaultSelected(topTabs[topTabSelectIndex])
        // The adapter receives the same list as the tabs, so pager position i shows groupList[i].
        adapter?.update(groupList)
    }

    /**
     * Each call makes a new dialog and replaces bottomAlterDialog. The listener's dismiss calls go
     * through that field, so they act on the newest dialog.
     */
    private fun showEditGroupDialog(deviceInfo: DeviceInfo) {

        val homeTabDeviceDialog = HomeTabDeviceDialog(requireActivity(), deviceInfo)
        bottomAlterDialog = homeTabDeviceDialog
        homeTabDeviceDialog.setEventListener(object : HomeTabDeviceDialog.EventListener {
            // This action opens the group picker for the device: getGroupData loads the groups,
            // and choosing one calls addDeviceToGroup.
            override fun removeDevice(deviceInfo: DeviceInfo) {
                bottomAlterDialog!!.dismiss()
                getGroupData(deviceInfo)

            }

            override fun renameDevice(deviceInfo: DeviceInfo) {
                bottomAlterDialog!!.dismiss()
                // A bind value of 0 marks a shared device, which is refused a rename before any
                // dialog opens.
                if (deviceInfo.bind == 0) {
                    showCustomDialog("共享设备不允许修改名称")
                } else {
                    showUpdateDeviceNameDialog(deviceInfo)
                }

            }

            override fun deleteDevice(deviceInfo: DeviceInfo) {
                // Group id "0" is the "all devices" tab, so deleting there removes the device on
                // the server. On any other tab, only the device's membership in that group is
                // removed.
                if (groupList[topTabSelectIndex].groupId == "0") {
                    deleteFromServer(deviceInfo.deviceId)
                } else {
                    removeFromGroup(deviceInfo.deviceId, groupList[topTabSelectIndex].groupId)
                }

                bottomAlterDialog!!.dismiss()
            }

        })

        homeTabDeviceDialog.show()

    }


    private fun showUpdateDeviceNameDialog(deviceInfo: DeviceInfo) {
        val dialogB = AlertDialog.Builder(requireContext())
        val inflate =
            LayoutInflater.from(requireContext()).inflate(R.layout.dialog_edit_item, null)
        dialogB.setView(inflate)
        val etName = inflate.findViewById<InputItemLayout>(R.id.editText)
        val tv_title = inflate.findViewById<TextView>(R.id.title)
        val tv_cancel = inflate.findViewById<TextView>(R.id.cancel)
        val tv_confirm = inflate.findViewById<TextView>(R.id.confirm)

        if (deviceInfo.deviceName.isEmpty()) {
            // The current name is only a hint, not prefilled text, so confirming always requires
            // typing a name.
            etName.editText.hint = "请输入修改设备名"
        } else {
            etName.editText.hint = deviceInfo.deviceName
        }
        tv_title.text = "修改设备名称"
        val dialog = dialogB.create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        tv_cancel.setOnClickListener {
            dialog.dismiss()
        }
        tv_confirm.setOnClickListener {
            val editText = etName.editText.text.toString()
            // An empty name shows an error and returns before dismiss, leaving the edit dialog
            // open for another try.
            if (editText.isEmpty()) {
                showCustomDialog("设备名称不能为空")
                return@setOnClickListener
            }

            editDevice(deviceInfo, editText)
            dialog.dismiss()
        }

        // The width is set after show(), once the window exists. A 1080 px wide screen gives a
        // dialog 810 px wide.
        val width = resources.displayMetrics.widthPixels

        val params = dialog.window!!.attributes
        params.width = (width * 0.75).toInt()
        dialog.setCanceledOnTouchOutside(false)

        dialog.window!!.attributes = params
    }

    private fun editDevice(deviceInfo: DeviceInfo, newName: String) {
        deviceViewModel.updateDevice(deviceInfo.deviceId, newName).observe(this, Observer {
            if (it == true) {
                // A successful rename or delete posts a sticky true on "refreshAllList" so list
                // observers reload. Failures follow the same false/other split as
                // switchDeviceStatus.
                DiDataBus.with<Boolean>("refreshAllList").postStickyData(true)
            } else if (it == false) {
                showToast("网络错误")
            } else {
                showCustomDialog(it.toString())
            }
        })
    }

    private fun deleteFromServer(deviceId: String) {
        deviceViewModel.deleteDevice(deviceId).observe(this, Observer {
            if (it == true) {
                DiDataBus.with<Boolean>("refreshAllList").postStickyData(true)
            } else if (it == false) {
                showToast("网络错误")
            } else {
                showCustomDialog(it.toString())
            }
        })
    }

    private fun removeFromGroup(deviceId: String, groupId: String) {
        // Every result, including failure, hides the loading indicator before branching. A success
        // posts the group id so only that group's list refreshes.
        showLoading()
        groupViewModel.removeFromGroup(deviceId, groupId)
            .observe(this, Observer {
                hideLoading()
                if (it == true) {
                    DiDataBus.with<String>("refreshListOfGroupId").postStickyData(groupId)
                } else if (it == false) {
                    showToast("网络错误")
                } else {
                    showCustomDialog(it.toString())
                }
            })
    }

    private fun getGroupData(deviceInfo: DeviceInfo) {
        // A fresh request is made each time the device dialog asks to move a device, so the picker
        // shows current groups rather than groupPage.
        homeViewModel.listUserGroup(1, 10)
            .observe(viewLifecycleOwner, Observer { it ->
                it?.let { groupPage ->
                    showGroupListDialog(groupPage, deviceInfo)
                }

            })
    }

    /**
     * Inner so its fragments can be built per group, while this fragment owns it. Fragment tags
     * come from getItemId, so each page is tied to a group id rather than a position.
     */
    inner class HomePagerAdapter(fm: FragmentManager, behavior: Int) :
        FragmentPagerAdapter(fm, behavior) {
        private val tabs: MutableList<Group> = ArrayList()
        /**
         * Caches one fragment per group, keyed by an int taken from the group id. Its initial
         * capacity is tabs.size, which is 0 at construction.
         */
        private val fragments = SparseArray<Fragment>(tabs.size)

        override fun getItem(position: Int): Fragment {
            // Ids longer than 10 characters are keyed by the text after the first 10. For example,
            // "12345678900042" becomes "0042", which is key 42. Shorter ids such as "0" are used
            // whole, so every id, or its tail, must parse as an Int.
            val groupId = if (tabs[position].groupId.length > 10) {
                tabs[position].groupId.substring(10)
            } else {
                tabs[position].groupId
            }
            var fragment = fragments[groupId.toInt()]
            if (fragment == null) {
                fragment = HomeTabFragment.newInstance(tabs[position])
                fragments.put(groupId.toInt(), fragment)
            } else {
                fragments.remove(groupId.toInt())

                fragments.put(groupId.toInt(), fragment)
            }
            return fragment
        }

        override fun getCount(): Int {
            return tabs.size
        }

        override fun getItemPosition(`object`: Any): Int {
            // The index is the fragment's slot in the SparseArray, which is ordered by key, not by
            // pager position. A fragment is kept only if getItem at that index returns the same
            // object. Otherwise POSITION_NONE makes the ViewPager drop it after
            // notifyDataSetChanged.
            val index = fragments.indexOfValue(`object` as Fragment)
            return if (index < tabs.size && index >= 0 && getItem(index) ==
                `object`
            ) PagerAdapter.POSITION_UNCHANGED else PagerAdapter.POSITION_NONE
        }

        override fun getItemId(position: Int): Long {
            // FragmentPagerAdapter builds fragment tags from this id, so a group's fragment is
            // found again after its tab moves. The group id must be a number that fits in a Long.
            return tabs[position].groupId.toLong()
        }

        /**
         * Replaces the whole tab list, then calls notifyDataSetChanged, which makes the ViewPager
         * re-query getCount and getItemPosition for existing pages.
         */
        fun update(list: List<Group>) {
            tabs.clear()
            tabs.addAll(list)
            notifyDataSetChanged()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Does not call super, so no fragment state is saved
    }

    private fun showGroupListDialog(groupPage: GroupPage, deviceInfo: DeviceInfo) {
        val builder = androidx.appcompat.app.AlertDialog.Builder(requireContext())
        val dialogBinding = layoutInflater.inflate(R.layout.item_group_list, null)
        val recyclerView = dialogBinding.findViewById<RecyclerView>(org.ralvanix.mqtt.R.id.recycler_view)
        // Groups are listed in reverse of the order the server returned them.
        val adapter = GroupListAdapter(groupPage.list.reversed())
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        builder.setView(dialogBinding)
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val tv_cancel = dialogBinding.findViewById<TextView>(R.id.cancel)
        tv_cancel.setOnClickListener {
            dialog.dismiss()
        }
        adapter.setOnItemClickListener(object : GroupListAdapter.OnItemClickListener {
            override fun onClick(position: Int, group: Group) {
                addDeviceToGroup(deviceInfo, group)
                // The dialog closes right after the request starts; the result is reported later
                // through addDeviceToGroup's own dialog.
                dialog.dismiss()
            }

        })
        dialog.show()

        val displayMetrics = resources.displayMetrics

        val width = displayMetrics.widthPixels
        val height = displayMetrics.heightPixels

        val params = dialog.window!!.attributes
        // On a 1080 x 2340 px screen this gives an 864 x 702 px dialog. Outside taps are ignored,
        // so only the cancel button or a group choice closes it.
        params.width = (width * 0.8).toInt()
        params.height = (height * 0.3).toInt()
        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.attributes = params
    }

    private fun addDeviceToGroup(
        deviceInfo: DeviceInfo,
        group: Group
    ) {

        groupViewModel.addToGroup(deviceInfo.deviceId, group).observe(this, Observer<String?> {
            // A null or empty reply counts as failure. Any other text is shown as the server's
            // message. Either way, a refresh for the target group is posted afterwards.
            if (it.isNullOrEmpty()) {
                showCustomDialog("添加失败")
            } else {
                showCustomDialog(it)
            }

            DiDataBus.with<String>("refreshListOfGroupId").postStickyData(group.groupId)
        })
    }

    /**
     * Nested rather than inner, so it holds no reference to the fragment; clicks reach the
     * fragment only through the listener.
     */
    class GroupListAdapter(private val mData: List<Group>) :
        RecyclerView.Adapter<GroupListAdapter.ViewHolder>() {
        private var mOnItemClickListener: OnItemClickListener? = null
        interface OnItemClickListener {
            fun onClick(position: Int, group: Group)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val convertView = inflater.inflate(R.layout.group_tab_recycler_item, parent, false)
            return ViewHolder(convertView)
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val commonItem: DiCommonItem = itemView.findViewById(R.id.common_item)
        }

        override fun getItemCount(): Int {
            return mData.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val group = mData[position]
            holder.commonItem.setLeftText(group.groupName)
            holder.commonItem.setLeftTextStyle(Typeface.DEFAULT)

            // The position captured at bind time is passed to the listener. The data list never
            // changes after construction, so it stays valid.
            holder.commonItem.setOnClickListener {
                mOnItemClickListener?.onClick(position, group)
            }
        }

        fun setOnItemClickListener(listener: OnItemClickListener) {
            this.mOnItemClickListener = listener
        }
    }

}
