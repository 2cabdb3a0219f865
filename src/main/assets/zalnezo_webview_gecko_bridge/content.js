'use strict';
// Page side of the bridge, in each top-level document: one port to the native app, connected
// here, answers GeckoJavaScriptBridge and the automation tab pool. automation.js adds the DOM
// commands to automationCommands.

const NATIVE_APP = 'zalnezo_webview_gecko_bridge';
const pageWindow = window.wrappedJSObject || window;
const exported = (fn) => (typeof exportFunction === 'function' ? exportFunction(fn, window) : fn);
const documentId = Date.now().toString(36) + Math.random().toString(36).slice(2);
const automationCommands = {};
const diagnostics = [];
let diagnosticSequence = 0;
let diagnosticBase = 0;
let checkpointTimer = null;
let port = null;
let hidden = false;
let domReady = false;
let lastFavicon = null;
let rootFontSize = null;
let viewportTimer = null;

// Compiled again in the page (toString), so it runs with the page's globals. It returns one entry
// point; results cross back as JSON text or through the exported callback.
function pageHelper(sink) {
  var mounts = {};
  var handlers = {};
  var nextHandler = 1;
  function fail(e) {
    return JSON.stringify({ ok: false, name: String((e && e.name) || 'Error'),
      message: String(e && e.message !== undefined ? e.message : e), stack: String((e && e.stack) || '') });
  }
  function done(v) {
    var json = JSON.stringify(v === undefined ? null : v);
    return JSON.stringify({ ok: true, valueJson: json === undefined ? 'null' : json });
  }
  function settle(promise, callback) {
    Promise.resolve(promise).then(done, fail).then(callback, function (e) { callback(fail(e)); });
  }
  function compile(code, expression) {
    return (0, eval)('(async function () {\n' + (expression ? 'return (\n' + code + '\n);' : code) + '\n})');
  }
  function unmount(id) {
    var cleanup = mounts[id];
    delete mounts[id];
    if (typeof cleanup === 'function') cleanup();
  }
  window.zalnezo_webview = {
    callHandler: function (name) {
      var args = Array.prototype.slice.call(arguments, 1);
      return new Promise(function (resolve, reject) {
        var id = String(nextHandler++);
        var json = JSON.stringify(args);
        handlers[id] = [resolve, reject];
        sink('handlerCall', id, String(name), json);
      });
    },
  };
  ['error', 'warn'].forEach(function (level) {
    var original = console[level];
    console[level] = function () {
      try { sink('diagnostic', 'console', level, Array.prototype.map.call(arguments, String).join(' ')); } catch (e) { /* keep logging */ }
      return original.apply(this, arguments);
    };
  });
  window.addEventListener('error', function (event) {
    var target = event.target;
    if (target && target !== window && target.localName) {
      sink('diagnostic', 'resource', 'error', 'Failed to load ' + target.localName + ' ' + (target.src || target.href || ''));
    } else {
      sink('diagnostic', 'exception', 'error', event.message + ' (' + event.filename + ':' + event.lineno + ')');
    }
  }, true);
  window.addEventListener('unhandledrejection', function (event) {
    var reason = event.reason;
    sink('diagnostic', 'unhandledrejection', 'error', String((reason && reason.stack) || reason));
  });
  return function (op, a, b, c, callback) {
    try {
      if (op === 'evaluate') return done((0, eval)(a));
      if (op === 'handlerResult') {
        var handler = handlers[a];
        delete handlers[a];
        if (handler) handler[b ? 0 : 1](b ? JSON.parse(c) : new Error(c));
        return undefined;
      }
      if (op === 'unmount') {
        unmount(a);
        callback(done(undefined));
        return undefined;
      }
      if (op === 'mount') {
        unmount(a);
        settle(compile(b, false).call(window).then(function (v) { mounts[a] = v; return v; }), callback);
        return undefined;
      }
      if (op === 'run') {
        // An expression (a function is called with the arguments) or else a function body.
        var args = JSON.parse(b);
        var run;
        try { run = compile(a.replace(/[\s;]+$/, ''), true); } catch (e) { run = compile(a, false); }
        var result = run.apply(window, args).then(function (v) {
          return typeof v === 'function' ? v.apply(window, args) : v;
        });
        settle(Promise.race([result, new Promise(function (resolve, reject) {
          setTimeout(function () { reject(new Error('Evaluation timed out after ' + c + ' ms')); }, c);
        })]), callback);
        return undefined;
      }
      throw new Error('Unknown page operation: ' + op);
    } catch (e) {
      if (callback) callback(fail(e));
      return fail(e);
    }
  };
}

let pageCall = null;
try {
  pageCall = pageWindow.eval('(' + pageHelper + ')')(exported(onPageEvent));
} catch (error) {
  // The page forbids eval (CSP): page-world operations answer with this error.
  console.warn('Bridge page helper unavailable', error);
}

function pageRequest(op, a, b, c) {
  return new Promise((resolve) => {
    if (!pageCall) throw new Error('Page scripting is unavailable');
    pageCall(op, a, b, c, exported(resolve));
  }).then((text) => JSON.parse(text));
}

function errorText(error) {
  return String((error && error.message) || error);
}

function settledError(settled) {
  return new Error(settled.name + ': ' + settled.message);
}

function post(message) {
  if (port) port.postMessage(message);
}

function onPageEvent(kind, a, b, c) {
  if (kind === 'diagnostic') {
    recordDiagnostic(a, b, c);
  } else if (kind === 'handlerCall') {
    if (!port) {
      pageCall('handlerResult', a, false, 'JavaScript bridge is not connected.');
      return;
    }
    post({ type: 'handlerCall', id: a, handlerName: b, origin: location.origin, requestUrl: location.href, isMainFrame: true, args: c });
  }
}

// Local sequence numbers; the pool adds the diagnosticSequenceBase of each command.
function recordDiagnostic(type, level, message) {
  diagnostics.push({ seq: ++diagnosticSequence, type, level, message: String(message).slice(0, 2000), time: Date.now() });
  if (diagnostics.length > 500) diagnostics.shift();
  if (!checkpointTimer) {
    checkpointTimer = setTimeout(() => {
      checkpointTimer = null;
      post({ type: 'diagnosticsCheckpoint', diagnosticSequence });
    }, 250);
  }
}

function diagnosticsSince(sinceSeq) {
  return {
    url: location.href,
    title: document.title,
    readyState: document.readyState,
    innerWidth,
    innerHeight,
    scrollX,
    scrollY,
    last_seq: diagnosticBase + diagnosticSequence,
    entries: diagnostics
      .map((entry) => Object.assign({}, entry, { seq: diagnosticBase + entry.seq }))
      .filter((entry) => entry.seq > sinceSeq),
  };
}

function withRoot(apply) {
  if (document.documentElement) apply(document.documentElement);
  else document.addEventListener('DOMContentLoaded', () => apply(document.documentElement), { once: true });
}

// Numeric state fields become CSS custom properties, e.g. bottomInset -> --zalnezo-viewport-bottom-inset.
function applyViewportState(state) {
  if (!state || typeof state !== 'object') return;
  withRoot((root) => {
    for (const [key, value] of Object.entries(state)) {
      if (typeof value === 'number' && Number.isFinite(value)) {
        root.style.setProperty('--zalnezo-viewport-' + key.replace(/[A-Z]/g, (c) => '-' + c.toLowerCase()), value + 'px');
      }
    }
  });
}

function reportViewport() {
  const viewport = window.visualViewport;
  const root = document.documentElement;
  const meta = document.querySelector('meta[name="viewport"]');
  post({
    type: 'viewport',
    payload: {
      width: innerWidth,
      height: innerHeight,
      visualWidth: viewport ? viewport.width : innerWidth,
      visualHeight: viewport ? viewport.height : innerHeight,
      scale: viewport ? viewport.scale : 1,
      devicePixelRatio,
      scrollWidth: root ? root.scrollWidth : 0,
      scrollHeight: root ? root.scrollHeight : 0,
      viewportMeta: meta ? meta.content : null,
    },
  });
}

function scheduleViewportReport() {
  clearTimeout(viewportTimer);
  viewportTimer = setTimeout(reportViewport, 100);
}

// Text zoom scales the root font size the page itself sets, in percent.
function setTextZoom(root, percent) {
  if (!(percent >= 1)) throw new Error('Invalid text zoom: ' + percent);
  if (rootFontSize === null) rootFontSize = root.style.getPropertyValue('font-size');
  root.style.setProperty('font-size', rootFontSize);
  const base = parseFloat(getComputedStyle(root).fontSize);
  if (!(base > 0)) throw new Error('The root font size is unknown');
  root.style.setProperty('font-size', percent === 100 ? rootFontSize : (base * percent / 100) + 'px');
}

function setPageZoom(root, factor) {
  if (!(factor > 0)) throw new Error('Invalid page zoom: ' + factor);
  if (!('zoom' in root.style)) throw new Error('CSS zoom is not supported');
  root.style.zoom = factor === 1 ? '' : String(factor);
}

function applyZoom(errorType, apply) {
  withRoot((root) => {
    try {
      apply(root);
    } catch (error) {
      post({ type: errorType, error: errorText(error) });
    }
  });
}

function faviconLinks() {
  return Array.from(document.querySelectorAll('link[rel][href]'))
    .filter((link) => /(^|\s)(icon|apple-touch-icon)(\s|$)/i.test(link.rel));
}

function reportFavicon() {
  const icon = faviconLinks().reverse().find((link) => /(^|\s)icon(\s|$)/i.test(link.rel));
  const url = icon ? icon.href : /^https?:$/.test(location.protocol) ? location.origin + '/favicon.ico' : '';
  if (url && url !== lastFavicon) {
    lastFavicon = url;
    post({ type: 'faviconChanged', url });
  }
}

function sendReady(persisted) {
  post({ type: 'ready', documentId, url: location.href, persisted });
  reportViewport();
  lastFavicon = null;
  reportFavicon();
}

function relayScripts(message) {
  browser.runtime.sendMessage({
    type: message.type,
    initial: message.initial === true,
    scripts: message.scripts || [],
    ids: message.ids || [],
  }).then(
    () => post({ type: 'scriptsReady', id: message.id }),
    (error) => post({ type: 'scriptsFailed', id: message.id, error: errorText(error) }),
  );
}

function evaluate(message) {
  const reply = { type: 'evaluateResult', id: message.id, success: false };
  try {
    if (!pageCall) throw new Error('Page scripting is unavailable');
    const settled = JSON.parse(pageCall('evaluate', String(message.source)));
    if (!settled.ok) throw settledError(settled);
    reply.success = true;
    reply.result = { type: 'json', value: JSON.parse(settled.valueJson) };
  } catch (error) {
    reply.error = errorText(error);
  }
  post(reply);
}

function getCookies(message) {
  browser.runtime.sendMessage({ type: 'getCookies', url: message.url }).then(
    (cookies) => post({ type: 'cookiesResult', id: message.id, success: true, error: null, cookies }),
    (error) => post({ type: 'cookiesResult', id: message.id, success: false, error: errorText(error), cookies: [] }),
  );
}

async function runAutomationCommand(message) {
  diagnosticBase = Number(message.diagnosticSequenceBase) || 0;
  const reply = { type: 'automationResult', id: message.id, success: false, resultTooLarge: false, resultJson: 'null', error: '' };
  try {
    const command = automationCommands[message.command];
    if (!command) throw new Error('Unknown automation command: ' + message.command);
    const result = await command(JSON.parse(message.payloadJson || '{}'));
    reply.resultJson = JSON.stringify(result === undefined ? null : result);
    reply.success = true;
  } catch (error) {
    if (error && error.resultTooLarge) reply.resultTooLarge = true;
    reply.error = errorText(error);
  }
  reply.diagnosticSequence = diagnosticSequence;
  post(reply);
}

function onPortMessage(message) {
  switch (message.type) {
    case 'evaluate': return evaluate(message);
    case 'getCookies': return getCookies(message);
    case 'registerScripts':
    case 'unregisterScripts':
    case 'unregisterAll': return relayScripts(message);
    case 'viewport': return message.payload && message.payload.type === 'state' && applyViewportState(message.payload.state);
    case 'viewportBootstrap': return applyViewportState(message.state);
    case 'textZoom': return applyZoom('textZoomError', (root) => setTextZoom(root, Number(message.value)));
    case 'pageZoom': return applyZoom('pageZoomError', (root) => setPageZoom(root, Number(message.value)));
    case 'handlerResult':
      return pageCall && pageCall('handlerResult', String(message.id), message.success === true,
        message.success === true ? JSON.stringify(message.result === undefined ? null : message.result)
          : String(message.error || 'JavaScript handler failed.'));
    case 'automationCommand': return runAutomationCommand(message);
    default: return undefined;
  }
}

const tabIdReady = browser.runtime.sendMessage({ type: 'pageStart' }).then((reply) => reply.tabId);

// The session's delegate may not be set yet when the first document starts, so a port that the
// app side closes is opened again a second later.
function connect() {
  const current = browser.runtime.connectNative(NATIVE_APP);
  port = current;
  current.onMessage.addListener(onPortMessage);
  current.onDisconnect.addListener(() => {
    if (port !== current) return;
    port = null;
    if (!hidden) {
      setTimeout(() => {
        if (port || hidden) return;
        connect();
        if (domReady) sendReady(false);
      }, 1000);
    }
  });
  tabIdReady.then((tabId) => browser.runtime.sendNativeMessage(NATIVE_APP, { type: 'bridgeReady', tabId }))
    .catch(() => {});
}

// Ports do not live through the back-forward cache; a restored page connects again.
window.addEventListener('pagehide', (event) => {
  if (!event.persisted) return;
  hidden = true;
  if (port) {
    const closing = port;
    port = null;
    try {
      closing.disconnect();
    } catch (ignored) {
      // Already closed by the browser.
    }
  }
});
window.addEventListener('pageshow', (event) => {
  if (!event.persisted) return;
  hidden = false;
  connect();
  sendReady(true);
});
window.addEventListener('resize', scheduleViewportReport);
if (window.visualViewport) window.visualViewport.addEventListener('resize', scheduleViewportReport);

connect();

function onDomReady() {
  domReady = true;
  sendReady(false);
  new MutationObserver(reportFavicon).observe(document.head || document.documentElement, {
    childList: true, subtree: true, attributes: true, attributeFilter: ['href', 'rel'],
  });
}

if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', onDomReady, { once: true });
else onDomReady();

Object.assign(automationCommands, {
  eval: async (payload) => {
    const settled = await pageRequest('run', String(payload.code), JSON.stringify(payload.arguments || []),
      Number(payload.timeout_ms) || 5000);
    if (!settled.ok) throw settledError(settled);
    if (new TextEncoder().encode(settled.valueJson).length > Number(payload.max_result_bytes || Infinity)) {
      throw Object.assign(new Error('result_too_large'), { resultTooLarge: true });
    }
    return { value: JSON.parse(settled.valueJson) };
  },
  observeDiagnostics: () => diagnosticsSince(0),
  runtimeDiagnostics: (payload) => diagnosticsSince(Number(payload.since_seq) || 0),
  registerColdReloadScript: (payload) => browser.runtime.sendMessage(
    { type: 'registerColdReloadScript', id: payload.id, source: payload.source }).then(() => ({ ok: true })),
  unregisterColdReloadScript: (payload) => browser.runtime.sendMessage(
    { type: 'unregisterColdReloadScript', id: payload.id }).then(() => ({ ok: true })),
  // The settled text of the script that background.js ran at this document's start.
  waitColdReloadScript: async (payload) => {
    for (let waited = 0; ; waited += 50) {
      const store = window.__zalnezoColdReload;
      const pending = store && store[payload.id];
      if (pending) {
        const text = await new Promise((resolve) => pending.then(exported(resolve),
          exported((error) => resolve(JSON.stringify({ ok: false, name: 'Error', message: String(error), stack: '' })))));
        return JSON.parse(text);
      }
      if (waited >= 4500) throw new Error('Cold reload script did not run: ' + payload.id);
      await new Promise((resolve) => setTimeout(resolve, 50));
    }
  },
});
