/*
 * Screen that lists the user's notification messages. onCreate sets up the navigation bar, then
 * the list, then the data. The list comes from the first page the view model fetches, and the
 * screen shows either the list or an empty-state text. Tapping a message of type "20" opens its
 * url and title in WebActivity. Messages of any other type do nothing on tap.
 */
package com.pelsavio.xfj.notify

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.xfj.R
import com.pelsavio.xfj.notify.model.NotifyMessage
import com.pelsavio.xfj.notify.model.UserMsgList
import com.pelsavio.xfj.web.WebActivity
import org.ralvanix.di.hybrid.route.RouteKeys
import org.ralvanix.di.ui.title.DiNavigationBar

class NotifyActivity : DiBaseActivity() {
    private lateinit var viewModel: NotifyViewModel
    /**
     * The adapter holds this same list instance, so items added here show up after
     * notifyDataSetChanged and no new adapter is needed.
     */
    private var messageList: MutableList<NotifyMessage> = mutableListOf()
    private lateinit var adapter: NotifyAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notify)
        initNavBar()
        // This must run before initData, because the observer there uses the lateinit adapter.
        initRecyclerView()
        initData()
    }

    private fun initData() {
        viewModel = ViewModelProvider(this).get(NotifyViewModel::class.java)
        // Only the first page is requested, at index 0 with size 10, and no later pages are
        // loaded.
        viewModel.getUserMsgListByPage(0, 10)
            .observe(this, object : Observer<UserMsgList> {
                override fun onChanged(t: UserMsgList) {
                    // An empty page hides the list and shows tv_empty. A non-empty page appends to
                    // messageList rather than replacing it.
                    if (t.list.size > 0) {
                        messageList.addAll(t.list)
                        adapter.notifyDataSetChanged()
                        findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tv_empty).visibility = View.GONE
                    } else {
                        findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
                        findViewById<TextView>(R.id.tv_empty).visibility = View.VISIBLE
                    }

                }
            })

    }

    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycler_view).overScrollMode =
            RecyclerView.OVER_SCROLL_NEVER
        adapter = NotifyAdapter(messageList)
        findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        adapter.setOnItemClickListener(object : NotifyAdapter.OnItemClickListener {
            override fun onClick(position: Int, message: NotifyMessage) {
                // 类型 20 打开网页
                if (message.type == "20") {
                    startActivity(Intent(this@NotifyActivity, WebActivity::class.java).apply {
                        // The url is passed under the name of RouteKeys.URL and the title under
                        // the literal key "title".
                        putExtra(RouteKeys.URL.name, message.url)
                        putExtra("title", message.title)
                    })
                }

            }
        })

    }

    private fun initNavBar() {
        findViewById<DiNavigationBar>(R.id.nav_bar).setTitle("通知消息")
        findViewById<DiNavigationBar>(R.id.nav_bar)
            .setNavListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The back arrow behaves like the system back action.
                    onBackPressed()
                }

            }, false)
        findViewById<DiNavigationBar>(R.id.nav_bar).backView?.setImageResource(R.drawable.ic_back_black)
    }
}
