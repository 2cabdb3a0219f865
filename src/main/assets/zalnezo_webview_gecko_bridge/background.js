'use strict';
// Background of the built-in bridge extension. It holds the cookie port (MyCookieManager), the
// per-tab user and cold-reload scripts, and reports main-frame responses routed by tab id
// (GeckoJavaScriptBridge.NativeMessageRouter). Page ports are opened by content.js.

const NATIVE_APP = 'zalnezo_webview_gecko_bridge';
const COOKIE_APP = 'zalnezo_webview_gecko_cookies';
const RUN_AT = ['document_start', 'document_end', 'document_idle'];
// Types Gecko shows in the page; other main-frame types become downloads.
const INLINE_TYPES = /^(text|image|audio|video|font|multipart)\/|^application\/(xhtml\+xml|xml|json|javascript|ecmascript|pdf|wasm)$|\+(xml|json)$/;
const SAME_SITE_OUT = { no_restriction: 'None', lax: 'Lax', strict: 'Strict' };
const SAME_SITE_IN = { none: 'no_restriction', lax: 'lax', strict: 'strict' };

// tabId -> { user: Map(id -> { source, runAt, matches }), coldReload: Map(id -> source) }
const tabScripts = new Map();
let cookiePort = null;

function scriptsOf(tabId) {
  if (tabId < 0) throw new Error('Scripts need a tab');
  let entry = tabScripts.get(tabId);
  if (!entry) {
    entry = { user: new Map(), coldReload: new Map() };
    tabScripts.set(tabId, entry);
  }
  return entry;
}

function inStore(details, storeId) {
  return storeId ? Object.assign({ storeId }, details) : details;
}

function toCookie(cookie) {
  return {
    name: cookie.name,
    value: cookie.value,
    expiresDate: cookie.session || cookie.expirationDate == null
      ? null : Math.round(cookie.expirationDate * 1000),
    isSessionOnly: cookie.session,
    domain: cookie.domain,
    sameSite: SAME_SITE_OUT[cookie.sameSite] || null,
    isSecure: cookie.secure,
    isHttpOnly: cookie.httpOnly,
    path: cookie.path,
  };
}

function requireUrl(args) {
  if (typeof args.url !== 'string' || args.url === '') throw new Error('url is required');
  return args.url;
}

async function matchingCookies(args, name) {
  const query = { url: requireUrl(args) };
  if (name !== undefined) query.name = String(name);
  const domain = args.domain ? String(args.domain).replace(/^\./, '') : null;
  return (await browser.cookies.getAll(query)).filter((cookie) =>
    (!domain || cookie.domain.replace(/^\./, '') === domain)
    && (!args.path || cookie.path === args.path));
}

function removeCookies(cookies) {
  return Promise.all(cookies.map((cookie) => browser.cookies.remove({
    url: (cookie.secure ? 'https://' : 'http://') + cookie.domain.replace(/^\./, '') + cookie.path,
    name: cookie.name,
    storeId: cookie.storeId,
  })));
}

// expiresDate is in milliseconds, maxAge in seconds; neither gives a session cookie.
function cookieDetails(args) {
  const details = { url: requireUrl(args), name: String(args.name), value: args.value == null ? '' : String(args.value) };
  if (args.domain) details.domain = String(args.domain);
  if (args.path) details.path = String(args.path);
  if (args.expiresDate != null) details.expirationDate = Number(args.expiresDate) / 1000;
  else if (args.maxAge != null) details.expirationDate = Date.now() / 1000 + Number(args.maxAge);
  if (args.isSecure != null) details.secure = Boolean(args.isSecure);
  if (args.isHttpOnly != null) details.httpOnly = Boolean(args.isHttpOnly);
  const sameSite = SAME_SITE_IN[String(args.sameSite || '').toLowerCase()];
  if (sameSite) details.sameSite = sameSite;
  return details;
}

async function cookieCall(method, args) {
  switch (method) {
    case 'getCookies':
      return (await browser.cookies.getAll({ url: requireUrl(args) })).map(toCookie);
    case 'getAllCookies':
      return (await browser.cookies.getAll({})).map(toCookie);
    case 'setCookie':
      await browser.cookies.set(cookieDetails(args));
      return true;
    case 'deleteCookie':
      await removeCookies(await matchingCookies(args, args.name));
      return true;
    case 'deleteCookies':
      await removeCookies(await matchingCookies(args));
      return true;
    case 'deleteAllCookies':
      await removeCookies(await browser.cookies.getAll({}));
      return true;
    default:
      throw new Error('Unknown cookie method: ' + method);
  }
}

// MyCookieManager is the extension-wide delegate for COOKIE_APP. A port it disconnects (dispose)
// is opened again when the next page starts, by which time a new manager may be registered.
function connectCookies() {
  if (cookiePort) return;
  const port = browser.runtime.connectNative(COOKIE_APP);
  cookiePort = port;
  port.onMessage.addListener((message) => {
    cookieCall(message.method, message.args || {}).then(
      (result) => ({ id: message.id, result }),
      (error) => ({ id: message.id, error: String((error && error.message) || error) }),
    ).then((reply) => {
      try {
        port.postMessage(reply);
      } catch (ignored) {
        // The port closed while the call ran.
      }
    });
  });
  port.onDisconnect.addListener(() => {
    if (cookiePort === port) cookiePort = null;
  });
}

// Match patterns as WebExtensions write them; null when the pattern is not one.
function patternToRegExp(pattern) {
  if (pattern === '<all_urls>') return /^(https?|wss?|ftp|file|data):/;
  const parts = /^(\*|https?|wss?|ftp|file):\/\/(\*|\*\.[^/*]+|[^/*]*)(\/.*)$/.exec(String(pattern));
  if (!parts) return null;
  const escape = (text) => text.replace(/[.+?^${}()|[\]\\]/g, '\\$&');
  const scheme = parts[1] === '*' ? '(https?|wss?)' : parts[1];
  const host = parts[2] === '*' ? '[^/]*'
    : parts[2].startsWith('*.') ? '([^/]*\\.)?' + escape(parts[2].slice(2)) : escape(parts[2]);
  return new RegExp('^' + scheme + '://' + host + '(:\\d+)?' + parts[3].split('*').map(escape).join('.*') + '$');
}

// An initial registration replaces the tab's scripts. Scripts run in later main-frame documents.
function registerScripts(tabId, initial, scripts) {
  const entries = scripts.map((script) => {
    if (typeof script.source !== 'string' || !RUN_AT.includes(script.runAt)) {
      throw new Error('Invalid user script: ' + script.id);
    }
    const matches = script.matches ? script.matches.map(patternToRegExp) : null;
    if (matches && matches.includes(null)) throw new Error('Invalid match pattern in user script: ' + script.id);
    return [String(script.id), { source: script.source, runAt: script.runAt, matches }];
  });
  const user = scriptsOf(tabId).user;
  if (initial) user.clear();
  for (const [id, script] of entries) user.set(id, script);
  return true;
}

// Page-world code: the page's own eval, reached through the content script's wrapper.
function pageEvalCode(source) {
  return 'try { (window.wrappedJSObject || window).eval(' + JSON.stringify(source) + '); } '
    + 'catch (error) { console.error(error); } void 0;';
}

// Runs a cold-reload body in the page and keeps the promise of its settled JSON text where
// content.js (waitColdReloadScript) finds it.
function coldReloadCode(id, source) {
  const settled = '(async function () {\n' + source + '\n}).call(window).then('
    + 'function (v) { var json = JSON.stringify(v === undefined ? null : v); '
    + 'return JSON.stringify({ ok: true, valueJson: json === undefined ? "null" : json }); }, '
    + 'function (e) { return JSON.stringify({ ok: false, name: String(e && e.name), '
    + 'message: String(e && e.message), stack: String(e && e.stack) }); })';
  return '(window.__zalnezoColdReload || (window.__zalnezoColdReload = {}))[' + JSON.stringify(id) + '] = '
    + '(function () { try { return (window.wrappedJSObject || window).eval(' + JSON.stringify(settled) + '); } '
    + 'catch (error) { return Promise.resolve(JSON.stringify({ ok: false, name: "Error", '
    + 'message: String(error), stack: "" })); } })(); void 0;';
}

function inject(tabId, runAt, code) {
  browser.tabs.executeScript(tabId, { code, runAt, frameId: 0, matchAboutBlank: true })
    .catch((error) => console.warn('Script injection failed', error));
}

browser.webNavigation.onCommitted.addListener((details) => {
  const entry = tabScripts.get(details.tabId);
  if (!entry || details.frameId !== 0) return;
  for (const script of entry.user.values()) {
    if (!script.matches || script.matches.some((pattern) => pattern.test(details.url))) {
      inject(details.tabId, script.runAt, pageEvalCode(script.source));
    }
  }
  for (const [id, source] of entry.coldReload) {
    inject(details.tabId, 'document_start', coldReloadCode(id, source));
  }
});

browser.tabs.onRemoved.addListener((tabId) => tabScripts.delete(tabId));

browser.runtime.onMessage.addListener((message, sender) => {
  const tab = sender.tab || { id: -1 };
  const run = (work) => Promise.resolve().then(work);
  switch (message.type) {
    case 'pageStart':
      connectCookies();
      return Promise.resolve({ tabId: tab.id });
    case 'getCookies':
      return run(() => browser.cookies.getAll(inStore({ url: requireUrl(message) }, tab.cookieStoreId)))
        .then((cookies) => cookies.map(toCookie));
    case 'registerScripts':
      return run(() => registerScripts(tab.id, message.initial, message.scripts || []));
    case 'unregisterScripts':
      return run(() => (message.ids || []).forEach((id) => scriptsOf(tab.id).user.delete(String(id))));
    case 'unregisterAll':
      return run(() => scriptsOf(tab.id).user.clear());
    case 'registerColdReloadScript':
      return run(() => { scriptsOf(tab.id).coldReload.set(String(message.id), String(message.source)); });
    case 'unregisterColdReloadScript':
      return run(() => { scriptsOf(tab.id).coldReload.delete(String(message.id)); });
    default:
      return undefined;
  }
});

// Main-frame responses (and HTTP errors from 400 up) go to the bridge registered for the tab by
// the page's bridgeReady. Cookies are read after the response's own Set-Cookie headers applied.
browser.webRequest.onResponseStarted.addListener(async (details) => {
  const responseHeaders = (details.responseHeaders || [])
    .map((header) => ({ name: header.name, value: header.value || '' }));
  const header = (name) => (responseHeaders.find((h) => h.name.toLowerCase() === name) || { value: '' }).value;
  const report = { tabId: details.tabId, url: details.url, statusCode: details.statusCode, responseHeaders };
  if (details.statusCode >= 400) {
    send(Object.assign({ type: 'httpError', statusLine: details.statusLine, method: details.method }, report));
  }
  const mimeType = header('content-type').split(';')[0].trim().toLowerCase();
  let cookies = [];
  try {
    cookies = (await browser.cookies.getAll(inStore({ url: details.url }, details.cookieStoreId))).map(toCookie);
  } catch (ignored) {
    // Reported without cookies.
  }
  send(Object.assign({
    type: 'mainFrameResponse',
    mimeType,
    isDownload: /^\s*attachment/i.test(header('content-disposition'))
      || (mimeType !== '' && !INLINE_TYPES.test(mimeType)),
    cookies,
  }, report));
}, { urls: ['<all_urls>'], types: ['main_frame'] }, ['responseHeaders']);

function send(message) {
  browser.runtime.sendNativeMessage(NATIVE_APP, message).catch(() => {});
}

connectCookies();
