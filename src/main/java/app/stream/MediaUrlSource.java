/*
 * Base for classes that need a URL for the media to play. getUrl asks the supplier on each call
 * and returns null for a missing supplier or an empty value. It passes http and https URLs through
 * and treats anything else as a URI to serve through MediaServerService.
 */
package app.stream;

import android.content.Context;
import android.net.Uri;

import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

public abstract class MediaUrlSource {

    protected Context context;
    private Supplier<String> urlSupplier;

    public MediaUrlSource(Context context, Supplier<String> urlSupplier) {
        this.context = context;
        this.urlSupplier = urlSupplier;
    }

    protected String getUrl() {
        if (urlSupplier == null) {
            return null;
        }

        final String url = urlSupplier.get();
        if (StringUtils.isEmpty(url)) {
            return null;
        }

        // 如果返回的是其他路径（比如文件路径），则使用内部网页服务进行文件传输
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            // The prefix check is case-sensitive. Any other value, such as a content URI, is
            // served locally, and the result is null if its file info cannot be read.
            return MediaServerService.serveFile(context, Uri.parse(url));
        } else {
            return url;
        }
    }

}
