/*
 * Orders JSON media items by their quality string, highest number first, with items that have no
 * number last.
 */
package com.jalriro.common.webview;

import com.alibaba.fastjson2.JSONObject;

import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;

class QualityComparator implements Comparator<Object> {
  QualityComparator(JsBridge jsBridge) {
  }

  @Override
  public int compare(Object obj1, Object obj2) {
    JSONObject item1 = (JSONObject) obj1;
    JSONObject item2 = (JSONObject) obj2;
    String quality1 = item1.getString("quality");
    String quality2 = item2.getString("quality");
    int value1;
    int value2;

    // If both qualities are missing, the items count as equal. If only one is missing, its null or
    // empty string fails in the try below and sorts last.
    if (StringUtils.isEmpty(quality1) && StringUtils.isEmpty(quality2)) {
      return 0;
    }

    try {
      // Every p is stripped, so "1080p" parses to 1080 and "720P" to 720, while "4k" fails to
      // parse.
      quality1 = quality1.toLowerCase().replace("p", "");
      value1 = Integer.parseInt(quality1);
    } catch (Exception e) {
      // No number: after every numbered quality, equal to other such items
      value1 = Integer.MIN_VALUE;
    }

    try {
      quality2 = quality2.toLowerCase().replace("p", "");
      value2 = Integer.parseInt(quality2);
    } catch (Exception e) {
      value2 = Integer.MIN_VALUE;
    }

    // Descending order: 1080 returns -1 against 720, so it comes first.
    if (value1 > value2) {
      return -1;
    }

    if (value1 < value2) {
      return 1;
    }

    return 0;
  }
}
