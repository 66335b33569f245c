// Injected by CommonWebView after each page load (may run more than once on a page).
// window.__webview__.getTouchDom() answers the element last touched: its link, image and a CSS selector.
if (!window.__webview__) {
  window.__webview__ = {
    touched: null,
    getTouchDom: function () {
      var el = this.touched, info = {aHref: null, imgSrc: null, selector: null};
      for (var e = el; e && !info.aHref; e = e.parentElement) if (e.tagName === 'A') info.aHref = e.href;
      if (el && el.tagName === 'IMG') info.imgSrc = el.currentSrc || el.src;
      var path = [];
      for (var e = el; e && e.nodeType === 1 && e !== document.body; e = e.parentElement) {
        var i = 1;
        for (var s = e.previousElementSibling; s; s = s.previousElementSibling) if (s.tagName === e.tagName) i++;
        path.unshift(e.tagName.toLowerCase() + ':nth-of-type(' + i + ')');
      }
      if (el) info.selector = 'body > ' + path.join(' > ');
      return JSON.stringify(info);
    }
  };
  document.addEventListener('touchstart', function (ev) { window.__webview__.touched = ev.target; }, true);
  document.addEventListener('mousedown', function (ev) { window.__webview__.touched = ev.target; }, true);
}
