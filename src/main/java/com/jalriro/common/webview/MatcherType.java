/*
 * Lists the rule kinds used for matching; Video is its only constant.
 */
package com.jalriro.common.webview;

/**
 * 规则类型
 */
public enum MatcherType {
    /**
     * 视频
     */
    Video,
    ;
}
