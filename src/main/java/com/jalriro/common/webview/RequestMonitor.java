/*
 * Collects requests reported by the web view in two Vectors. Page requests carry a page URL and a
 * time. Plain requests carry neither and are listed under Block. Adding and grouping are
 * synchronized on the monitor. groupByType classifies page requests with RequestInfo.getGroup and
 * builds fresh lists on each call, so callers may change what it returns.
 */
package com.jalriro.common.webview;

import android.webkit.WebResourceRequest;

import com.jalriro.common.util.SpeedFormatter;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

public final class RequestMonitor {
	/**
	 * When true, page requests that look like XHR or fuzzy video start a fetch of their response
	 * Content-Type, which can later change their group.
	 */
	private boolean fetchContentType;
	private Vector<RequestInfo> pageRequests = new Vector<>();
	private Vector<RequestInfo> requests = new Vector<>();

	public RequestMonitor(boolean fetchContentType) {
		this.fetchContentType = fetchContentType;
	}

	public synchronized void addRequest(WebResourceRequest req) {
		// These requests have no pageUrl or timestamp, and groupByType lists them only under
		// Block.
		RequestInfo info = new RequestInfo();
		info.url = req.getUrl().toString();
		info.headers = req.getRequestHeaders();

		// Headers are made non-null because getGroup reads them without a check.
		if (info.headers == null) {
			info.headers = new HashMap<>();
		}

		requests.add(info);
	}

	public synchronized void addPageRequest(String pageUrl, WebResourceRequest req) {
		RequestInfo info = new RequestInfo();
		info.pageUrl = pageUrl;
		info.url = req.getUrl().toString();
		info.isRedirect = req.isRedirect();
		info.headers = req.getRequestHeaders();

		if (info.headers == null) {
			info.headers = new HashMap<>();
		}

		info.timestamp = System.currentTimeMillis();
		pageRequests.add(info);

		if (this.fetchContentType) {
			// At this point no response type is known yet, so XHR means nothing else matched.
			if (info.getGroup().equals("XHR") || info.isFuzzyVideo()) {
				info.readResponseContentType();
			}
		}
	}

	public void clear() {
		pageRequests.clear();
		requests.clear();
	}

	/**
	 * Returns a new list with page requests first, so changing it does not touch the monitor.
	 */
	public List<RequestInfo> getRequests() {
		List<RequestInfo> list = new LinkedList<>();

		list.addAll(this.pageRequests);
		list.addAll(this.requests);

		return list;
	}

	public List<RequestInfo> filterByUrl(String urlFilter) {
		List<RequestInfo> newList = new LinkedList<>();

		for (RequestInfo info : getRequests()) {
			if (StringUtils.isEmpty(info.url)) {
				continue;
			}

			// A plain substring match, so an empty filter keeps every request that has a URL.
			if (info.url.contains(urlFilter)) {
				newList.add(info);
			}
		}

		return newList;
	}

	/**
	 * Every group key is present, possibly with an empty list. JsBridge reads several of these
	 * lists without null checks.
	 */
	public synchronized Map<String, List<RequestInfo>> groupByType() {
		Map<String, List<RequestInfo>> data = new HashMap<>();

		List<RequestInfo> xhrArray = new LinkedList<>();
		List<RequestInfo> jsArray = new LinkedList<>();
		List<RequestInfo> docArray = new LinkedList<>();
		List<RequestInfo> cssArray = new LinkedList<>();
		List<RequestInfo> videoArray = new LinkedList<>();
		List<RequestInfo> audioArray = new LinkedList<>();
		List<RequestInfo> imageArray = new LinkedList<>();
		List<RequestInfo> fontArray = new LinkedList<>();
		List<RequestInfo> redirectArray = new LinkedList<>();
		List<RequestInfo> blockArray = new LinkedList<>();
		List<RequestInfo> fuzzyVideoArray = new LinkedList<>();

		data.put("XHR", xhrArray);
		data.put("JS", jsArray);
		data.put("Doc", docArray);
		data.put("CSS", cssArray);
		data.put("Video", videoArray);
		data.put("Audio", audioArray);
		data.put("Image", imageArray);
		data.put("Font", fontArray);
		data.put("Redirect", redirectArray);
		data.put("Block", blockArray);
		data.put("FuzzyVideo", fuzzyVideoArray);

		for (RequestInfo req : pageRequests) {
			if (StringUtils.isEmpty(req.url)) {
				continue;
			}

			if (!SpeedFormatter.isHttpUrl(req.url)) {
				continue;
			}

			// Within a group, repeated URLs are dropped through RequestInfo.equals. A request can
			// land both in its own group and in FuzzyVideo.
			List<RequestInfo> list = data.get(req.getGroup());

			if (!list.contains(req)) {
				list.add(req);
			}

			if (req.isFuzzyVideo()) {
				fuzzyVideoArray.add(req);
			}
		}

		List<RequestInfo> arrayNew = new LinkedList<>();

		// FuzzyVideo keeps only URLs not already grouped as Video. For example, a request for
		// /clip.mp4 is Video by its path and is removed here.
		for (RequestInfo req : fuzzyVideoArray) {
			boolean match = false;

			for (RequestInfo video : videoArray) {
				if (video.equals(req)) {
					match = true;
					break;
				}
			}

			if (!match) {
				arrayNew.add(req);
			}
		}

		fuzzyVideoArray.clear();
		fuzzyVideoArray.addAll(arrayNew);

		// Plain requests are not classified and all go to Block.
		blockArray.addAll(this.requests);

		return data;
	}
}
