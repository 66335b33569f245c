/*
 * Holds a task's progress percentage, its display text and a speed value, all behind synchronized
 * accessors so they can be set and read from different threads.
 */
package com.jalriro.download.core;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public final class ProgressInfo implements Serializable {
    private int progress;
    private String progressText;
    private long speed;


    public synchronized int getProgress() {
        return progress;
    }

    public synchronized String getProgressText() {
        // Null or empty text reads as 0%.
        return StringUtils.isEmpty(this.progressText) ? "0%" : this.progressText;
    }

    public synchronized long getSpeed() {
        return speed;
    }

    /**
     * Percentage and text are set under one lock, so a reader never sees them from different
     * updates.
     */
    public synchronized void setProgress(int progress, String progressText) {
        this.progress = progress;
        this.progressText = progressText;
    }

    public synchronized void setSpeed(long speed) {
        this.speed = speed;
    }

}
