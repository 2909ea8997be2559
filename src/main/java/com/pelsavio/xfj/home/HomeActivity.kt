package com.pelsavio.xfj.home

import android.os.Bundle
import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.xfj.R

/**
 * 首页
 */
class HomeActivity : DiBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
    }
}
