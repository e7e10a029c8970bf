/*
 * Receives the result of a snippet run by JsEvaluationRunnable and only writes it to the
 * delegate's logger at verbose level.
 */
package com.brasario.px.mobile;

import android.webkit.ValueCallback;

class JsResultCallback implements ValueCallback<String> {
    final JsEvaluationRunnable runnable;

    JsResultCallback(JsEvaluationRunnable jsEvaluationRunnable) {
        this.runnable = jsEvaluationRunnable;
    }

    @Override
    public void onReceiveValue(String value) {
        runnable.delegate.logger.verbose("onReceiveValue: " + value);
    }
}
