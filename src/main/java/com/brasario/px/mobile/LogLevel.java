package com.brasario.px.mobile;

/**
 * Logger compares ordinals, so each level includes the ones declared before it.
 */
public enum LogLevel {
    NONE,
    INFO,
    DEBUG,
    VERBOSE
}
