/*
 * Holds a page url and its title together as one serializable value.
 */
package com.jalriro.download.api;

import java.io.Serializable;

public class PageInfo implements Serializable {
    public String pageUrl;
    public String pageTitle;

    public PageInfo(String pageUrl, String pageTitle) {
        this.pageUrl = pageUrl;
        this.pageTitle = pageTitle;
    }
}
