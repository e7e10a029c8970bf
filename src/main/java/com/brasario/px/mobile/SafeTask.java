/*
 * Runs a unit of work as compute followed by onResult, and routes any Throwable from either step
 * to onError. The run method is final and never lets an exception escape. Only when onError itself
 * throws is the failure logged and reported as GENERAL_ERROR. VoidSafeTask fits tasks with no
 * computed value into this same flow.
 */
package com.brasario.px.mobile;

public abstract class SafeTask<T> implements Runnable {

    protected Logger logger;

    SafeTask(Logger logger){
        this.logger = logger;
    }

    @Override
    public final void run() {
        T result = null;
        try {
            result = compute();
            onResult(result);
        } catch (Throwable throwable) {
            try {
                // result is compute's value when only onResult threw, and null when compute threw.
                // The default onError is empty, so by default failures are swallowed silently.
                onError(result, throwable);
            }catch (Throwable error) {
                String taskName = null;
                try {
                    // A failing getTaskName leaves the name null, and the log then shows "null,
                    // failed with exception".
                    taskName = getTaskName();
                } catch (Throwable ignored) {
                }
                try {
                    if(logger != null) {
                        String log = String.format("%s, failed with exception %s", taskName, error);
                        logger.info(log);
                        logger.errorReporter.reportMessage(ErrorReporter.ErrorType.GENERAL_ERROR, log);
                    }
                } catch (Throwable ignored) {
                }
            }
        }
    }

    protected abstract String getTaskName();

    protected T compute() {
        return null;
    }

    protected void onError(T result, Throwable throwable){

    }

    protected abstract void onResult(T result);

    public abstract static class VoidSafeTask extends SafeTask<Void> {

        VoidSafeTask(Logger logger) {
            super(logger);
        }

        @Override
        protected final void onResult(Void result) {
            // Because onResult calls runTask, exceptions from runTask reach onError with a null
            // result.
            runTask();
        }

        protected abstract void runTask();

        @Override
        protected Void compute() {
            return null;
        }
    }
}
