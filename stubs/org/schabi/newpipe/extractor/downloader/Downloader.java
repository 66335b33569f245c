// Stand-in for the NewPipe extractor: the HTTP client the app supplies (NewPipe.init) and subclasses.
package org.schabi.newpipe.extractor.downloader;

import java.io.IOException;

import javax.annotation.Nonnull;

public abstract class Downloader {
    public abstract Response execute(@Nonnull Request request) throws IOException;
}
