/*
 * Stores each value the verify-code view reports into the shared Ref, whether complete or invalid,
 * so holders of that Ref read the latest input.
 */
package com.pelsavio.xfj.device.add

import com.pelsavio.xfj.ui.view.editview.VerifyCodeView
import kotlin.jvm.internal.Ref

class VerifyCodeListener internal constructor(private val inputVerifyCode: Ref.ObjectRef<String>) : VerifyCodeView.InputCompleteListener {
    override fun inputComplete(content: String) {
        inputVerifyCode.element = content
    }

    override fun invalidContent(content: String) {
        inputVerifyCode.element = content
    }
}
