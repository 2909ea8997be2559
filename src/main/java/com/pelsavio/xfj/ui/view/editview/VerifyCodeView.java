/*
 * Holds only the listener interface through which code input is reported.
 */
package com.pelsavio.xfj.ui.view.editview;

/**
 * 验证码输入框
 */
public class VerifyCodeView {

    /**
     * Told when the code is fully typed, or when the typed text is not a valid code.
     */
    public interface InputCompleteListener {
        void inputComplete(String content);

        void invalidContent(String content);
    }
}
