/*
 * Orders JSON objects by their "quality" field. Two qualities without a number compare as equal,
 * and any quality without a number sorts after one that has a number, such as "720p". The
 * comparison gives the same result in both argument orders.
 */
package com.jalriro.common.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson2.JSONObject;

import org.junit.Test;

/** The order of the qualities that the web pages' media extraction offers (job 5). */
public class QualityComparatorTest {

    private static JSONObject quality(String quality) {
        return JSONObject.of("quality", quality);
    }

    @Test
    public void qualitiesWithoutANumberSortEqualAfterTheNumbered() {
        QualityComparator byQuality = new QualityComparator(null);
        assertEquals(0, byQuality.compare(quality("auto"), quality("hd")));
        assertEquals(0, byQuality.compare(quality("hd"), quality("auto")));
        assertTrue(byQuality.compare(quality("auto"), quality("720p")) > 0);
        assertTrue(byQuality.compare(quality("720p"), quality("auto")) < 0);
    }
}
