/*
 * WebViewLayoutListener posts this task after a layout change; running it makes the delegate
 * resend the web view's frame and safe area to the page.
 */
package com.brasario.px.mobile;

class LayoutRefreshTask extends SafeTask.VoidSafeTask {
    final WebViewLayoutListener listener;

    LayoutRefreshTask(WebViewLayoutListener listener, Logger logger) {
        super(logger);
        this.listener = listener;
    }

    @Override
    protected String getTaskName() {
        return null;
    }

    @Override
    protected void runTask() {
        listener.delegate.updateWebViewFrame();
    }
}
