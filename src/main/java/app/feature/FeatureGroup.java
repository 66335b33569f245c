package app.feature;

import com.jalriro.base.core.dto.FeatureItem;

import java.util.LinkedList;
import java.util.List;

/**
 * Plain data holder. The details list starts empty rather than null.
 */
public class FeatureGroup {
    public String iconUrl;
    public String title;
    public String remark;
    public String name, policyUrl, documentUrl;
    public String tag;
    public String url;
    public List<FeatureItem> details = new LinkedList<>();
}
