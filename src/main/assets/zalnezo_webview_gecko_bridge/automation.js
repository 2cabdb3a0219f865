'use strict';
// DOM commands of the automation engine (automationCommand messages), added to content.js's
// automationCommands. Node ids are per document; the pool checks their document generation.

const nodesById = new Map();
const idsByNode = new WeakMap();
let nextNodeId = 1;
const managedScripts = new Map(); // script_id -> { source, revision, enabled, style }
const SMALL_FONT_PX = 12;
const SMALL_TARGET_PX = 44;
const LIST_CAP = 50;
const DEFAULT_CSS = ['display', 'position', 'width', 'height', 'margin', 'padding', 'font-size',
  'color', 'background-color', 'overflow', 'z-index', 'visibility', 'opacity'];
const IMPLICIT_ROLES = {
  button: 'button', summary: 'button', select: 'combobox', textarea: 'textbox', img: 'img',
  h1: 'heading', h2: 'heading', h3: 'heading', h4: 'heading', h5: 'heading', h6: 'heading',
  nav: 'navigation', main: 'main', header: 'banner', footer: 'contentinfo', aside: 'complementary',
  form: 'form', p: 'paragraph', li: 'listitem', td: 'cell', th: 'columnheader', option: 'option',
};
const INPUT_ROLES = {
  button: 'button', submit: 'button', reset: 'button', image: 'button', checkbox: 'checkbox',
  radio: 'radio', range: 'slider', search: 'searchbox', hidden: '',
};

function nodeId(element) {
  let id = idsByNode.get(element);
  if (!id) {
    id = nextNodeId++;
    idsByNode.set(element, id);
    nodesById.set(id, element);
  }
  return id;
}

function withNode(payload, action) {
  const element = nodesById.get(Number(payload.backend_node_id));
  if (!element || !element.isConnected) return { ok: false, code: 'stale', message: 'Node is no longer in the document' };
  return action(element);
}

function collapse(text, limit) {
  return String(text || '').replace(/\s+/g, ' ').trim().slice(0, limit || 200);
}

function roleOf(element) {
  const explicit = element.getAttribute('role');
  if (explicit) return explicit.split(/\s+/)[0];
  const tag = element.localName;
  if (tag === 'a') return element.hasAttribute('href') ? 'link' : '';
  if (tag === 'input') {
    const type = (element.getAttribute('type') || 'text').toLowerCase();
    return type in INPUT_ROLES ? INPUT_ROLES[type] : 'textbox';
  }
  if (element.isContentEditable && !(element.parentElement && element.parentElement.isContentEditable)) return 'textbox';
  return IMPLICIT_ROLES[tag] || '';
}

function nameOf(element) {
  const labelledBy = element.getAttribute('aria-labelledby');
  const labelled = labelledBy && labelledBy.split(/\s+/)
    .map((id) => element.ownerDocument.getElementById(id)).filter(Boolean).map((label) => label.textContent).join(' ');
  const label = element.labels && element.labels[0] && element.labels[0].textContent;
  return collapse(element.getAttribute('aria-label') || labelled || element.getAttribute('alt') || label
    || element.getAttribute('title') || element.getAttribute('placeholder') || element.innerText || element.textContent);
}

function boundsOf(element) {
  const rect = element.getBoundingClientRect();
  let x = rect.left;
  let y = rect.top;
  try {
    for (let frame = element.ownerDocument.defaultView.frameElement; frame; frame = frame.ownerDocument.defaultView.frameElement) {
      const frameRect = frame.getBoundingClientRect();
      x += frameRect.left + frame.clientLeft;
      y += frameRect.top + frame.clientTop;
    }
  } catch (ignored) {
    // A cross-origin parent: the frame-local position stands.
  }
  const round = (value) => Math.round(value * 100) / 100;
  return { x: round(x), y: round(y), width: round(rect.width), height: round(rect.height) };
}

function isVisible(element) {
  const rect = element.getBoundingClientRect();
  return rect.width > 0 && rect.height > 0 && getComputedStyle(element).visibility !== 'hidden';
}

function attributesOf(element) {
  const out = {};
  for (const attribute of Array.from(element.attributes).slice(0, 20)) out[attribute.name] = attribute.value.slice(0, 200);
  return out;
}

function brief(element) {
  return { backend_node_id: nodeId(element), tag: element.localName, id: element.id || null,
    class: collapse(element.getAttribute('class'), 100) || null, bounds: boundsOf(element) };
}

function describe(element, generation, depth) {
  const out = {
    backend_node_id: nodeId(element),
    document_generation: generation,
    tag: element.localName,
    role: roleOf(element),
    name: nameOf(element),
    text: collapse(element.innerText || element.textContent),
    attributes: attributesOf(element),
    bounds: boundsOf(element),
    visible: isVisible(element),
  };
  if ('value' in element && typeof element.value === 'string') out.value = element.value.slice(0, 1000);
  if ('checked' in element) out.checked = element.checked;
  if (depth > 0) out.children = Array.from(element.children).slice(0, LIST_CAP).map((child) => describe(child, generation, depth - 1));
  return out;
}

// Every element under root in document order, with open shadow roots and same-origin frames on request.
function walk(root, pierceShadow, pierceFrames, visit) {
  for (const element of Array.from(root.querySelectorAll('*'))) {
    visit(element);
    if (pierceShadow && element.shadowRoot) walk(element.shadowRoot, pierceShadow, pierceFrames, visit);
    if (pierceFrames && /^i?frame$/.test(element.localName)) {
      let inner = null;
      try {
        inner = element.contentDocument;
      } catch (ignored) {
        // Cross-origin frame.
      }
      if (inner) walk(inner, pierceShadow, pierceFrames, visit);
    }
  }
}

function elementAtPoint(x, y, pierceShadow, pierceFrames) {
  let element = document.elementFromPoint(x, y);
  while (element) {
    if (pierceShadow && element.shadowRoot) {
      const inner = element.shadowRoot.elementFromPoint(x, y);
      if (inner && inner !== element) {
        element = inner;
        continue;
      }
    }
    if (pierceFrames && /^i?frame$/.test(element.localName) && element.contentDocument) {
      const rect = element.getBoundingClientRect();
      x -= rect.left + element.clientLeft;
      y -= rect.top + element.clientTop;
      const inner = element.contentDocument.elementFromPoint(x, y);
      if (inner) {
        element = inner;
        continue;
      }
    }
    return element;
  }
  return null;
}

function dispatch(element, event) {
  return element.dispatchEvent(event);
}

function fireInput(element, data) {
  dispatch(element, new InputEvent('input', { bubbles: true, composed: true, data, inputType: 'insertText' }));
}

function isTextField(element) {
  return element.localName === 'textarea'
    || (element.localName === 'input' && roleOf(element) !== 'button' && !/^(checkbox|radio|file|hidden)$/i.test(element.type));
}

function insertText(element, text) {
  if (isTextField(element)) {
    try {
      element.setRangeText(text, element.selectionStart, element.selectionEnd, 'end');
    } catch (ignored) {
      element.value += text; // Types without a selection, e.g. email and number.
    }
    fireInput(element, text);
  } else if (element.isContentEditable) {
    document.execCommand('insertText', false, text);
  }
}

function waitForPaint() {
  return Promise.race([
    new Promise((resolve) => requestAnimationFrame(() => requestAnimationFrame(resolve))),
    new Promise((resolve) => setTimeout(resolve, 200)),
  ]);
}

function managedScript(id) {
  let record = managedScripts.get(id);
  if (!record) {
    record = { source: null, revision: null, enabled: true, style: null };
    managedScripts.set(id, record);
  }
  return record;
}

function mountResult(id, record, settled) {
  const out = { ok: settled.ok, script_id: id, revision: record.revision, enabled: record.enabled };
  if (settled.ok) out.value = JSON.parse(settled.valueJson);
  else out.error = { name: settled.name, message: settled.message, stack: settled.stack };
  return out;
}

Object.assign(automationCommands, {
  queryDom: (payload) => {
    const text = payload.text ? payload.text.toLowerCase() : null;
    let found = [];
    if (payload.point) {
      const element = elementAtPoint(payload.point[0], payload.point[1], payload.pierce_shadow, payload.pierce_iframes);
      const match = element && payload.selector ? element.closest(payload.selector) : element;
      if (match && (!text || (match.textContent || '').toLowerCase().includes(text))) found.push(match);
    } else {
      walk(document, payload.pierce_shadow, payload.pierce_iframes, (element) => {
        if (payload.selector && !element.matches(payload.selector)) return;
        if (text && (/^(script|style|noscript)$/.test(element.localName)
          || !(element.textContent || '').toLowerCase().includes(text))) return;
        found.push(element);
      });
      // For a text query the innermost matches stand, not each of their ancestors.
      if (text) found = found.filter((element) => !found.some((other) => other !== element && element.contains(other)));
    }
    return { nodes: found.slice(0, payload.limit).map((element) => describe(element, payload.generation, payload.depth)) };
  },

  click: (payload) => withNode(payload, (element) => {
    if (element.disabled) return { ok: false, code: 'disabled', message: 'Element is disabled' };
    element.scrollIntoView({ block: 'center', inline: 'center' });
    const rect = element.getBoundingClientRect();
    const init = { bubbles: true, cancelable: true, composed: true, view: window, button: 0,
      clientX: rect.left + rect.width / 2, clientY: rect.top + rect.height / 2 };
    for (const type of ['pointerdown', 'mousedown', 'pointerup', 'mouseup']) {
      const EventType = type.startsWith('pointer') && typeof PointerEvent === 'function' ? PointerEvent : MouseEvent;
      dispatch(element, new EventType(type, init));
      if (type === 'mousedown' && typeof element.focus === 'function') element.focus();
    }
    element.click();
    return { ok: true };
  }),

  press: (payload) => {
    const target = document.activeElement || document.body || document.documentElement;
    const key = String(payload.key);
    const init = { key, bubbles: true, cancelable: true, composed: true };
    if (dispatch(target, new KeyboardEvent('keydown', init))) {
      if (key.length === 1) {
        insertText(target, key);
      } else if (key === 'Enter') {
        if (target.localName === 'textarea' || (target.isContentEditable && !isTextField(target))) insertText(target, '\n');
        else if (target.localName === 'input' && target.form) target.form.requestSubmit();
        else if (/^(a|button|summary)$/.test(target.localName)) target.click();
      }
    }
    dispatch(target, new KeyboardEvent('keyup', init));
    return { ok: true };
  },

  fill: (payload) => withNode(payload, (element) => {
    const value = String(payload.value);
    if (isTextField(element)) {
      element.focus();
      element.value = value;
    } else if (element.isContentEditable) {
      element.focus();
      element.textContent = value;
    } else {
      return { ok: false, code: 'not_fillable', message: 'Element takes no text: ' + element.localName };
    }
    fireInput(element, value);
    dispatch(element, new Event('change', { bubbles: true }));
    return { ok: true };
  }),

  select: (payload) => withNode(payload, (element) => {
    if (element.localName !== 'select') return { ok: false, code: 'not_select', message: 'Element is not a select' };
    const value = String(payload.value);
    const options = Array.from(element.options);
    const option = options.find((o) => o.value === value) || options.find((o) => collapse(o.text) === value);
    if (!option) return { ok: false, code: 'option_not_found', message: 'No option ' + value };
    option.selected = true;
    fireInput(element, option.value);
    dispatch(element, new Event('change', { bubbles: true }));
    return { ok: true };
  }),

  check: (payload) => withNode(payload, (element) => {
    if (element.localName !== 'input' || !/^(checkbox|radio)$/i.test(element.type)) {
      return { ok: false, code: 'not_checkable', message: 'Element is not a checkbox or radio' };
    }
    if (element.checked !== payload.checked) element.click();
    return element.checked === payload.checked ? { ok: true } : { ok: false, code: 'not_changed', message: 'The page kept the state' };
  }),

  scroll: (payload) => {
    window.scrollBy({ left: Number(payload.x) || 0, top: Number(payload.y) || 0, behavior: 'instant' });
    return { ok: true, scroll_x: scrollX, scroll_y: scrollY };
  },

  observeAxTree: (payload) => {
    const query = payload.query ? String(payload.query).toLowerCase() : null;
    const matches = [];
    walk(document, true, false, (element) => {
      const role = roleOf(element);
      if (!role || !isVisible(element)) return;
      const name = nameOf(element);
      if (!query || (role + ' ' + name).toLowerCase().includes(query)) matches.push([element, role, name]);
    });
    const end = payload.cursor + payload.limit;
    return {
      nodes: matches.slice(payload.cursor, end).map(([element, role, name]) => {
        const node = { backend_node_id: nodeId(element), document_generation: payload.generation, role, name, bounds: boundsOf(element) };
        if (role === 'heading') node.level = Number(element.localName.slice(1)) || Number(element.getAttribute('aria-level')) || null;
        if (isTextField(element) || element.localName === 'select') node.value = String(element.value).slice(0, 1000);
        if ('checked' in element) node.checked = element.checked;
        if (element.disabled) node.disabled = true;
        if (element === document.activeElement) node.focused = true;
        return node;
      }),
      next_cursor: end < matches.length ? String(end) : null,
    };
  },

  observeReadableText: () => ({ text: ((document.body && document.body.innerText) || document.documentElement.textContent || '').trim() }),

  collectMetadata: () => ({ url: location.href, title: document.title, favicons: faviconLinks().map((link) => link.href) }),

  inspectCss: (payload) => {
    const element = nodesById.get(Number(payload.backend_node_id));
    if (!element || !element.isConnected) return { stale: true };
    const style = getComputedStyle(element);
    const properties = {};
    for (const name of payload.properties && payload.properties.length ? payload.properties : DEFAULT_CSS) {
      properties[name] = style.getPropertyValue(String(name));
    }
    return { backend_node_id: nodeId(element), tag: element.localName, bounds: boundsOf(element), properties };
  },

  auditLayout: () => {
    const width = document.documentElement.clientWidth || innerWidth;
    const meta = document.querySelector('meta[name="viewport"]');
    const out = { viewport_width: width, viewport_height: innerHeight, viewport_meta: meta ? meta.content : null,
      document_overflow_px: Math.max(0, document.documentElement.scrollWidth - width),
      overflow: [], fixed_and_sticky: [], small_fonts: [], small_targets: [], main_scroller: null };
    const add = (list, element, extra) => list.length < LIST_CAP && list.push(Object.assign(brief(element), extra));
    let scrollerArea = 0;
    let scroller = null;
    walk(document, false, false, (element) => {
      const rect = element.getBoundingClientRect();
      if (!rect.width || !rect.height) return;
      const style = getComputedStyle(element);
      if (rect.right > width + 1 || rect.left < -1) add(out.overflow, element, { overflow_px: Math.round(Math.max(rect.right - width, -rect.left)) });
      if (style.position === 'fixed' || style.position === 'sticky') add(out.fixed_and_sticky, element, { position: style.position });
      const fontSize = parseFloat(style.fontSize);
      if (fontSize < SMALL_FONT_PX && Array.from(element.childNodes).some((n) => n.nodeType === 3 && n.data.trim())) {
        add(out.small_fonts, element, { font_size_px: fontSize });
      }
      if (/^(link|button|checkbox|radio|textbox|searchbox|combobox|slider)$/.test(roleOf(element))
        && (rect.width < SMALL_TARGET_PX || rect.height < SMALL_TARGET_PX)) add(out.small_targets, element, {});
      if (/(auto|scroll)/.test(style.overflowY) && element.scrollHeight > element.clientHeight && rect.width * rect.height > scrollerArea) {
        scrollerArea = rect.width * rect.height;
        scroller = element;
      }
    });
    const documentScroller = document.scrollingElement || document.documentElement;
    out.main_scroller = scroller && documentScroller.scrollHeight <= innerHeight ? brief(scroller) : brief(documentScroller);
    return out;
  },

  scrollToPosition: async (payload) => {
    const scroller = document.scrollingElement || document.documentElement;
    const previousScrollX = scrollX;
    const previousScrollY = scrollY;
    const bottom = Math.max(0, scroller.scrollHeight - innerHeight);
    const targets = { top: 0, middle: bottom / 2, bottom };
    if (payload.position === 'restore') {
      window.scrollTo({ left: Number(payload.x) || 0, top: Number(payload.y) || 0, behavior: 'instant' });
    } else if (payload.position in targets) {
      window.scrollTo({ left: scrollX, top: targets[payload.position], behavior: 'instant' });
    } else if (payload.position !== 'current') {
      throw new Error('Unknown scroll position: ' + payload.position);
    }
    await waitForPaint();
    return { position: payload.position, previousScrollX, previousScrollY, scroll_x: scrollX, scroll_y: scrollY,
      scroll_height: scroller.scrollHeight, viewport_width: innerWidth, viewport_height: innerHeight };
  },

  // A draft is a function body run in the page; a function it returns is its teardown.
  hotMountDraft: async (payload) => {
    const record = managedScript(payload.script_id);
    Object.assign(record, { source: String(payload.source), revision: payload.revision, enabled: true });
    return mountResult(payload.script_id, record, await pageRequest('mount', payload.script_id, record.source));
  },

  togglePreviewEnabled: async (payload) => {
    const record = managedScripts.get(payload.script_id);
    if (!record) throw new Error('Unknown managed script: ' + payload.script_id);
    const enabled = payload.enabled === true;
    const wasEnabled = record.enabled;
    record.enabled = enabled;
    if (record.style && record.style.sheet) record.style.sheet.disabled = !enabled;
    if (record.source !== null && enabled !== wasEnabled) {
      const settled = await pageRequest(enabled ? 'mount' : 'unmount', payload.script_id, record.source);
      if (!settled.ok) return mountResult(payload.script_id, record, settled);
    }
    return { ok: true, script_id: payload.script_id, revision: record.revision, enabled };
  },

  applyManagedStyle: (payload) => {
    const record = managedScript(payload.script_id);
    if (!record.style) {
      record.style = document.createElement('style');
      record.style.setAttribute('data-zalnezo-managed', payload.script_id);
    }
    record.style.textContent = String(payload.css_text);
    if (!record.style.isConnected) (document.head || document.documentElement).appendChild(record.style);
    if (record.style.sheet) record.style.sheet.disabled = !record.enabled;
    return { ok: true };
  },

  teardownScript: async (payload) => {
    const record = managedScripts.get(payload.script_id);
    managedScripts.delete(payload.script_id);
    if (record && record.style) record.style.remove();
    if (record && record.source !== null) {
      const settled = await pageRequest('unmount', payload.script_id);
      if (!settled.ok) throw settledError(settled);
    }
    return { ok: true };
  },
});
