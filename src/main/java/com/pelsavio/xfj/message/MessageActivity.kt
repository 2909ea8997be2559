/*
 * Shows the user's messages as a paged list where they can open a message, mark all as read, or
 * select several messages and delete them together. Every request goes through MessageViewModel as
 * a LiveData call, and its results feed MessageAdapter. initData reloads page one and stores the
 * response in userMsgList, whose pages count limits how far loadMore can page. Selection mode
 * lives in isShow and isSelect, which are copied into the adapter and followed by
 * notifyDataSetChanged. While the screen is resumed it listens for MQTT events, and each
 * system-message event reloads page one.
 */
package com.pelsavio.xfj.message

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager

import com.pelsavio.common.ui.component.adapter.interfaces.OnLoadMoreListener
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.base.BaseHeartActivity
import com.pelsavio.xfj.common.base.mqtt.MqttMessageParser
import com.pelsavio.xfj.common.base.mqtt.listener.IMqttMessageListener
import com.pelsavio.xfj.common.base.mqtt.model.MqttDeviceError
import com.pelsavio.xfj.common.base.mqtt.model.MqttDeviceOTA
import com.pelsavio.xfj.common.base.mqtt.model.MqttDeviceOnline
import com.pelsavio.xfj.common.base.mqtt.model.MqttDeviceSensor
import com.pelsavio.xfj.common.base.mqtt.model.MqttDeviceStatus
import com.pelsavio.xfj.common.base.mqtt.model.MqttSystemAddMsg
import com.pelsavio.xfj.common.base.mqtt.model.MqttSystemDeleteMsg
import com.pelsavio.xfj.common.base.mqtt.model.MqttSystemReplyMsg
import com.pelsavio.xfj.common.base.mqtt.model.MqttSystemShareMsg
import com.pelsavio.xfj.common.util.AnimationUtil
import com.pelsavio.xfj.message.model.MessageList
import com.pelsavio.xfj.message.model.UserMsgList
import com.pelsavio.xfj.ui.web.WebActivity

import kotlinx.android.synthetic.main.activity_notify.*

import org.ralvanix.di.hybrid.route.RouteKeys
import org.ralvanix.di.ui.recyclerview.DiItemDecoration

class MessageActivity : BaseHeartActivity(), IMqttMessageListener {
    internal lateinit var viewModel: MessageViewModel
    internal lateinit var adapter: MessageAdapter
    /**
     * Starting list handed to the adapter when it is built; the code here never changes it after
     * that.
     */
    private var messageList: MutableList<MessageList> = mutableListOf()
    /**
     * One-based page number. initData resets it to 1, and loadMore raises it once per page that
     * loads.
     */
    private var pageIndex: Int = 1
    private var pageSize: Int = 15
    /**
     * Set only by a non-null first-page response in initData, and loadMore reads its pages count,
     * so loadMore depends on that response having arrived.
     */
    private lateinit var userMsgList: UserMsgList

    /**
     * 全选按钮事件，默认false
     */
    private var isSelect: Boolean = false

    /**
     * 弹出删除按钮，默认false
     */
    internal var isShow: Boolean = false


    /**
     * 选中消息的ID
     */
    private val msgIdList: MutableList<String> = mutableListOf()

    /**
     * initRecyclerView has to run before initData, because the first-page callback writes into the
     * adapter it creates.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notify)
        viewModel = ViewModelProvider(this).get(MessageViewModel::class.java)

        initNavBar()
        initRecyclerView()
        initData()
    }

    override fun onPostResume() {
        super.onPostResume()

        // The listener is added here and removed in onPause, so MQTT messages reload the list only
        // while the screen is in front.
        MqttMessageParser.registerMqttMessageListener(this)
    }

    override fun onPause() {
        super.onPause()

        MqttMessageParser.unregisterMqttMessageListener(this)
    }

    override fun onRestart() {
        super.onRestart()
        // Coming back from a detail or web screen reloads page one, so read or deleted messages
        // show up to date.
        initData()
    }

    /**
     * Each call starts a new request and observes it with this activity as lifecycle owner. Paging
     * restarts at page 1, so any pages loaded earlier are replaced, not extended.
     */
    internal fun initData() {
        pageIndex = 1
        showLoading()
        viewModel.getUserMsgListByPage(pageIndex, pageSize)
            .observe(this, Observer { callback ->
                hideLoading()
                // A null response only hides the loading indicator and leaves the list as it was.
                if (callback == null) return@Observer

                userMsgList = callback
                // A non-empty page replaces the adapter data. An empty page only changes which
                // views are visible, so old rows stay in the adapter behind the hidden list. For
                // example, after the last message is deleted, the empty text shows while the
                // previous rows are still held.
                if (callback.list.size > 0) {
                    recycler_view.visibility = View.VISIBLE
                    tv_all_read.visibility = View.VISIBLE
                    tv_empty.visibility = View.GONE
                    adapter.setNewData(callback.list)
                } else {
                    recycler_view.visibility = View.GONE
                    tv_empty.visibility = View.VISIBLE
                    tv_all_read.visibility = View.GONE
                }
            })
    }

    private fun initRecyclerView() {
        recycler_view.layoutManager = LinearLayoutManager(this)
        adapter = MessageAdapter(this, messageList, true)

        adapter.setLoadingView(R.layout.load_loading_layout)
        adapter.setLoadFailedView(R.layout.load_failed_layout)
        adapter.setLoadEndView(R.layout.load_end_layout)

        adapter.setOnItemClickListener(object : MessageAdapter.OnItemClickListener {
            override fun onClick(position: Int, message: MessageList) {
                // In selection mode a tap cancels the mode completely: checkboxes hidden,
                // selection cleared, label reset, bottom bar animated away over 300 ms. Outside
                // that mode a tap opens the message.
                if (isShow) {                       //正在显示删除按钮时，直接取消显示，正常状态，不显示复选框
                    isShow = false
                    isSelect = false
                    adapter.setCheckBoxIsSelect(isSelect)
                    adapter.setCheckBoxVisibility(isShow)
                    adapter.setSelectDataList(null)
                    adapter.notifyDataSetChanged()
                    tv_all_bottom.text = "全选"
                    AnimationUtil.with().moveToViewBottom(card_bottom, 300)
                } else {                                  //不处在显示删除按钮状态，点击为查看消息
                    getUserMsgContent(message.msgId)
                }
            }

            // A long press shows the checkboxes and the bottom bar but keeps whatever check state
            // the adapter already has.
            override fun onLongClick(position: Int, message: MessageList) {
                isShow = true
                adapter.setCheckBoxVisibility(isShow)
                adapter.notifyDataSetChanged()
                AnimationUtil.with().bottomMoveToViewLocation(card_bottom, 300)     //按钮动画效果
            }
        })
        adapter.setOnLoadMoreListener(object : OnLoadMoreListener {
            // isReload is not checked. A first attempt and a retry after loadFailed both go
            // through loadMore, which uses pageIndex to choose the page.
            override fun onLoadMore(isReload: Boolean) {
                loadMore()
            }
        })

        recycler_view.adapter = adapter
        recycler_view.overScrollMode = View.OVER_SCROLL_NEVER
        recycler_view.addItemDecoration(
            DiItemDecoration(
                1,
                10
            )
        )
    }

    /**
     * 加载更多数据
     */
    private fun loadMore() {
        // pageIndex counts the pages already loaded. With pages = 3 it asks for page 2, then page
        // 3; at 3 the test fails and only the end-of-data text is shown.
        if (pageIndex < userMsgList.pages) {
            // The page index is advanced before the request completes; a failed response steps
            // it back and shows the load-failed row, which asks for that page again.
            pageIndex++
            viewModel.getUserMsgListByPage(pageIndex, pageSize).observe(
                this, Observer { list ->
                    if (list == null) {
                        pageIndex--
                        adapter.loadFailed()
                        return@Observer
                    }
                    // An empty page adds no rows, and no end state is sent to the adapter.
                    if (list.list.size > 0) {
                        adapter.setLoadMoreData(list.list)
                    }
                }
            )
        } else {
            start_loading.text = "没有更多数据了"
        }
    }

    /**
     * 消息内容 , 用于消息详情显示
     */
    private fun getUserMsgContent(sharingId: String) {
        // Opens a message based on its type string. Type "10" shows the content as a toast. Type
        // "20" opens the URL in WebActivity, or shows a toast when there is no URL. Types "30" and
        // "40" both open ShareInfoActivity with the whole content object. Any other type does
        // nothing.
        viewModel.getUserMsgContent(sharingId).observe(this, Observer { content ->
            if (content == null) {
                showToast("消息内容为空")
                return@Observer
            }
            if (content.type == "10") {
                showToast(content.content)
            } else if (content.type == "20") {
                if (content.url.isNullOrEmpty()) {
                    showToast(content.content)
                } else {   //跳h5
                    val intent = Intent(this, WebActivity::class.java)
                    // The URL goes under the RouteKeys.URL name as the key, next to a plain
                    // "title" extra.
                    intent.putExtra(RouteKeys.URL.name, content.url)
                    intent.putExtra("title", content.title)
                    startActivity(intent)
                }
            } else if (content.type == "30") {
                val intent = Intent(this, ShareInfoActivity::class.java)
                intent.putExtra("messageContent", content)
                startActivity(intent)
            } else if (content.type == "40") {
                val intent = Intent(this, ShareInfoActivity::class.java)
                intent.putExtra("messageContent", content)
                startActivity(intent)
            }
        })
    }

    /**
     * Besides the title bar, this wires the root tap, mark-all-read, delete and select-all
     * buttons, all of which share the isShow and isSelect state.
     */
    private fun initNavBar() {
        nav_bar.setTitle("消息中心")
        nav_bar.setNavListener(View.OnClickListener {
            onBackPressed()
        }, false)
        nav_bar.backView?.setImageResource(R.drawable.ic_back_new)
        //HarmonyOS字体
        nav_bar.titleView?.typeface = BRIApplication.getTypefaceHarmonyOS_Sans_SC_Medium()

        //点击空白处，如有弹出的删除按钮，则隐藏
        ll_root.setOnClickListener {
            // This path hides the bottom bar at once, without animation. isSelect, the selection
            // list and the select-all label are left as they are.
            if (isShow) {
                isShow = false
                adapter.setCheckBoxVisibility(isShow)
                adapter.setCheckBoxIsSelect(false)
                adapter.notifyDataSetChanged()
                card_bottom.visibility = View.GONE
            }
        }

        //全部标记为已读
        tv_all_read.setOnClickListener {
            // The result is handled in three ways. true reloads page one and leaves selection
            // mode. false shows a network error. Any other value, null included, is shown in a
            // dialog through toString.
            viewModel.readAllMsg().observe(this@MessageActivity,
                Observer { result ->
                    if (result == true) {
                        showToast("已读完成")
                        initData()

                        isShow = false
                        adapter.setCheckBoxVisibility(isShow)
                        adapter.setCheckBoxIsSelect(isShow)
                        adapter.notifyDataSetChanged()
                        tv_all_bottom.text = "全选"
                        card_bottom.visibility = View.GONE
                    } else if (result == false) {
                        showToast("网络错误")
                    } else {
                        showCustomDialog(result.toString(), false)
                    }
            })
        }

        //删除
        tv_delete_bottom.setOnClickListener {
            deleteSelectMessage()
        }

        //全选
        tv_all_bottom.setOnClickListener {
            // Toggles select-all. Selecting copies the adapter's whole data set into its selection
            // list. Deselecting clears that list with null, and the button label flips each time.
            if (isSelect) { //true，应该取消全选，false
                isSelect = false
                adapter.setCheckBoxIsSelect(false)
                adapter.setSelectDataList(null)
                adapter.notifyDataSetChanged()
                tv_all_bottom.text = "全选"
            } else {
                isSelect = true
                adapter.setCheckBoxIsSelect(true)
                adapter.setSelectDataList(adapter.allData)
                adapter.notifyDataSetChanged()
                tv_all_bottom.text = "取消全选"
            }
        }
    }

    /**
     * 删除选中
     */
    private fun deleteSelectMessage() {
        // The ID list is cleared first, so IDs from an earlier delete never carry over into this
        // request.
        msgIdList.clear()
        for (item in adapter.getSelectDataList()) {
            msgIdList.add(item.msgId)
        }
        if (msgIdList.size > 0) {
            showLoading()
            // The selected IDs go as an array in one request. Only a true result reloads page one,
            // and other results are reported the same way as mark-all-read.
            viewModel.batchDeleteMsg(msgIdList.toTypedArray()).observe(this, Observer { result ->
                hideLoading()
                if (result == true) {
                    initData()   //成功后，重新请求第一页数据
                } else if (result == false) {
                    showToast("网络错误")
                } else {
                    showCustomDialog(result.toString(), false)
                }
            })
        } else {
            showToast("未选中消息")               //提示没有选择消息
        }

        //初始化状态
        isShow = false
        // Selection mode is reset right away, whether or not anything was selected and before the
        // delete request answers. isSelect is not changed here.
        adapter.setCheckBoxVisibility(isShow)
        adapter.setCheckBoxIsSelect(isShow)
        adapter.notifyDataSetChanged()
        tv_all_bottom.text = "全选"
        card_bottom.visibility = View.GONE
    }

    /**
     * Back always returns RESULT_OK with isRefresh set to true, whatever changed on this screen.
     */
    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra("isRefresh", true)
        setResult(Activity.RESULT_OK, intent)
        super.onBackPressed()
    }

    /**
     * The four system-message callbacks ignore their payload and call initData, which also resets
     * paging to page one.
     */
    override fun mqttSystemShareMsg(mqttSystemShareMsg: MqttSystemShareMsg) {
        initData()
    }

    override fun mqttSystemDeleteMsg(mqttSystemDeleteMsg: MqttSystemDeleteMsg) {
        initData()
    }

    override fun mqttSystemAddMsg(mqttSystemAddMsg: MqttSystemAddMsg) {
        initData()
    }

    override fun mqttSystemReplyMsg(mqttSystemReplyMsg: MqttSystemReplyMsg) {
        initData()
    }

    /**
     * Device error, OTA, online, sensor and status events need no action on this screen, so their
     * callbacks are empty.
     */
    override fun mqttDeviceError(mqttDeviceError: MqttDeviceError) {
    }

    override fun mqttDeviceOTA(mqttDeviceOTA: MqttDeviceOTA) {
    }

    override fun mqttDeviceOnline(mqttDeviceOnline: MqttDeviceOnline) {
    }

    override fun mqttDeviceSenor(mqttDeviceSensor: MqttDeviceSensor) {
    }

    override fun mqttDeviceStatus(mqttDeviceStatus: MqttDeviceStatus) {
    }
}
