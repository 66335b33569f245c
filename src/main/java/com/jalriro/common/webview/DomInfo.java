/*
 * Carries the link, image source and selector of a touched page element.
 */
package com.jalriro.common.webview;

import java.io.Serializable;

public class DomInfo implements Serializable {

    public String aHref;
    public String imgSrc;
    public String selector;
}
