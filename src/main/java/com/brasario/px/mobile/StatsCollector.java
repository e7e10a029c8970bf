/*
 * Counts values and per-key totals on its own background HandlerThread. The enqueue methods post
 * messages from any thread, and StatsHandler applies them in arrival order on that thread, so the
 * counters and map are updated there when fed this way. stop quits the looper; messages still
 * queued are dropped and later ones are not handled.
 */
package com.brasario.px.mobile;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

class StatsCollector {
    final HandlerThread thread;
    final StatsHandler handler;
    long eventCount;
    long totalValue;
    long pairCount;
    long pairTotal;
    Map<String, Long> totalsByKey;

    StatsCollector() {
        totalsByKey = new HashMap<>();
        thread = new HandlerThread("Brasario-Stats", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        // getLooper waits for the started thread to prepare its looper, so start must come first.
        handler = new StatsHandler(thread.getLooper(), this);
    }

    void stop() {
        thread.quit();
    }

    void enqueueValue(int value) {
        // Message code 1 carries the value in arg1; arg2 is unused.
        handler.sendMessage(handler.obtainMessage(1, value, 0));
    }

    void accumulateValue(int value) {
        eventCount++;
        totalValue += value;
    }

    void enqueuePair(String key, long value) {
        // Message code 2 carries the key and value together as a Pair in obj.
        handler.sendMessage(handler.obtainMessage(2, new Pair<>(key, value)));
    }

    void accumulatePair(Pair<String, Long> pair) {
        pairCount++;
        // pair.second is unboxed here, so a null value throws a NullPointerException on the stats
        // thread.
        pairTotal += pair.second;
        Long oldTotal = totalsByKey.get(pair.first);
        if (oldTotal == null) {
            // The first value for a key is stored as is and later ones are added: ("a", 5) then
            // ("a", 3) leaves 8 for "a", with pairTotal 8 and pairCount 2.
            totalsByKey.put(pair.first, pair.second);
        } else {
            totalsByKey.put(pair.first, oldTotal + pair.second);
        }
    }

    private static class StatsHandler extends Handler {
        private final StatsCollector stats;

        StatsHandler(Looper looper, StatsCollector stats) {
            super(looper);
            this.stats = stats;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    stats.accumulateValue(msg.arg1);
                    break;
                case 2:
                    stats.accumulatePair((Pair<String, Long>) msg.obj);
                    break;
                default:
                    // Only codes 1 and 2 are sent by this class.
                    throw new AssertionError("Unknown Stats handler message: " + msg);
            }
        }
    }
}
