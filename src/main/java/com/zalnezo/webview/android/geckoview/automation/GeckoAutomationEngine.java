/*
 * Turns named automation operations with JSON arguments into calls on a pluggable tab driver, and
 * returns a JSON response with an integer status. dispatch sends each operation to a handler that
 * parses its arguments with the built-in JSON codec and checks them. The handler reads the tab's
 * current state through the driver, then either calls the driver directly or sends a named page
 * command with a JSON payload through sendExtensionCommand. Document generation numbers from the
 * tab state travel in node references and payloads, so references to a replaced document are
 * rejected with their own status. Handlers report failure by throwing, and dispatch turns each
 * Exception type into a status code; static helpers shrink encoded images to fit a byte budget.
 */
package com.zalnezo.webview.android.geckoview.automation;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class GeckoAutomationEngine {
    /**
     * Used only by the snapshot thumbnail path, which logs capture problems instead of failing the
     * whole snapshot.
     */
    private static final Logger LOGGER = Logger.getLogger(GeckoAutomationEngine.class.getName());
    /**
     * Zero is success and one means the result was too large; dispatch picks each code from the
     * type of exception it catches.
     */
    public static final int STATUS_OK = 0;
    public static final int STATUS_RESULT_TOO_LARGE = 1;
    /**
     * Negative codes: INVALID_ARGS for JSON and argument checks, TAB_NOT_FOUND from requireTab,
     * STALE_REFERENCE on generation mismatches, TIMEOUT for TimeoutException, ACTION_REJECTED when
     * a page action does not report ok, and OPERATION_FAILED for empty image captures and every
     * other Exception.
     */
    public static final int STATUS_INVALID_ARGS = -1;
    public static final int STATUS_TAB_NOT_FOUND = -2;
    public static final int STATUS_STALE_REFERENCE = -3;
    public static final int STATUS_TIMEOUT = -4;
    public static final int STATUS_ACTION_REJECTED = -5;
    public static final int STATUS_OPERATION_FAILED = -6;

    /**
     * Target width of each visual_sample capture; the screenshot byte budget is divided evenly
     * among the requested positions.
     */
    public static final int SAMPLE_TARGET_WIDTH = 360;

    // Target width of tab snapshot thumbnails.
    public static final int THUMBNAIL_TARGET_WIDTH = 320;
    // Target width of an observe_page screenshot.
    private static final int SINGLE_IMAGE_TARGET_WIDTH = 480;
    // Byte budget for captured images; visual samples split it between them.
    private static final int MAX_SCREENSHOT_RAW_BYTES = 224_000;

    /**
     * The only collaborator. Every tab lookup, capture and page command goes through it, and the
     * constructor guarantees it is non-null.
     */
    private final TabDriver driver;

    /**
     * Operations the engine needs from the browser side. The engine never holds tab objects
     * itself: it identifies tabs by id string and asks for a fresh TabState whenever it needs the
     * generation, viewport or URL.
     */
    public interface TabDriver {
        /**
         * Called after a Click or Press when the act_page request carries an observe_after object.
         * It receives the state read before that action.
         */
        void awaitActionNavigation(TabState state) throws Exception;

        /**
         * Opened just before a Click or Press command is sent. finish reports tabs opened and
         * popups blocked while the action ran, and close is called on both the success and failure
         * paths.
         */
        Activation beginActivation(String tabId) throws Exception;

        /**
         * Used only for tab snapshot thumbnails, where a null or empty result is logged and
         * reported as an empty thumbnail.
         */
        byte[] capturePng(String tabId, int thumbnailWidth, int maxBytes) throws Exception;

        /**
         * Used by observe_page Screenshot and by visual_sample, where null or empty bytes become
         * STATUS_OPERATION_FAILED.
         */
        byte[] captureScreenshot(String tabId, int thumbnailWidth, int maxBytes) throws Exception;

        void closeTab(String tabId) throws Exception;

        /**
         * Receives the page-world code built in handleColdReloadVerify. The outcome's resultJson
         * must be a JSON object with ok and valueJson fields for the operation to succeed.
         */
        CommandOutcome coldReloadWithScript(String tabId, String scriptId, String pageWorldCode, long revision)
            throws Exception;

        void disposeAll();

        /**
         * The returned id is written as a JSON string, and that string is the whole ensure_tab
         * response.
         */
        String ensureTab(OffscreenTabConfig config) throws Exception;

        /**
         * Returns null for an unknown tab, and requireTab turns that into STATUS_TAB_NOT_FOUND.
         * Handlers call it again after page commands because a newer state may carry a new
         * document generation.
         */
        TabState getTabState(String tabId);

        /**
         * The returned value is ignored by act_page; only the dialog checks around the call
         * matter.
         */
        long goBack(String tabId) throws Exception;

        void handleDialog(String tabId, boolean accept, String textInput) throws Exception;

        /**
         * A null or empty id gives false without calling getTabState; otherwise the tab is live
         * exactly when a state exists.
         */
        default boolean hasTab(String tabId) {return tabId != null && !tabId.isEmpty() && getTabState(tabId) != null;}

        long navigate(String tabId, String url) throws Exception;

        /**
         * Non-null when the tab's last navigation failed. observe_page Diagnostics then reports
         * this error instead of asking the page.
         */
        NavigationError navigationError(String tabId);

        /**
         * act_page calls this before and after each step, so anything it throws stops the action
         * list at that point.
         */
        void requireNoPendingDialog(String tabId);

        /**
         * dispatch calls this before any parsing or driver work, so an implementation can throw to
         * refuse a call. The default accepts every thread.
         */
        default void requireWorkerThread() {}

        /**
         * Carries every page command as a name, a JSON payload string and a timeout in
         * milliseconds. Callers check resultTooLarge and success on the outcome before they parse
         * resultJson.
         */
        CommandOutcome sendExtensionCommand(String tabId, String command, String payloadJson, long timeoutMs) throws Exception;

        /**
         * Only receives Offscreen, AttachedVisible or UserOwned, because set_attach_mode checks
         * the mode first.
         */
        void setAttachMode(String tabId, String attachMode) throws Exception;
    }

    /**
     * dispatch maps this to STATUS_RESULT_TOO_LARGE with an empty response and an empty error
     * message, so the message text is never returned.
     */
    public static final class ResultTooLargeException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public ResultTooLargeException(String message) { super(message); }
    }

    /**
     * Thrown by the JSON parser and by every argument check; dispatch maps it to
     * STATUS_INVALID_ARGS and keeps the message.
     */
    public static final class InvalidArgsException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public InvalidArgsException(String message) { super(message); }
    }

    /**
     * Small recursive-descent JSON reader and writer. Objects parse to insertion-ordered
     * LinkedHashMap and arrays to ArrayList. Integer literals become Long, fractions and exponents
     * become Double, and true, false and null become Boolean or Java null. The writer reverses
     * this mapping for the same types.
     */
    public static final class JsonCodec {
        /**
         * Parsing state: input never changes, and index is the position of the next unread
         * character, advanced by every read method.
         */
        private final String input;
        private int index;

        private JsonCodec(String input) {
            this.input = input;
        }

        /**
         * Each parse uses a fresh instance, so the cursor is never shared between calls. Any
         * malformed input surfaces as InvalidArgsException.
         */
        public static Object parse(String value) {
            if (value == null) throw new InvalidArgsException("JSON input is null");
            JsonCodec parser = new JsonCodec(value);
            Object out = parser.readValue();
            // After one complete value, only whitespace may remain; "{} x" fails here, while "{} "
            // is accepted.
            parser.skipWhitespace();
            if (parser.index != value.length()) {
                throw new InvalidArgsException("Trailing tokens in JSON");
            }
            return out;
        }

        /**
         * Needs no parser state, so it works on a StringBuilder only.
         */
        public static String stringify(Object value) {
            StringBuilder sb = new StringBuilder();
            writeValue(sb, value);
            return sb.toString();
        }

        /**
         * Picks the value kind from its first non-whitespace character, so each read method starts
         * with index on that character.
         */
        private Object readValue() {
            skipWhitespace();
            if (index >= input.length()) throw new InvalidArgsException("Unexpected end of JSON");
            char c = input.charAt(index);
            switch (c) {
                case '{': return readObject();
                case '[': return readArray();
                case '"': return readString();
                case 't':
                    expectLiteral("true");
                    return Boolean.TRUE;
                case 'f':
                    expectLiteral("false");
                    return Boolean.FALSE;
                case 'n':
                    expectLiteral("null");
                    return null;
                default:
                    if (c == '-' || (c >= '0' && c <= '9')) return readNumber();
                    throw new InvalidArgsException("Unexpected JSON char: " + c);
            }
        }

        /**
         * Matches only the literal's characters. Text after it, as in "nullx", is rejected later
         * by the caller's separator check or by the trailing-token check in parse.
         */
        private void expectLiteral(String literal) {
            if (!input.startsWith(literal, index)) {
                throw new InvalidArgsException("Expected literal " + literal);
            }
            index += literal.length();
        }

        /**
         * Precondition: index is on the opening brace, which the first step skips. An empty object
         * returns at once; otherwise each pass reads a quoted key, a colon, a value, then a comma
         * or the closing brace.
         */
        private Map<String, Object> readObject() {
            index++;
            LinkedHashMap<String, Object> out = new LinkedHashMap<>();
            skipWhitespace();
            if (index < input.length() && input.charAt(index) == '}') {
                index++;
                return out;
            }
            while (true) {
                skipWhitespace();
                if (index >= input.length() || input.charAt(index) != '"') {
                    throw new InvalidArgsException("Expected object key string");
                }
                String key = readString();
                skipWhitespace();
                if (index >= input.length() || input.charAt(index) != ':') {
                    throw new InvalidArgsException("Expected ':' after object key");
                }
                index++;
                Object value = readValue();
                // A repeated key overwrites the earlier value while keeping the key's first
                // position, so {"a":1,"a":2} reads as a single entry a=2.
                out.put(key, value);
                skipWhitespace();
                if (index >= input.length()) throw new InvalidArgsException("Unterminated object");
                // The separator is consumed here; a trailing comma as in {"a":1,} fails on the
                // next pass, because a key string is required.
                char ch = input.charAt(index++);
                if (ch == '}') return out;
                if (ch != ',') throw new InvalidArgsException("Expected ',' or '}' in object");
            }
        }

        /**
         * Precondition: index is on the opening bracket. Elements are read with readValue, so
         * nesting depth is limited only by the Java stack.
         */
        private List<Object> readArray() {
            index++;
            ArrayList<Object> out = new ArrayList<>();
            skipWhitespace();
            if (index < input.length() && input.charAt(index) == ']') {
                index++;
                return out;
            }
            while (true) {
                out.add(readValue());
                skipWhitespace();
                if (index >= input.length()) throw new InvalidArgsException("Unterminated array");
                char ch = input.charAt(index++);
                if (ch == ']') return out;
                if (ch != ',') throw new InvalidArgsException("Expected ',' or ']' in array");
            }
        }

        /**
         * Precondition: index is on the opening quote. Raw control characters are accepted as they
         * are; only backslash sequences are decoded.
         */
        private String readString() {
            index++;
            StringBuilder sb = new StringBuilder();
            while (index < input.length()) {
                char ch = input.charAt(index++);
                if (ch == '"') return sb.toString();
                if (ch == '\\') {
                    if (index >= input.length()) throw new InvalidArgsException("Unterminated escape");
                    char escape = input.charAt(index++);
                    switch (escape) {
                        case '"': sb.append('"'); break;
                        case '\\': sb.append('\\'); break;
                        case '/': sb.append('/'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'n': sb.append('\n'); break;
                        case 'r': sb.append('\r'); break;
                        case 't': sb.append('\t'); break;
                        case 'u':
                            if (index + 4 > input.length()
                                || !input.substring(index, index + 4).matches("[0-9a-fA-F]{4}")) {
                                throw new InvalidArgsException("Invalid unicode escape");
                            }
                            int code = Integer.parseInt(input.substring(index, index + 4), 16);
                            index += 4;
                            // Each escape becomes one UTF-16 unit, so a surrogate pair written as
                            // two escapes ends up as the same pair in the Java string.
                            sb.append((char) code);
                            break;
                        default:
                            throw new InvalidArgsException("Invalid escape char: " + escape);
                    }
                } else {
                    sb.append(ch);
                }
            }
            throw new InvalidArgsException("Unterminated string");
        }

        /**
         * Scans an optional minus sign, digits, an optional fraction and an optional exponent. The
         * text is then parsed; a fraction or exponent makes it a Double.
         */
        private Number readNumber() {
            int start = index;
            boolean isDouble = false;
            if (input.charAt(index) == '-') index++;
            while (index < input.length() && Character.isDigit(input.charAt(index))) index++;
            if (index < input.length() && input.charAt(index) == '.') {
                isDouble = true;
                index++;
                while (index < input.length() && Character.isDigit(input.charAt(index))) index++;
            }
            if (index < input.length() && (input.charAt(index) == 'e' || input.charAt(index) == 'E')) {
                isDouble = true;
                index++;
                if (index < input.length() && (input.charAt(index) == '+' || input.charAt(index) == '-')) {
                    index++;
                }
                while (index < input.length() && Character.isDigit(input.charAt(index))) index++;
            }
            // The scan does not enforce JSON's digit rules, so text such as "-" or "1e" is caught
            // only by the parse attempts below.
            String raw = input.substring(start, index);
            // An integer too big for long, such as 9223372036854775808, fails Long.parseLong and
            // is returned as the Double 9.223372036854776E18 instead.
            try {
                if (isDouble) return Double.parseDouble(raw);
                return Long.parseLong(raw);
            } catch (NumberFormatException error) {
                try {
                    return Double.parseDouble(raw);
                } catch (NumberFormatException ignored) {
                    throw new InvalidArgsException("Invalid number: " + raw);
                }
            }
        }

        /**
         * Skips only space, newline, carriage return and tab, the four JSON whitespace characters;
         * other Unicode spaces stop the skip.
         */
        private void skipWhitespace() {
            while (index < input.length()) {
                char ch = input.charAt(index);
                if (ch == ' ' || ch == '\n' || ch == '\r' || ch == '\t') {
                    index++;
                } else {
                    return;
                }
            }
        }

        /**
         * Writes null, Boolean, Number, String, Map and List as JSON. Any other object is written
         * as the string of its toString.
         */
        private static void writeValue(StringBuilder sb, Object value) {
            if (value == null) {
                sb.append("null");
                return;
            }
            if (value instanceof Boolean) {
                sb.append(((Boolean) value).booleanValue() ? "true" : "false");
                return;
            }
            if (value instanceof Number) {
                Number number = (Number) value;
                // The four integral box types are written through longValue with no decimal point.
                if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
                    sb.append(number.longValue());
                } else {
                    double doubleValue = number.doubleValue();
                    // Other numbers use their own toString, so 1.5 stays 1.5, while NaN and the
                    // infinities become null because JSON cannot hold them.
                    sb.append(Double.isFinite(doubleValue) ? value.toString() : "null");
                }
                return;
            }
            if (value instanceof String) {
                writeString(sb, (String) value);
                return;
            }
            if (value instanceof Map) {
                sb.append('{');
                boolean first = true;
                // Entries are written in the map's iteration order. Keys go through
                // String.valueOf, so a null key is written as "null".
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    writeString(sb, String.valueOf(entry.getKey()));
                    sb.append(':');
                    writeValue(sb, entry.getValue());
                }
                sb.append('}');
                return;
            }
            if (value instanceof List) {
                sb.append('[');
                List<?> list = (List<?>) value;
                for (int i = 0; i < list.size(); i++) {
                    if (i > 0) sb.append(',');
                    writeValue(sb, list.get(i));
                }
                sb.append(']');
                return;
            }
            writeString(sb, String.valueOf(value));
        }

        /**
         * Escapes quotes, backslashes and control characters, and copies everything else,
         * including non-ASCII, unchanged.
         */
        private static void writeString(StringBuilder sb, String value) {
            sb.append('"');
            for (int i = 0; i < value.length(); i++) {
                char ch = value.charAt(i);
                switch (ch) {
                    case '"': sb.append("\\\""); break;
                    case '\\': sb.append("\\\\"); break;
                    case '\b': sb.append("\\b"); break;
                    case '\f': sb.append("\\f"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    case '\t': sb.append("\\t"); break;
                    default:
                        if (ch < 0x20) {
                            sb.append(String.format("\\u%04x", (int) ch));
                        } else {
                            sb.append(ch);
                        }
                }
            }
            sb.append('"');
        }
    }

    /**
     * Carries an explicit status code so handlers can report stale references, missing tabs or
     * rejected actions through dispatch.
     */
    public static final class ActionException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        /**
         * Read directly by dispatch when it builds the result.
         */
        final int status;

        public ActionException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * Outcome of one dispatch call. responseJson is empty on every failure, and errorMessage is
     * empty on success.
     */
    public static final class DispatchResult {
        public final int status;
        public final String responseJson;
        public final String errorMessage;

        /**
         * Used when dispatch gets a null operation or payload.
         */
        public DispatchResult() {
            this(STATUS_INVALID_ARGS, "", "Missing operation or request payload");
        }

        public DispatchResult(int status, String responseJson) {
            this(status, responseJson, "");
        }

        private DispatchResult(int status, String responseJson, String errorMessage) {
            this.status = status;
            // A null response becomes an empty string, so readers never see null here;
            // errorMessage is passed through as given.
            this.responseJson = responseJson == null ? "" : responseJson;
            this.errorMessage = errorMessage;
        }

        /**
         * Falls back to the exception's simple class name when it has no message, so the error
         * text is never null.
         */
        public static DispatchResult fromException(int status, Exception error) {
            String message = error.getMessage();
            return new DispatchResult(status, "", message == null ? error.getClass().getSimpleName() : message);
        }
    }

    /**
     * Rejects a null driver at once, so no later call needs a null check.
     */
    public GeckoAutomationEngine(TabDriver driver) {
        if (driver == null) throw new IllegalArgumentException("TabDriver must not be null");
        this.driver = driver;
    }

    /**
     * Single entry point. Routes the operation, then converts each Exception into a DispatchResult
     * with a status code.
     */
    public DispatchResult dispatch(String operation, String requestJson) {
        if (operation == null || requestJson == null) return new DispatchResult();
        try {
            // Runs before routing, so a thread check applies to every operation, including unknown
            // ones.
            driver.requireWorkerThread();
            String responseJson = executeOperation(operation, requestJson);
            return new DispatchResult(STATUS_OK, responseJson);
        } catch (ResultTooLargeException ignored) {
            return new DispatchResult(STATUS_RESULT_TOO_LARGE, "");
        } catch (InvalidArgsException invalid) {
            return DispatchResult.fromException(STATUS_INVALID_ARGS, invalid);
        } catch (ActionException action) {
            return DispatchResult.fromException(action.status, action);
        } catch (TimeoutException timeout) {
            return DispatchResult.fromException(STATUS_TIMEOUT, timeout);
        } catch (Exception error) {
            return DispatchResult.fromException(STATUS_OPERATION_FAILED, error);
        }
    }

    /**
     * Delegates completely; the engine keeps no state of its own to release.
     */
    public void dispose() {
        driver.disposeAll();
    }

    public TabDriver getDriver() {
        return driver;
    }

    /**
     * Operation names are matched exactly. Argument shapes differ by operation: some take a JSON
     * object, some a fixed-length array parsed by requireTuple, and some a bare JSON string
     * holding the tab id.
     */
    private String executeOperation(String operation, String argsJson) throws Exception {
        switch (operation) {
            case "ensure_tab": return handleEnsureTab(argsJson);
            case "close_tab": return handleCloseTab(argsJson);
            case "query_dom": return handleQueryDom(argsJson);
            case "act_page": return handleActPage(argsJson);
            case "observe_page": return handleObservePage(argsJson);
            case "eval_page": return handleEvalPage(argsJson);
            case "hot_mount_draft": return handleHotMountDraft(argsJson);
            case "toggle_preview_enabled": return handleTogglePreviewEnabled(argsJson);
            case "apply_managed_style": return handleApplyManagedStyle(argsJson);
            case "teardown_script": return handleTeardownScript(argsJson);
            case "inspect_css": return handleInspectCss(argsJson);
            case "audit_layout": return handleAuditLayout(argsJson);
            case "visual_sample": return handleVisualSample(argsJson);
            case "runtime_diagnostics": return handleRuntimeDiagnostics(argsJson);
            case "set_attach_mode": return handleSetAttachMode(argsJson);
            case "cold_reload_verify": return handleColdReloadVerify(argsJson);
            case "collect_tab_snapshot": return handleCollectTabSnapshot(argsJson);
            case "is_tab_live": return handleIsTabLive(argsJson);
            default: throw new InvalidArgsException("Unknown automation operation: " + operation);
        }
    }

    /**
     * Reads an object. Missing or non-string tab_id, initial_url and user_context become null, a
     * missing viewport uses the defaults in parseViewport, and incognito is set only by the
     * literal true.
     */
    private String handleEnsureTab(String argsJson) throws Exception {
        Map<String, Object> request = requireMap(JsonCodec.parse(argsJson), "OffscreenTabConfig");
        OffscreenTabConfig config = new OffscreenTabConfig(optString(request, "tab_id"),
            optString(request, "initial_url"), parseViewport(request.get("viewport")),
            Boolean.TRUE.equals(request.get("incognito")), optString(request, "user_context"));
        return JsonCodec.stringify(driver.ensureTab(config));
    }

    /**
     * Arguments are a bare JSON string such as "t1". The tab must exist, and success returns the
     * JSON text null.
     */
    private String handleCloseTab(String argsJson) throws Exception {
        String tabId = requireTabIdString(argsJson);
        requireTab(tabId);
        driver.closeTab(tabId);
        return "null";
    }

    /**
     * Arguments are [tab_id, request]. At least one of selector, text or point must be given;
     * selector and text count as absent when blank after trimming.
     */
    private String handleQueryDom(String argsJson) throws Exception {
        List<Object> args = requireTuple(argsJson, 2);
        String tabId = requireString(args.get(0), "tab_id");
        Map<String, Object> request = requireMap(args.get(1), "DomQueryRequest");
        TabState state = requireTab(tabId);
        String selector = trimToNull(optString(request, "selector"));
        String text = trimToNull(optString(request, "text"));
        // point must be a two-element array of numbers; an absent or null point is treated as not
        // given.
        List<Object> point = request.get("point") == null ? null : requireList(request.get("point"), "point");
        if (point != null && (point.size() != 2 || !(point.get(0) instanceof Number)
            || !(point.get(1) instanceof Number))) {
            throw new InvalidArgsException("point must contain two finite numbers");
        }
        if (point != null) {
            double x = ((Number) point.get(0)).doubleValue();
            double y = ((Number) point.get(1)).doubleValue();
            // The parser never yields non-finite numbers, but Map values built in code could, so
            // both coordinates are checked.
            if (!Double.isFinite(x) || !Double.isFinite(y)) {
                throw new InvalidArgsException("point coordinates must be finite");
            }
        }
        if (selector == null && text == null && point == null) {
            throw new InvalidArgsException("query_dom requires selector, text, or point");
        }
        // limit defaults to 20. Negative values become zero, and zero returns an empty array
        // without contacting the page.
        long limit = Math.max(0, optLong(request, "limit", 20));
        if (limit == 0) return "[]";
        LinkedHashMap<String, Object> payload = new LinkedHashMap<>();
        // The payload carries the tab's current generation, so the page side can stamp returned
        // nodes with it for later freshness checks.
        payload.put("generation", state.documentGeneration);
        payload.put("selector", selector);
        payload.put("text", text);
        payload.put("point", point);
        // depth is clamped to the range 0 to 32: 50 becomes 32, and -3 becomes 0.
        payload.put("depth", Math.max(0, Math.min(32, optLong(request, "depth", 0))));
        payload.put("pierce_shadow", Boolean.TRUE.equals(request.get("pierce_shadow")));
        payload.put("pierce_iframes", Boolean.TRUE.equals(request.get("pierce_iframes")));
        payload.put("limit", limit);
        Map<String, Object> response = callCommandMap(tabId, "queryDom", payload, 5000);
        // A null response or a nodes value that is not an array gives an empty array, so callers
        // always receive a list.
        Object nodes = response == null ? Collections.emptyList() : response.get("nodes");
        return JsonCodec.stringify(nodes instanceof List ? nodes : Collections.emptyList());
    }

    /**
     * Runs a list of page actions in order, stops at the first failure, and can then observe the
     * page. Every action counts toward completed_actions only after it finishes and the dialog
     * check passes.
     */
    private String handleActPage(String argsJson) throws Exception {
        Map<String, Object> request = requireMap(JsonCodec.parse(argsJson), "PageActRequest");
        String tabId = requireString(request.get("tab_id"), "tab_id");
        List<Object> actions = requireList(request.get("actions"), "actions");
        requireTab(tabId);
        // Observation happens only when observe_after is a JSON object; any other value, including
        // an empty string, turns it off.
        boolean observe = request.get("observe_after") instanceof Map;
        int completed = 0;
        List<Map<String, Object>> openedTabs = new ArrayList<>();
        String popupBlockedUrl = null;
        for (Object actionValue : actions) {
            // Re-read on every step, because an earlier action may have navigated and moved to a
            // new document generation.
            TabState state = requireTab(tabId);
            // Back is the only action written as a bare string. The other actions are single-key
            // objects such as {"Click":{...}}.
            if ("Back".equals(actionValue)) {
                driver.requireNoPendingDialog(tabId);
                driver.goBack(tabId);
                driver.requireNoPendingDialog(tabId);
                ++completed;
                continue;
            }
            Map<String, Object> action = requireMap(actionValue, "PageAction");
            // A Dialog action is the only kind allowed to start while a dialog is open, since its
            // job is to answer it.
            if (!action.containsKey("Dialog")) driver.requireNoPendingDialog(tabId);
            if (action.containsKey("Navigate")) {
                Map<String, Object> payload = requireMap(action.get("Navigate"), "Navigate");
                driver.navigate(tabId, requireString(payload.get("url"), "url"));
                driver.requireNoPendingDialog(tabId);
            } else if (action.containsKey("Click") || action.containsKey("Press")) {
                // If an object has both keys, Click wins, because the check only asks whether
                // Click is present.
                boolean click = action.containsKey("Click");
                Map<String, Object> payload = requireMap(click ? action.get("Click") : action.get("Press"),
                    click ? "Click" : "Press");
                LinkedHashMap<String, Object> driverArgs = new LinkedHashMap<>();
                // The node reference must carry the current document generation; otherwise the
                // action fails as stale before anything is sent to the page.
                if (click) driverArgs.put("backend_node_id",
                    validateFreshNode(payload.get("node"), state.documentGeneration));
                else driverArgs.put("key", requireString(payload.get("key"), "key"));
                // Begun before the click or key press is sent, so windows opened by that action
                // are attributed to it.
                Activation activation = driver.beginActivation(tabId);
                String observedPopup;
                try {
                    runDomAction(tabId, click ? "click" : "press", driverArgs);
                    ActionWindows windows = activation.finish();
                    for (OpenedTab opened : windows.openedTabs) openedTabs.add(opened.details());
                    observedPopup = windows.popupBlockedUrl;
                } catch (Throwable primary) {
                    if (activation != null) {
                        try {
                            activation.close();
                        } catch (Throwable close) {
                            primary.addSuppressed(close);
                        }
                    }
                    throw primary;
                }
                // Only the latest blocked popup URL is kept across all actions; earlier ones are
                // overwritten.
                if (observedPopup != null) popupBlockedUrl = observedPopup;
                activation.close();
                // Waits only when an observation follows, using the pre-action state as the
                // reference point.
                if (observe) driver.awaitActionNavigation(state);
            } else if (action.containsKey("Fill")) {
                Map<String, Object> payload = requireMap(action.get("Fill"), "Fill");
                LinkedHashMap<String, Object> driverArgs = new LinkedHashMap<>();
                driverArgs.put("backend_node_id",
                    validateFreshNode(payload.get("node"), state.documentGeneration));
                // Fill and Select accept an empty value, for example to clear a field, but reject
                // a missing or non-string one.
                driverArgs.put("value", requireStringAllowEmpty(payload.get("value"), "value"));
                runDomAction(tabId, "fill", driverArgs);
            } else if (action.containsKey("Select")) {
                Map<String, Object> payload = requireMap(action.get("Select"), "Select");
                LinkedHashMap<String, Object> driverArgs = new LinkedHashMap<>();
                driverArgs.put("backend_node_id",
                    validateFreshNode(payload.get("node"), state.documentGeneration));
                driverArgs.put("value", requireStringAllowEmpty(payload.get("value"), "value"));
                runDomAction(tabId, "select", driverArgs);
            } else if (action.containsKey("Check")) {
                Map<String, Object> payload = requireMap(action.get("Check"), "Check");
                LinkedHashMap<String, Object> driverArgs = new LinkedHashMap<>();
                driverArgs.put("backend_node_id",
                    validateFreshNode(payload.get("node"), state.documentGeneration));
                Object checked = payload.get("checked");
                // Requires a real JSON boolean; "true" as a string or 1 is rejected.
                if (!(checked instanceof Boolean)) {
                    throw new InvalidArgsException("Check requires boolean checked");
                }
                driverArgs.put("checked", checked);
                runDomAction(tabId, "check", driverArgs);
            } else if (action.containsKey("Scroll")) {
                Map<String, Object> payload = requireMap(action.get("Scroll"), "Scroll");
                LinkedHashMap<String, Object> driverArgs = new LinkedHashMap<>();
                // Missing or non-numeric coordinates default to 0.0.
                driverArgs.put("x", optDouble(payload, "x", 0.0));
                driverArgs.put("y", optDouble(payload, "y", 0.0));
                runDomAction(tabId, "scroll", driverArgs);
            } else if (action.containsKey("Wait")) {
                Map<String, Object> payload = requireMap(action.get("Wait"), "Wait");
                long milliseconds = optLong(payload, "milliseconds", 0);
                // Waits are clamped to the range 0 to 30000 ms: 45000 sleeps 30000, and a negative
                // or zero value does not sleep.
                long bounded = Math.max(0, Math.min(30_000, milliseconds));
                if (bounded > 0) Thread.sleep(bounded);
            } else if (action.containsKey("Dialog")) {
                Map<String, Object> payload = requireMap(action.get("Dialog"), "Dialog");
                // Only a literal true accepts the dialog. A non-string prompt_text is passed as
                // null.
                driver.handleDialog(tabId,
                    Boolean.TRUE.equals(payload.get("accept")), optString(payload, "prompt_text"));
            } else {
                throw new InvalidArgsException("Unsupported PageAction");
            }
            driver.requireNoPendingDialog(tabId);
            ++completed;
        }
        // Also covers an empty action list, which still checks for an open dialog before reporting
        // zero completed actions.
        driver.requireNoPendingDialog(tabId);
        Object observation = null;
        if (observe) {
            // The caller's observe_after options are copied, then tab_id and the current
            // generation are forced, so the observation cannot target another tab or an older
            // document.
            Map<String, Object> observeRequest = new LinkedHashMap<>(asMap(request.get("observe_after")));
            observeRequest.put("tab_id", tabId);
            observeRequest.put("document_generation", requireTab(tabId).documentGeneration);
            // The observation goes through the JSON text of handleObservePage and is parsed back
            // into an object, so it nests as structured data in this response.
            observation = JsonCodec.parse(handleObservePage(JsonCodec.stringify(observeRequest)));
            driver.requireNoPendingDialog(tabId);
        }
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("completed_actions", completed);
        out.put("observation", observation);
        // Always false: every input here is produced by page commands.
        out.put("trusted_input", Boolean.FALSE);
        out.put("opened_tabs", openedTabs);
        // The key appears only when some action reported a blocked popup.
        if (popupBlockedUrl != null) out.put("popup_blocked_url", popupBlockedUrl);
        return JsonCodec.stringify(out);
    }

    /**
     * Request object with tab_id, mode and optional document_generation, cursor, limit and query.
     * All response keys are always present, and those the chosen mode does not fill stay null or
     * empty.
     */
    private String handleObservePage(String argsJson) throws Exception {
        Map<String, Object> request = requireMap(JsonCodec.parse(argsJson), "PageObserveRequest");
        String tabId = requireString(request.get("tab_id"), "tab_id");
        String mode = requireString(request.get("mode"), "mode");
        TabState state = requireTab(tabId);
        // A generation given as a number must match the tab's current one; a missing or
        // non-numeric value skips the check.
        Long requestedGeneration = optLong(request, "document_generation");
        if (requestedGeneration != null && requestedGeneration.longValue() != state.documentGeneration) {
            throw new ActionException(STATUS_STALE_REFERENCE, "Stale document generation");
        }
        // The cursor arrives as a decimal string. "abc" and "-1" are both rejected, and a missing
        // cursor starts at 0.
        int cursor = 0;
        String cursorText = optString(request, "cursor");
        if (cursorText != null) {
            try {
                cursor = Integer.parseInt(cursorText);
            } catch (NumberFormatException invalid) {
                throw new InvalidArgsException("Invalid cursor: " + cursorText);
            }
            if (cursor < 0) throw new InvalidArgsException("Negative cursor");
        }
        // A missing, zero or negative limit becomes 256, and larger values are capped: 5000
        // becomes 2048.
        Long limitValue = optLong(request, "limit");
        int limit = limitValue == null || limitValue.longValue() <= 0 ? 256
            : (int) Math.min(limitValue, 2048);
        LinkedHashMap<String, Object> response = new LinkedHashMap<>();
        response.put("document_generation", state.documentGeneration);
        response.put("nodes", Collections.emptyList());
        response.put("text", null);
        response.put("screenshot", null);
        response.put("diagnostics", null);
        response.put("next_cursor", null);
        switch (mode) {
            case "AxTree": {
                LinkedHashMap<String, Object> axPayload = new LinkedHashMap<>();
                axPayload.put("generation", state.documentGeneration);
                axPayload.put("cursor", cursor);
                axPayload.put("limit", limit);
                axPayload.put("query", optString(request, "query"));
                Map<String, Object> ax = callCommandMap(tabId, "observeAxTree", axPayload, 5000);
                if (ax != null) {
                    Object nodes = ax.get("nodes");
                    response.put("nodes", nodes instanceof List ? nodes : Collections.emptyList());
                    response.put("next_cursor", ax.get("next_cursor"));
                }
                break;
            }
            case "ReadableText": {
                Map<String, Object> text = callCommandMap(tabId, "observeReadableText",
                    Collections.emptyMap(), 5000);
                // With no response object the text is empty. With a response lacking a string text
                // field it is null.
                response.put("text", text == null ? "" : optString(text, "text"));
                break;
            }
            // The capture is limited by width and byte budget, and its bytes become a JSON array
            // of integers from 0 to 255.
            case "Screenshot":
                response.put("screenshot", requireImageBytes(
                    driver.captureScreenshot(tabId, SINGLE_IMAGE_TARGET_WIDTH, MAX_SCREENSHOT_RAW_BYTES),
                    "Screenshot capture returned empty bytes"));
                break;
            case "Diagnostics": {
                // A recorded navigation failure takes precedence, so diagnostics stay available
                // even when the page never loaded.
                NavigationError navigation = driver.navigationError(tabId);
                Map<String, Object> diagnostics = navigation != null ? navigation.diagnostics()
                    : callCommandMap(tabId, "observeDiagnostics", Collections.emptyMap(), 5000);
                // A null page response becomes an empty object.
                response.put("diagnostics", diagnostics == null ? Collections.emptyMap() : diagnostics);
                break;
            }
            default:
                throw new InvalidArgsException("Unknown ObserveMode: " + mode);
        }
        return JsonCodec.stringify(response);
    }

    /**
     * Request object with tab_id, code, optional arguments, timeout_ms and max_result_bytes. Code
     * may be empty, and a non-array arguments value is sent as an empty array.
     */
    private String handleEvalPage(String argsJson) throws Exception {
        Map<String, Object> request = requireMap(JsonCodec.parse(argsJson), "PageEvalRequest");
        String tabId = requireString(request.get("tab_id"), "tab_id");
        String code = requireStringAllowEmpty(request.get("code"), "code");
        TabState state = requireTab(tabId);
        Object argumentsValue = request.get("arguments");
        List<Object> arguments = argumentsValue instanceof List
            ? asList(argumentsValue) : Collections.emptyList();
        // Both numbers are raised to at least 1 and default to 5000 ms and 65536 bytes.
        long timeout = Math.max(1, optLong(request, "timeout_ms", 5000));
        long maxResultBytes = Math.max(1, optLong(request, "max_result_bytes", 65536));
        LinkedHashMap<String, Object> payload = new LinkedHashMap<>();
        payload.put("code", code);
        payload.put("arguments", arguments);
        payload.put("timeout_ms", timeout);
        payload.put("max_result_bytes", maxResultBytes);
        // The command gets 2000 ms more than the script's own timeout, so a script that times out
        // inside the page can still report back; the default gives 7000 ms.
        Map<String, Object> response = callCommandMap(tabId, "eval", payload, timeout + 2_000);
        Object value = response == null ? null : response.get("value");
        // The size is that of the value's UTF-8 JSON text. The string héllo is serialised with its
        // quotes as 8 bytes, because é takes two.
        int valueBytes = JsonCodec.stringify(value).getBytes(StandardCharsets.UTF_8).length;
        if (valueBytes > maxResultBytes) {
            throw new ResultTooLargeException("eval_page value exceeded max_result_bytes");
        }
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("value", value);
        out.put("document_generation", state.documentGeneration);
        return JsonCodec.stringify(out);
    }

    /**
     * Arguments are [tab_id, draft]. script_id must be non-empty, source may be empty, and
     * revision must be a number, with any fraction dropped.
     */
    private String handleHotMountDraft(String argsJson) throws Exception {
        List<Object> args = requireTuple(argsJson, 2);
        String tabId = requireString(args.get(0), "tab_id");
        Map<String, Object> draft = requireMap(args.get(1), "ManagedDraft");
        String scriptId = requireString(draft.get("script_id"), "script_id");
        String source = requireStringAllowEmpty(draft.get("source"), "source");
        long revision = requireLong(draft.get("revision"), "revision");
        LinkedHashMap<String, Object> payload = new LinkedHashMap<>();
        payload.put("script_id", scriptId);
        payload.put("source", source);
        payload.put("revision", revision);
        return callPreviewCommand(tabId, "hotMountDraft", payload);
    }

    /**
     * Arguments are [tab_id, script_id, enabled]. enabled must be a JSON boolean.
     */
    private String handleTogglePreviewEnabled(String argsJson) throws Exception {
        List<Object> args = requireTuple(argsJson, 3);
        String tabId = requireString(args.get(0), "tab_id");
        String scriptId = requireString(args.get(1), "script_id");
        if (!(args.get(2) instanceof Boolean)) {
            throw new InvalidArgsException("enabled must be boolean");
        }
        LinkedHashMap<String, Object> payload = new LinkedHashMap<>();
        payload.put("script_id", scriptId);
        payload.put("enabled", args.get(2));
        return callPreviewCommand(tabId, "togglePreviewEnabled", payload);
    }

    /**
     * Sends a command and returns the page's result text unchanged. requireTab also fails here for
     * an unknown tab before anything is sent.
     */
    private String callPreviewCommand(String tabId, String command, Map<String, Object> payload)
        throws Exception {
        long generationBefore = requireTab(tabId).documentGeneration;
        CommandOutcome outcome = driver.sendExtensionCommand(tabId, command,
            JsonCodec.stringify(payload), 5_000);
        // A command that did not succeed becomes OPERATION_FAILED carrying the driver's error
        // text.
        if (!outcome.success) throw new IllegalStateException(outcome.error);
        TabState after = requireTab(tabId);
        // If the document changed while the command ran, the result belongs to a replaced page, so
        // it is reported as stale even though the command succeeded.
        if (after.documentGeneration != generationBefore) {
            throw new ActionException(STATUS_STALE_REFERENCE, "Managed script document changed");
        }
        return outcome.resultJson;
    }

    /**
     * Arguments are [tab_id, style]. css_text may be empty. The page's reply is checked for
     * failure and size but is otherwise discarded, and the operation returns null.
     */
    private String handleApplyManagedStyle(String argsJson) throws Exception {
        List<Object> args = requireTuple(argsJson, 2);
        String tabId = requireString(args.get(0), "tab_id");
        Map<String, Object> style = requireMap(args.get(1), "ManagedStyle");
        String scriptId = requireString(style.get("script_id"), "script_id");
        String cssText = requireStringAllowEmpty(style.get("css_text"), "css_text");
        requireTab(tabId);
        LinkedHashMap<String, Object> payload = new LinkedHashMap<>();
        payload.put("script_id", scriptId);
        payload.put("css_text", cssText);
        callCommandMap(tabId, "applyManagedStyle", payload, 5_000);
        return "null";
    }

    /**
     * Arguments are [tab_id, script_id]. The reply is discarded after the usual failure checks.
     */
    private String handleTeardownScript(String argsJson) throws Exception {
        List<Object> args = requireTuple(argsJson, 2);
        String tabId = requireString(args.get(0), "tab_id");
        String scriptId = requireString(args.get(1), "script_id");
        requireTab(tabId);
        callCommandMap(tabId, "teardownScript", Collections.singletonMap("script_id", scriptId), 5_000);
        return "null";
    }

    /**
     * Arguments are [tab_id, request]. The node reference must match the current generation, and a
     * non-array properties value sends an empty list.
     */
    private String handleInspectCss(String argsJson) throws Exception {
        List<Object> args = requireTuple(argsJson, 2);
        String tabId = requireString(args.get(0), "tab_id");
        Map<String, Object> request = requireMap(args.get(1), "CssInspectRequest");
        TabState state = requireTab(tabId);
        long backendNodeId = validateFreshNode(request.get("node"), state.documentGeneration);
        List<Object> properties = request.get("properties") instanceof List
            ? asList(request.get("properties")) : Collections.emptyList();
        LinkedHashMap<String, Object> payload = new LinkedHashMap<>();
        payload.put("backend_node_id", backendNodeId);
        payload.put("properties", properties);
        Map<String, Object> result = callCommandMap(tabId, "inspectCss", payload, 5_000);
        if (result == null) throw new IllegalStateException("inspectCss returned empty result");
        // The page can still report the node as stale when it is detached inside an unchanged
        // document; this maps that to STALE_REFERENCE.
        if (Boolean.TRUE.equals(result.get("stale"))) {
            throw new ActionException(STATUS_STALE_REFERENCE, "Node no longer connected");
        }
        return JsonCodec.stringify(result);
    }

    /**
     * Arguments are a bare tab id string. The page's audit is reshaped into fixed keys, with
     * missing lists becoming empty arrays and overflow defaulting to 0.0.
     */
    private String handleAuditLayout(String argsJson) throws Exception {
        String tabId = requireTabIdString(argsJson);
        TabState state = requireTab(tabId);
        Map<String, Object> audit = callCommandMap(tabId, "auditLayout",
            Collections.emptyMap(), 5_000);
        if (audit == null) throw new IllegalStateException("auditLayout returned empty result");
        // The page's reported size is cast to int, and a missing, zero or negative value falls
        // back to the tab's configured viewport.
        int width = (int) optLong(audit, "viewport_width", state.viewport.width);
        int height = (int) optLong(audit, "viewport_height", state.viewport.height);
        // Only width and height come from the page. Scale factor, dark mode and insets always come
        // from the tab's configured viewport.
        LogicalViewport logicalViewport = new LogicalViewport(width <= 0 ? state.viewport.width : width,
            height <= 0 ? state.viewport.height : height, state.viewport.deviceScaleFactor,
            state.viewport.darkMode, state.viewport.safeAreaInsets);
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("viewport_meta", audit.get("viewport_meta"));
        out.put("viewport", logicalViewport.toMap());
        out.put("document_overflow_px", optDouble(audit, "document_overflow_px", 0.0));
        out.put("overflow", audit.get("overflow") instanceof List
            ? audit.get("overflow") : Collections.emptyList());
        out.put("fixed_and_sticky", audit.get("fixed_and_sticky") instanceof List
            ? audit.get("fixed_and_sticky") : Collections.emptyList());
        out.put("small_fonts", audit.get("small_fonts") instanceof List
            ? audit.get("small_fonts") : Collections.emptyList());
        out.put("small_targets", audit.get("small_targets") instanceof List
            ? audit.get("small_targets") : Collections.emptyList());
        out.put("main_scroller", audit.get("main_scroller"));
        return JsonCodec.stringify(out);
    }

    /**
     * Arguments are [tab_id, request] with positions drawn from current, top, middle and bottom.
     * Each position is scrolled to and captured in order, and the page is scrolled back
     * afterwards.
     */
    private String handleVisualSample(String argsJson) throws Exception {
        List<Object> args = requireTuple(argsJson, 2);
        String tabId = requireString(args.get(0), "tab_id");
        Map<String, Object> request = requireMap(args.get(1), "VisualSampleRequest");
        requireTab(tabId);
        List<Object> positionsRaw = requireList(request.get("positions"), "positions");
        // All positions are checked before any scrolling, so a bad entry fails without moving the
        // page.
        ArrayList<String> positions = new ArrayList<>(positionsRaw.size());
        for (Object value : positionsRaw) {
            String position = requireString(value, "position");
            if (!"current".equals(position) && !"top".equals(position) && !"middle".equals(position)
                && !"bottom".equals(position)) {
                throw new InvalidArgsException("Invalid visual sample position: " + position);
            }
            positions.add(position);
        }

        // Once a non-current position was requested, the original scroll offset is
        // restored on every exit. After a failure the restore error is swallowed so it
        // does not mask the original error.
        ArrayList<List<Object>> samples = new ArrayList<>();
        Map<String, Object> layoutSummary = Collections.emptyMap();
        boolean scrolled = false;
        boolean allSampled = false;
        double restoreX = 0.0;
        double restoreY = 0.0;
        // The budget is split evenly: four positions get 224000 / 4 = 56000 bytes each. An empty
        // list keeps the full budget and takes no samples.
        int perSampleBudget = Math.max(1, MAX_SCREENSHOT_RAW_BYTES / Math.max(1, positions.size()));
        try {
            for (String position : positions) {
                Map<String, Object> response = callCommandMap(tabId, "scrollToPosition",
                    Collections.singletonMap("position", position), 5_000);
                if (response != null) {
                    // Only the first non-current position records the offset to return to, because
                    // later responses report offsets already changed by this method.
                    if (!"current".equals(position) && !scrolled) {
                        restoreX = numberOrZero(response.get("previousScrollX"));
                        restoreY = numberOrZero(response.get("previousScrollY"));
                        scrolled = true;
                    }
                    // Whichever response came last becomes layout_summary, so it describes the
                    // final position sampled.
                    layoutSummary = response;
                } else if (!"current".equals(position)) {
                    // Without a payload the page may still have moved, so restore anyway.
                    scrolled = true;
                }
                byte[] thumb = driver.captureScreenshot(tabId, SAMPLE_TARGET_WIDTH, perSampleBudget);
                samples.add(Arrays.asList(position,
                    requireImageBytes(thumb, "Visual sample capture returned empty bytes at " + position)));
            }
            // Set only after every position was captured, and it decides whether a failed restore
            // may propagate.
            allSampled = true;
        } finally {
            if (scrolled) {
                LinkedHashMap<String, Object> restoreRequest = new LinkedHashMap<>();
                restoreRequest.put("position", "restore");
                restoreRequest.put("x", restoreX);
                restoreRequest.put("y", restoreY);
                // When sampling succeeded, a restore failure is the operation's error. Otherwise
                // it is dropped so the sampling error propagates.
                if (allSampled) {
                    callCommandMap(tabId, "scrollToPosition", restoreRequest, 5_000);
                } else {
                    try {
                        callCommandMap(tabId, "scrollToPosition", restoreRequest, 5_000);
                    } catch (Exception restoreFailure) {
                        // The original error is rethrown instead.
                    }
                }
            }
        }
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("samples", samples);
        out.put("layout_summary", layoutSummary);
        return JsonCodec.stringify(out);
    }

    /**
     * Arguments are [tab_id, since_seq]. since_seq must be a JSON number, and any fraction is
     * dropped by longValue.
     */
    private String handleRuntimeDiagnostics(String argsJson) throws Exception {
        List<Object> args = requireTuple(argsJson, 2);
        String tabId = requireString(args.get(0), "tab_id");
        if (!(args.get(1) instanceof Number)) {
            throw new InvalidArgsException("since_seq must be a number");
        }
        long sinceSeq = ((Number) args.get(1)).longValue();
        requireTab(tabId);
        Map<String, Object> response = callCommandMap(tabId, "runtimeDiagnostics",
            Collections.singletonMap("since_seq", sinceSeq), 5_000);
        if (response == null) {
            throw new IllegalStateException("runtimeDiagnostics returned empty result");
        }
        return JsonCodec.stringify(response);
    }

    /**
     * Arguments are [tab_id, mode]. The mode is checked against the three names before the tab
     * lookup, so a bad mode fails even for an unknown tab.
     */
    private String handleSetAttachMode(String argsJson) throws Exception {
        List<Object> args = requireTuple(argsJson, 2);
        String tabId = requireString(args.get(0), "tab_id");
        String mode = requireString(args.get(1), "mode");
        if (!"Offscreen".equals(mode) && !"AttachedVisible".equals(mode) && !"UserOwned".equals(mode)) {
            throw new InvalidArgsException("Invalid AttachMode: " + mode);
        }
        requireTab(tabId);
        driver.setAttachMode(tabId, mode);
        return "null";
    }

    /**
     * Reloads the tab with the draft wrapped as page-world code and returns the
     * script's verification result.
     */
    private String handleColdReloadVerify(String argsJson) throws Exception {
        // Arguments are [tab_id, draft] with the same draft fields as hot_mount_draft.
        List<Object> args = requireTuple(argsJson, 2);
        String tabId = requireString(args.get(0), "tab_id");
        Map<String, Object> draft = requireMap(args.get(1), "ManagedDraft");
        String scriptId = requireString(draft.get("script_id"), "script_id");
        String source = requireStringAllowEmpty(draft.get("source"), "source");
        long revision = requireLong(draft.get("revision"), "revision");
        requireTab(tabId);
        // The source runs as the body of an async function whose this is window, and is awaited. A
        // statement returning ok and the revision follows, and the trailing sourceURL comment
        // names the script in page stack traces.
        String pageWorldCode = "await (async function(){\n" + source + "\n}).call(window);\n"
            + "return { ok: true, revision: " + revision + " };\n"
            + "//# sourceURL=zalnezo-cold-reload.js\n";
        CommandOutcome outcome =
            driver.coldReloadWithScript(tabId, scriptId, pageWorldCode, revision);
        // A driver-level failure becomes OPERATION_FAILED with the driver's error text.
        if (!outcome.success) throw new IllegalStateException(outcome.error);
        Map<String, Object> reload =
            requireMap(JsonCodec.parse(outcome.resultJson), "ColdReloadOutcome");
        // A result without ok set to true is treated as a script failure. Its name, message and
        // stack fields go into the error text, and absent fields print as null.
        if (!Boolean.TRUE.equals(reload.get("ok"))) {
            throw new IllegalStateException("cold_reload_verify failed: "
                + reload.get("name") + ": " + reload.get("message") + "\n" + reload.get("stack"));
        }
        // valueJson is itself JSON text and must parse to an object, so a script result that is
        // not an object fails as INVALID_ARGS.
        String valueJson = requireString(reload.get("valueJson"), "valueJson");
        Map<String, Object> value = requireMap(JsonCodec.parse(valueJson), "ColdReloadResult");
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("reloaded", true);
        out.put("verified", true);
        out.put("revision", revision);
        out.put("result", value);
        return JsonCodec.stringify(out);
    }

    /**
     * Returns an empty array instead of throwing, so a failed thumbnail never fails the snapshot.
     * Incognito tabs are never captured.
     */
    private byte[] captureSnapshotThumbnail(TabState state) {
        if (state.incognito) return new byte[0];
        try {
            byte[] thumbnail = driver.capturePng(state.tabId, THUMBNAIL_TARGET_WIDTH, MAX_SCREENSHOT_RAW_BYTES);
            if (thumbnail == null || thumbnail.length == 0) {
                LOGGER.warning("Tab snapshot thumbnail capture returned empty bytes");
                return new byte[0];
            }
            return thumbnail;
        } catch (Exception error) {
            // Restores the interrupt flag, which catching InterruptedException cleared, so callers
            // up the stack can still see the interruption.
            if (error instanceof InterruptedException) Thread.currentThread().interrupt();
            LOGGER.log(Level.WARNING, "Tab snapshot thumbnail capture failed", error);
            return new byte[0];
        }
    }

    /**
     * Arguments are a bare tab id string. Builds a snapshot from page metadata, falling back to
     * the driver's recorded tab state for any field the page leaves missing or blank.
     */
    private String handleCollectTabSnapshot(String argsJson) throws Exception {
        String tabId = requireTabIdString(argsJson);
        TabState state = requireTab(tabId);
        driver.requireNoPendingDialog(tabId);
        Map<String, Object> metadata = callCommandMap(tabId, "collectMetadata",
            Collections.emptyMap(), 5_000);
        // URL order of preference: the page's trimmed url, then the state's trimmed URL, then
        // about:blank when both are blank.
        String final_url = metadata != null ? optString(metadata, "url") : null;
        if (final_url == null || final_url.trim().isEmpty()) {
            final_url = state.currentUrl.trim().isEmpty() ? "about:blank" : state.currentUrl.trim();
        } else {
            final_url = final_url.trim();
        }
        // A blank title from both sources gives an empty string.
        String title = metadata != null ? optString(metadata, "title") : null;
        if (title == null || title.trim().isEmpty()) {
            title = state.currentTitle.trim().isEmpty() ? "" : state.currentTitle.trim();
        } else {
            title = title.trim();
        }
        // Favicon candidates keep the page's order. Non-strings and blanks are skipped, and
        // duplicates are dropped after trimming.
        List<String> faviconCandidates = new ArrayList<>();
        if (metadata != null && metadata.get("favicons") instanceof List) {
            for (Object value : asList(metadata.get("favicons"))) {
                if (!(value instanceof String)) continue;
                String text = ((String) value).trim();
                if (!text.isEmpty() && !faviconCandidates.contains(text)) faviconCandidates.add(text);
            }
        }
        // For http and https URLs, the origin favicon is added last unless the page already listed
        // it.
        String originFavicon = buildOriginFavicon(final_url);
        if (originFavicon != null && !faviconCandidates.contains(originFavicon)) {
            faviconCandidates.add(originFavicon);
        }
        // With no recorded history, the list holds just the final URL, so it is never empty.
        List<String> navigation_history = new ArrayList<>(state.navigationHistory);
        if (navigation_history.isEmpty()) navigation_history.add(final_url);
        // attach_mode comes from a fresh state read after the page command. Other fields use the
        // state read at the start.
        TabState refreshedState = requireTab(tabId);
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("attach_mode", refreshedState.attachMode);
        out.put("final_url", final_url);
        out.put("navigation_history", navigation_history);
        out.put("title", title);
        out.put("favicon_candidates", faviconCandidates);
        // Saved state is included only for non-incognito tabs that have a non-empty value.
        if (!state.incognito
            && state.webviewStateBase64 != null
            && !state.webviewStateBase64.isEmpty()) {
            LinkedHashMap<String, Object> webviewState = new LinkedHashMap<>();
            webviewState.put("platform", "android");
            webviewState.put("state_b64", state.webviewStateBase64);
            out.put("webview_state", webviewState);
        }
        // The MIME type is always image/png, even when the thumbnail is empty.
        out.put("thumbnail", toUnsignedByteList(captureSnapshotThumbnail(state)));
        out.put("thumbnail_mime", "image/png");
        return JsonCodec.stringify(out);
    }

    /**
     * Arguments are a bare JSON string that may be empty; an empty id reports false instead of
     * failing as invalid.
     */
    private String handleIsTabLive(String argsJson) {
        String tabId = requireStringAllowEmpty(JsonCodec.parse(argsJson), "tab_id");
        return Boolean.toString(driver.hasTab(tabId));
    }

    /**
     * Shared path for page commands. It raises ResultTooLargeException or OPERATION_FAILED first,
     * and only then parses resultJson.
     */
    private Map<String, Object> callCommandMap(String tabId, String command, Map<String, Object> payload, long timeoutMs)
        throws Exception {
        CommandOutcome outcome = driver.sendExtensionCommand(tabId, command,
            JsonCodec.stringify(payload), timeoutMs);
        if (outcome.resultTooLarge) throw new ResultTooLargeException("Result exceeded byte limit");
        if (!outcome.success) throw new IllegalStateException(outcome.error);
        // Returns null when the result is not a JSON object. For example, ok(null) stores "null",
        // which parses to null, so callers must handle a null map.
        return asMap(JsonCodec.parse(outcome.resultJson));
    }

    /**
     * Accepts only a result object with ok set to true. A code of stale maps to STALE_REFERENCE,
     * anything else to ACTION_REJECTED, and the page's result JSON is the error message.
     */
    private void runDomAction(String tabId, String method, Map<String, Object> payload) throws Exception {
        Map<String, Object> result = callCommandMap(tabId, method, payload, 5_000);
        if (result == null || !Boolean.TRUE.equals(result.get("ok"))) {
            int status = result != null && "stale".equals(result.get("code"))
                ? STATUS_STALE_REFERENCE : STATUS_ACTION_REJECTED;
            throw new ActionException(status, JsonCodec.stringify(result));
        }
    }

    /**
     * The single lookup that turns a missing tab into STATUS_TAB_NOT_FOUND. The tab id is included
     * in the message.
     */
    private TabState requireTab(String tabId) {
        TabState state = driver.getTabState(tabId);
        if (state == null) throw new ActionException(STATUS_TAB_NOT_FOUND,
            "Automation tab not found: " + tabId);
        return state;
    }

    /**
     * Encodes at the full width first, always at quality 100. While the bytes exceed the limit,
     * the width is shrunk, but never below about two thirds of the maximum.
     */
    public static byte[] encodePng(int maximumWidth, int imageByteLimit, ScreenshotEncoder encoder) {
        int width = maximumWidth;
        // Rounded-up two thirds: a maximum of 320 gives (640 + 2) / 3 = 214, and a maximum of 1
        // gives 1.
        int minimumWidth = Math.max(1, (maximumWidth * 2 + 2) / 3);
        while (true) {
            byte[] bytes = encoder.encode(width, 100);
            if (bytes.length <= imageByteLimit) return bytes;
            if (width <= minimumWidth) {
                throw new ResultTooLargeException("PNG exceeds the image byte budget");
            }
            // Clamping to the minimum lets the last attempt be made exactly at the floor before
            // the loop gives up.
            width = Math.max(minimumWidth, smallerImageWidth(width, bytes.length, imageByteLimit));
        }
    }

    /**
     * Encoded size is assumed to grow with the square of the width, so the width scales by the
     * square root of the size ratio, with 3 percent margin. From 480 px at 448000 bytes against a
     * 224000 limit: sqrt(0.5) * 0.97 is about 0.686, giving 329 px.
     */
    private static int smallerImageWidth(int width, int encodedBytes, int imageByteLimit) {
        double byteBound = Math.sqrt((double) imageByteLimit / encodedBytes);
        int byteConstrainedWidth = (int) Math.floor(width * (byteBound * 0.97));
        // The result is at least 1 and always below the current width, so every retry shrinks the
        // image and the loop ends.
        return Math.max(1, Math.min(width - 1, byteConstrainedWidth));
    }

    /**
     * At each width, qualities are tried from highest to lowest, and the first that fits is
     * returned. When none fits, the width is shrunk using the size of the lowest-quality attempt.
     */
    public static byte[] encodeScreenshot(int maximumWidth, int imageByteLimit, ScreenshotEncoder encoder) {
        int width = maximumWidth;
        int[] jpegQualities = {78, 64, 50, 38};
        while (true) {
            byte[] bytes = null;
            for (int quality : jpegQualities) {
                bytes = encoder.encode(width, quality);
                if (bytes.length <= imageByteLimit) return bytes;
            }
            // Width 1 is the last step, since smallerImageWidth never goes below 1.
            if (width == 1) throw new ResultTooLargeException("JPEG exceeds the screenshot byte budget");
            width = smallerImageWidth(width, bytes.length, imageByteLimit);
        }
    }

    /**
     * Produces encoded image bytes for a target width and quality. The encoding helpers call it
     * repeatedly and never pass a null result back.
     */
    @FunctionalInterface
    public interface ScreenshotEncoder {
        byte[] encode(int width, int quality);
    }

    /**
     * finish is called once the action command returns, and close runs in every case, after finish
     * or after a failure.
     */
    public interface Activation extends AutoCloseable {
        ActionWindows finish() throws InterruptedException, ExecutionException, TimeoutException;

        @Override
        void close() throws Exception;
    }

    /**
     * Values read from the ensure_tab request and passed unchanged to the driver; string fields
     * may be null.
     */
    public static final class OffscreenTabConfig {
        public final String tabId;
        public final String initialUrl;
        public final LogicalViewport viewport;
        public final boolean incognito;
        public final String userContext;

        public OffscreenTabConfig(String tabId, String initialUrl, LogicalViewport viewport, boolean incognito, String userContext) {
            this.tabId = tabId;
            this.initialUrl = initialUrl;
            this.viewport = viewport;
            this.incognito = incognito;
            this.userContext = userContext;
        }
    }

    /**
     * Viewport in CSS pixels. The constructor raises width and height to at least 1 and replaces a
     * non-finite or non-positive scale factor with 1.0.
     */
    public static final class LogicalViewport {
        public final int width;
        public final int height;
        public final double deviceScaleFactor;
        public final boolean darkMode;
        public final SafeAreaInsets safeAreaInsets;

        public LogicalViewport(int width, int height, double deviceScaleFactor, boolean darkMode, SafeAreaInsets safeAreaInsets) {
            this.width = Math.max(1, width);
            this.height = Math.max(1, height);
            this.deviceScaleFactor = Double.isFinite(deviceScaleFactor) && deviceScaleFactor > 0 ? deviceScaleFactor : 1.0;
            this.darkMode = darkMode;
            this.safeAreaInsets = safeAreaInsets;
        }

        /**
         * Scales in float and rounds: 390 at 2.75 gives 1072.5, which rounds to 1073.
         */
        public int physicalWidth() {
            return Math.max(1, Math.round((float) width * (float) deviceScaleFactor));
        }

        public int physicalHeight() {
            return Math.max(1, Math.round((float) height * (float) deviceScaleFactor));
        }

        /**
         * Keeps this viewport when its scale is already above 1 or when the fallback is not above
         * 1, which includes NaN. Otherwise it copies the viewport with the fallback, so 1.0 with a
         * fallback of 3.0 becomes 3.0.
         */
        public LogicalViewport resolveDensity(float fallbackDensity) {
            if (deviceScaleFactor > 1.0 || !(fallbackDensity > 1.0)) return this;
            return new LogicalViewport(width, height, fallbackDensity, darkMode, safeAreaInsets);
        }

        /**
         * Keys use the snake_case names of the wire format, matching what parseViewport reads.
         */
        public Map<String, Object> toMap() {
            LinkedHashMap<String, Object> out = new LinkedHashMap<>();
            out.put("width", width);
            out.put("height", height);
            out.put("device_scale_factor", deviceScaleFactor);
            out.put("dark_mode", darkMode);
            out.put("safe_area_insets", safeAreaInsets.toMap());
            return out;
        }
    }

    /**
     * Inset distances in the order top, right, bottom, left, stored as given without any range
     * check.
     */
    public static final class SafeAreaInsets {
        public final double top, right, bottom, left;

        public SafeAreaInsets(double top, double right, double bottom, double left) {
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.left = left;
        }

        public Map<String, Object> toMap() {
            LinkedHashMap<String, Object> out = new LinkedHashMap<>();
            out.put("top", top);
            out.put("right", right);
            out.put("bottom", bottom);
            out.put("left", left);
            return out;
        }
    }

    /**
     * Snapshot of one tab as the driver reports it. documentGeneration changes with the document
     * and drives every staleness check in the engine.
     */
    public static final class TabState {
        public final String tabId;
        public final boolean incognito;
        public final String userContext;
        public final LogicalViewport viewport;
        public final String attachMode;
        public final long documentGeneration;
        public final String currentUrl;
        public final String currentTitle;
        public final List<String> navigationHistory;
        /// Base64 of the saved WebView state, if any.
        public final String webviewStateBase64;

        public TabState(String tabId, boolean incognito, String userContext, LogicalViewport viewport, String attachMode, long documentGeneration, String currentUrl, String currentTitle, List<String> navigationHistory, String webviewStateBase64) {
            this.tabId = tabId;
            this.incognito = incognito;
            this.userContext = userContext;
            this.viewport = viewport;
            this.attachMode = attachMode;
            this.documentGeneration = documentGeneration;
            // Null URL and title become empty strings, so snapshot code can trim them without null
            // checks.
            this.currentUrl = currentUrl == null ? "" : currentUrl;
            this.currentTitle = currentTitle == null ? "" : currentTitle;
            // The history is copied, so later changes to the caller's list do not show here; null
            // becomes an empty list.
            this.navigationHistory = navigationHistory != null ? new ArrayList<>(navigationHistory) : new ArrayList<>();
            this.webviewStateBase64 = webviewStateBase64;
        }
    }

    /**
     * A tab opened during an action. details gives the JSON shape used in act_page's opened_tabs.
     */
    public static final class OpenedTab {
        final String tabId;
        final String url;
        final String title;

        public OpenedTab(String tabId, String url, String title) {
            this.tabId = tabId;
            this.url = url;
            this.title = title;
        }

        public Map<String, Object> details() {
            LinkedHashMap<String, Object> out = new LinkedHashMap<>();
            out.put("tab_id", tabId);
            out.put("url", url);
            out.put("title", title);
            return out;
        }
    }

    /**
     * Result of one page command. Only the three factories create it, so resultJson is never null
     * and error is empty only on success.
     */
    public static final class CommandOutcome {
        public final boolean success;
        public final boolean resultTooLarge;
        public final String resultJson;
        public final String error;

        private CommandOutcome(boolean success, boolean resultTooLarge, String resultJson, String error) {
            this.success = success;
            this.resultTooLarge = resultTooLarge;
            this.resultJson = resultJson;
            this.error = error;
        }

        public static CommandOutcome ok(String resultJson) {
            // A null result is stored as the text null, which parses back to Java null.
            return new CommandOutcome(true, false, resultJson == null ? "null" : resultJson, "");
        }

        public static CommandOutcome resultTooLarge() {
            return new CommandOutcome(false, true, "null", "result_too_large");
        }

        public static CommandOutcome error(String error) {
            return new CommandOutcome(false, false, "null", error == null ? "command_failed" : error);
        }
    }

    /**
     * A failed navigation as the driver reports it. Its forms serve observe_page diagnostics and
     * rejected actions.
     */
    public static final class NavigationError {
        final String uri;
        final Object nativeCode;
        final String category;
        final String message;

        public NavigationError(String uri, Object nativeCode, String category, String message) {
            this.uri = uri;
            this.nativeCode = nativeCode;
            this.category = category;
            this.message = message;
        }

        public Map<String, Object> details() {
            LinkedHashMap<String, Object> out = new LinkedHashMap<>();
            out.put("uri", uri);
            out.put("code", "navigation_failed");
            out.put("native_code", nativeCode);
            out.put("category", category);
            out.put("message", message);
            return out;
        }

        /**
         * Builds a rejection whose message is the JSON of details, for callers that fail an action
         * because navigation failed.
         */
        public ActionException rejected() {
            return new ActionException(STATUS_ACTION_REJECTED, JsonCodec.stringify(details()));
        }

        /**
         * Mimics the page diagnostics shape, so observers see one error entry with seq 1, zero
         * sizes and offsets, and readyState error.
         */
        public Map<String, Object> diagnostics() {
            LinkedHashMap<String, Object> entry = new LinkedHashMap<>();
            entry.put("seq", 1);
            entry.put("type", "navigation");
            entry.put("level", "error");
            entry.put("message", message);

            LinkedHashMap<String, Object> out = new LinkedHashMap<>();
            out.put("url", uri);
            out.put("title", "");
            out.put("readyState", "error");
            out.put("innerWidth", 0);
            out.put("innerHeight", 0);
            out.put("scrollX", 0);
            out.put("scrollY", 0);
            out.put("navigationError", details());
            out.put("entries", Collections.singletonList(entry));
            return out;
        }
    }

    /**
     * Collected by Activation.finish: the tabs an action opened and the last popup URL it blocked,
     * which may be null.
     */
    public static final class ActionWindows {
        final List<OpenedTab> openedTabs;
        final String popupBlockedUrl;

        public ActionWindows(List<OpenedTab> openedTabs, String popupBlockedUrl) {
            this.openedTabs = openedTabs;
            this.popupBlockedUrl = popupBlockedUrl;
        }
    }

    /**
     * A missing or non-object viewport gives 390 by 844 at scale 1.0, light mode and zero insets.
     * Missing fields inside an object take the same defaults.
     */
    private static LogicalViewport parseViewport(Object raw) {
        Map<String, Object> map = asMap(raw);
        if (map == null) {
            return new LogicalViewport(390, 844, 1.0, false, new SafeAreaInsets(0.0, 0.0, 0.0, 0.0));
        }
        Map<String, Object> insets = asMap(map.get("safe_area_insets"));
        SafeAreaInsets safeAreaInsets = new SafeAreaInsets(
            insets != null ? optDouble(insets, "top", 0.0) : 0.0,
            insets != null ? optDouble(insets, "right", 0.0) : 0.0,
            insets != null ? optDouble(insets, "bottom", 0.0) : 0.0,
            insets != null ? optDouble(insets, "left", 0.0) : 0.0);
        // The width and height casts keep only the low 32 bits of the long, and LogicalViewport
        // then raises results below 1 to 1.
        return new LogicalViewport((int) optLong(map, "width", 390), (int) optLong(map, "height", 844),
            optDouble(map, "device_scale_factor", 1.0), Boolean.TRUE.equals(map.get("dark_mode")), safeAreaInsets);
    }

    /**
     * Falls back for missing keys, non-numbers and non-finite values alike.
     */
    private static double optDouble(Map<String, Object> map, String key, double fallback) {
        Object value = map.get(key);
        if (value instanceof Number) {
            double doubleValue = ((Number) value).doubleValue();
            if (Double.isFinite(doubleValue)) return doubleValue;
        }
        return fallback;
    }

    /**
     * Any JSON number counts, and fractions are truncated toward zero: 2.9 gives 2 and -2.9 gives
     * -2.
     */
    private static Long optLong(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : null;
    }

    private static long optLong(Map<String, Object> map, String key, long fallback) {
        Long value = optLong(map, key);
        return value != null ? value.longValue() : fallback;
    }

    /**
     * Returns null for missing keys and for non-string values such as numbers.
     */
    private static String optString(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value instanceof String ? (String) value : null;
    }

    /**
     * Used by operations whose whole argument is the tab id as a JSON string; an empty string is
     * rejected.
     */
    private static String requireTabIdString(String argsJson) {
        return requireString(JsonCodec.parse(argsJson), "tab_id");
    }

    /**
     * Unchecked cast: every Map the codec produces has String keys, which is what makes this cast
     * hold.
     */
    private static Map<String, Object> asMap(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    private static List<Object> asList(Object value) {
        return value instanceof List ? (List<Object>) value : null;
    }

    private static List<Object> requireList(Object value, String name) {
        List<Object> out = asList(value);
        if (out == null) throw new InvalidArgsException(name + " must be a JSON array");
        return out;
    }

    private static Map<String, Object> requireMap(Object value, String name) {
        Map<String, Object> out = asMap(value);
        if (out == null) throw new InvalidArgsException(name + " must be a JSON object");
        return out;
    }

    /**
     * The arguments must parse to an array of exactly the expected length; extra or missing
     * elements are both rejected.
     */
    private static List<Object> requireTuple(String argsJson, int expected) {
        List<Object> out = requireList(JsonCodec.parse(argsJson), "tuple");
        if (out.size() != expected) throw new InvalidArgsException("Expected tuple of length " + expected);
        return out;
    }

    /**
     * Rejects null, non-strings and the empty string, but accepts whitespace-only strings.
     */
    private static String requireString(Object value, String name) {
        if (!(value instanceof String) || ((String) value).isEmpty()) {
            throw new InvalidArgsException(name + " must be a non-empty string");
        }
        return (String) value;
    }

    private static String requireStringAllowEmpty(Object value, String name) {
        if (!(value instanceof String)) throw new InvalidArgsException(name + " must be a string");
        return (String) value;
    }

    /**
     * Fractions are truncated, so 3.7 gives 3.
     */
    private static long requireLong(Object value, String name) {
        if (!(value instanceof Number)) throw new InvalidArgsException(name + " must be a number");
        return ((Number) value).longValue();
    }

    /**
     * Maps null, empty and whitespace-only text to null, and trims everything else.
     */
    private static String trimToNull(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Lets a missing or non-numeric scroll offset restore to 0.0.
     */
    private static double numberOrZero(Object value) {
        return value instanceof Number ? ((Number) value).doubleValue() : 0.0;
    }

    /**
     * The authority ends at the first slash, question mark or hash after the scheme separator. For
     * scheme https with authority host:8080 followed by a path, the result is that prefix plus
     * /favicon.ico. An empty authority and non-http schemes give null.
     */
    private static String buildOriginFavicon(String urlString) {
        if (urlString == null) return null;
        int schemeEnd = urlString.indexOf("://");
        if (schemeEnd <= 0) return null;
        String scheme = urlString.substring(0, schemeEnd).toLowerCase();
        if (!"http".equals(scheme) && !"https".equals(scheme)) return null;
        int authorityStart = schemeEnd + 3;
        int authorityEnd = urlString.indexOf('/', authorityStart);
        int q = urlString.indexOf('?', authorityStart);
        int f = urlString.indexOf('#', authorityStart);
        int authorityEndOrLength = urlString.length();
        if (authorityEnd >= 0) authorityEndOrLength = Math.min(authorityEndOrLength, authorityEnd);
        if (q >= 0) authorityEndOrLength = Math.min(authorityEndOrLength, q);
        if (f >= 0) authorityEndOrLength = Math.min(authorityEndOrLength, f);
        if (authorityEndOrLength <= authorityStart) return null;
        return urlString.substring(0, authorityEndOrLength) + "/favicon.ico";
    }

    /**
     * Reads backend_node_id and document_generation from a node reference; a generation other than
     * the current one fails as stale.
     */
    private static long validateFreshNode(Object rawNode, long documentGeneration) {
        Map<String, Object> node = requireMap(rawNode, "NodeRef");
        long backendNodeId = requireLong(node.get("backend_node_id"), "backend_node_id");
        long nodeGeneration = requireLong(node.get("document_generation"), "document_generation");
        if (nodeGeneration != documentGeneration) {
            throw new ActionException(STATUS_STALE_REFERENCE, "Stale node reference");
        }
        return backendNodeId;
    }

    /**
     * Turns a missing capture into OPERATION_FAILED with the given message, and otherwise into an
     * integer list.
     */
    private static List<Integer> requireImageBytes(byte[] bytes, String message) {
        if (bytes == null || bytes.length == 0) {
            throw new ActionException(STATUS_OPERATION_FAILED, message);
        }
        return toUnsignedByteList(bytes);
    }

    /**
     * Masks each signed byte to the range 0 to 255, so byte -1 becomes 255 in the JSON array.
     */
    private static List<Integer> toUnsignedByteList(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return Collections.emptyList();
        List<Integer> out = new ArrayList<>(bytes.length);
        for (byte value : bytes) {
            out.add(value & 0xff);
        }
        return out;
    }
}
