// Injected by YtWebViewClient on page start and finish (so it must bear running twice): hides ad slots
// of the mobile YouTube page as they appear.
if (!window.__ytcore__) {
  window.__ytcore__ = true;
  var style = document.createElement('style');
  style.textContent = 'ytm-promoted-sparkles-web-renderer, ytm-companion-ad-renderer, ad-slot-renderer,'
      + ' ytm-promoted-video-renderer, .ytp-ad-module { display: none !important; }';
  (document.head || document.documentElement).appendChild(style);
}
