package com.jalriro.common.activity;

/**
 * The app's night mode setting; stored by name, so the names must not change.
 */
public enum NightModeType {
    Auto,
    Enable,
    Disable
}
