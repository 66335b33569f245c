/*
 * Carries one outcome of a task: a single file, a list of files or an error, with each constructor
 * setting exactly one and leaving the rest null.
 */
package com.jalriro.download.core;

import java.io.File;
import java.util.List;

public class TaskResult {

    public File file;
    public List<File> files;
    public Exception error;

    public TaskResult() {

    }

    public TaskResult(File file) {
        this.file = file;
    }

    public TaskResult(List<File> files) {
        this.files = files;
    }

    public TaskResult(Exception error) {
        this.error = error;
    }
}
