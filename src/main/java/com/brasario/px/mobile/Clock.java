package com.brasario.px.mobile;

/**
 * The current time, as an object so it can be replaced.
 */
class Clock {
    long now() {
        return System.currentTimeMillis();
    }
}
