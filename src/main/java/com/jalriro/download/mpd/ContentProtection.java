/*
 * Reads one ContentProtection element into schemeIdUri, value, default_KID and the text of a pssh
 * child, leaving absent items null. AdaptationSet keeps one per element, and Mpd.isEncrypted only
 * checks whether any exist.
 */
package com.jalriro.download.mpd;

import java.io.Serializable;

import org.dom4j.Element;

public class ContentProtection implements Serializable {

    public String schemeIdUri;
    public String value;
    public String cenc__default_KID;
    public String cenc__pssh;

    public static ContentProtection parse(Element contentProtectionElm) {
        ContentProtection contentP = new ContentProtection();
        contentP.schemeIdUri = contentProtectionElm.attributeValue("schemeIdUri");
        contentP.value = contentProtectionElm.attributeValue("value");
        contentP.cenc__default_KID = contentProtectionElm.attributeValue("default_KID");

        Element psshElm = contentProtectionElm.element("pssh");
        if (psshElm != null) {
            contentP.cenc__pssh = psshElm.getText();
        }

        return contentP;
    }
}
