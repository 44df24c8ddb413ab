/*
 * Walks the archive folder tree below the first action-definitions path that can be checked out.
 * It reads each subfolder's description as a JSON object and turns it into a typed action
 * definition. The loaders narrow step by step from a profile path, to a profile file, to a config,
 * to loadFromConnection, and only loadFromConfig opens and closes its own wrapper. Traversal is
 * breadth-first: listChildren pages through each folder's children, and folder-typed children are
 * both queued and passed to parseActionDefinition. deriveType picks IX, AS or UNKNOWN, and the
 * factories fill the shared fields plus type-specific fields found by case-insensitive key
 * aliases.
 */
package eu.fenvatia.elo.easyapi.businesssolutions;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import de.elo.ix.client.FindChildren;
import de.elo.ix.client.FindInfo;
import de.elo.ix.client.FindResult;
import de.elo.ix.client.IXConnection;
import de.elo.ix.client.LockC;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordC;
import de.elo.ix.client.SordZ;

import eu.fenvatia.elo.easyapi.ELOIXConfig;
import eu.fenvatia.elo.easyapi.ELOIXWrapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static-only helper; the only shared state is the GSON instance and the constant path list.
 */
public class ActionDefinitionsHelper {

    /**
     * Used only by fillBase to rebuild descJson from the parsed object, so descJson is
     * re-serialized compact JSON, not the raw description text.
     */
    private static final Gson GSON = new Gson();

    public static final String ADMIN_FOLDER_GUID = "(E10E1000-E100-E100-E100-E10E10E10E00)";

    /**
     * checkoutActionDefinitionsRoot tries these in array order and stops at the first that checks
     * out. The variants differ only by a space after the colon and by an extra Administration
     * level.
     */
    public static final String[] ACTION_DEFINITIONS_ARCPATHS = new String[] {
            "ARCPATH[(E10E1000-E100-E100-E100-E10E10E10E00)]:/Business Solutions/_global/Action definitions",
            "ARCPATH[(E10E1000-E100-E100-E100-E10E10E10E00)]: /Business Solutions/_global/Action definitions",
            "ARCPATH[(E10E1000-E100-E100-E100-E10E10E10E00)]:/Administration/Business Solutions/_global/Action definitions",
            "ARCPATH[(E10E1000-E100-E100-E100-E10E10E10E00)]: /Administration/Business Solutions/_global/Action definitions"
    };

    /**
     * UNKNOWN is the default of a plain ActionDefinition and the result when deriveType finds no
     * hint at all.
     */
    public enum ActionType {
        IX,
        AS,
        UNKNOWN
    }

    public static class ActionDefinition {
        private ActionType type = ActionType.UNKNOWN;
        private String name;
        private String guid;
        private String parentGuid;
        private int sordType;
        private String descJson;
        private JsonObject json;

        /**
         * Insertion-ordered map from each top-level primitive JSON value to its string form.
         * Nested objects, arrays and JSON null are left out, so {"a":1,"b":{}} yields only a=1.
         */
        private final Map<String, String> scalarValues = new LinkedHashMap<String, String>();

        public ActionType getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public String getGuid() {
            return guid;
        }

        public String getParentGuid() {
            return parentGuid;
        }

        public int getSordType() {
            return sordType;
        }

        public String getDescJson() {
            return descJson;
        }

        public JsonObject getJson() {
            return json;
        }

        public Map<String, String> getScalarValues() {
            return scalarValues;
        }

        /**
         * Linear case-insensitive scan over the keys, so the first matching key in insertion order
         * wins. A null key or no match returns null.
         */
        public String getScalarValue(String key) {
            if (key == null) {
                return null;
            }
            for (Map.Entry<String, String> entry : scalarValues.entrySet()) {
                if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(key)) {
                    return entry.getValue();
                }
            }
            return null;
        }

        @Override
        public String toString() {
            // Leaves out the JSON payload and the scalar values.
            return "ActionDefinition{" +
                    "type=" + type +
                    ", name='" + name + '\'' +
                    ", guid='" + guid + '\'' +
                    ", parentGuid='" + parentGuid + '\'' +
                    ", sordType=" + sordType +
                    '}';
        }
    }

    /**
     * Fields are set only by newIXAction; any field whose aliases are all absent or blank stays
     * null.
     */
    public static class IXActionDefinition extends ActionDefinition {
        private String className;
        private String method;
        private String service;

        public String getClassName() {
            return className;
        }

        public String getMethod() {
            return method;
        }

        public String getService() {
            return service;
        }
    }

    /**
     * Fields are set only by newASAction, with the same null rule as the IX fields.
     */
    public static class ASActionDefinition extends ActionDefinition {
        private String script;
        private String interval;
        private String condition;

        public String getScript() {
            return script;
        }

        public String getInterval() {
            return interval;
        }

        public String getCondition() {
            return condition;
        }
    }

    /**
     * Unlike loadFromConfig, a null argument or an unparseable profile raises
     * IllegalArgumentException instead of returning an empty list.
     */
    public static List<ActionDefinition> loadFromProfile(File profileJson) throws Exception {
        if (profileJson == null) {
            throw new IllegalArgumentException("profileJson must not be null");
        }

        ELOIXConfig cfg = ELOIXConfig.fromJson(profileJson);
        if (cfg == null) {
            throw new IllegalArgumentException("Unable to parse ELO profile JSON: " + profileJson.getAbsolutePath());
        }
        return loadFromConfig(cfg);
    }

    /**
     * A null config returns an empty list. The wrapper is created here and closed in finally
     * whether loading succeeds or throws, and errors from close are swallowed so they cannot
     * replace the result or the original exception.
     */
    public static List<ActionDefinition> loadFromConfig(ELOIXConfig config) throws Exception {
        if (config == null) {
            return Collections.emptyList();
        }

        ELOIXWrapper wrapper = null;
        try {
            wrapper = new ELOIXWrapper(config);
            return loadFromConnection(wrapper);
        } finally {
            if (wrapper != null) {
                try {
                    wrapper.close();
                } catch (Exception ex) {
                    ex.toString();
                }
            }
        }
    }

    /**
     * Does not close the wrapper; the caller keeps ownership. Returns an empty list when there is
     * no connection or when no path in ACTION_DEFINITIONS_ARCPATHS resolves.
     */
    public static List<ActionDefinition> loadFromConnection(ELOIXWrapper wrapper) throws Exception {
        if (wrapper == null || wrapper.getIx() == null) {
            return Collections.emptyList();
        }

        IXConnection ix = wrapper.getIx();

        Sord root = checkoutActionDefinitionsRoot(ix);
        if (root == null) {
            return Collections.emptyList();
        }

        List<ActionDefinition> out = new ArrayList<ActionDefinition>();

        // BFS over the folder tree; each folder may carry an action definition in its description
        ArrayDeque<Sord> queue = new ArrayDeque<Sord>();
        queue.add(root);

        while (!queue.isEmpty()) {
            Sord parent = queue.poll();
            // The root is only expanded, never parsed, so its own description never yields an
            // action.
            List<Sord> children = listChildren(ix, parent.getGuid());

            for (Sord child : children) {
                // Non-folder children are neither searched nor parsed.
                if (child == null || !isFolderSord(child)) {
                    continue;
                }

                // Queued before parsing, so a folder whose description holds no definition still
                // has its subfolders searched.
                queue.add(child);

                ActionDefinition action = parseActionDefinition(child);
                if (action != null) {
                    out.add(action);
                }
            }
        }

        return out;
    }

    /* -----------------------------
     * Factory methods
     * ----------------------------- */

    public static IXActionDefinition newIXAction(String name, JsonObject json, Sord sourceSord) {
        // Each field takes the first alias, in listed order, that has a non-blank primitive value.
        // For example, {"method":"  ","function":"run"} gives method "run", because the blank
        // value is skipped.
        IXActionDefinition action = new IXActionDefinition();
        fillBase(action, ActionType.IX, name, json, sourceSord);

        action.className = firstScalar(json,
                "class",
                "className",
                "javaClass",
                "ixClass",
                "serviceClass",
                "handlerClass");

        action.method = firstScalar(json,
                "method",
                "methodName",
                "ixMethod",
                "actionMethod",
                "function");

        action.service = firstScalar(json,
                "service",
                "serviceName",
                "ixService",
                "endpoint",
                "provider");

        return action;
    }

    /**
     * Uses the same alias rule as newIXAction. For example, {"cron":" 5m "} with no interval key
     * sets interval to "5m", trimmed.
     */
    public static ASActionDefinition newASAction(String name, JsonObject json, Sord sourceSord) {
        ASActionDefinition action = new ASActionDefinition();
        fillBase(action, ActionType.AS, name, json, sourceSord);

        action.script = firstScalar(json,
                "script",
                "scriptName",
                "rule",
                "ruleName",
                "asRule",
                "job",
                "jobName");

        action.interval = firstScalar(json,
                "interval",
                "cron",
                "schedule",
                "timer",
                "runEvery");

        action.condition = firstScalar(json,
                "condition",
                "if",
                "when",
                "filter");

        return action;
    }

    /**
     * Without a source Sord, guid and parentGuid stay null and sordType stays 0. parentGuid holds
     * the decimal text of the integer parent id.
     */
    private static void fillBase(ActionDefinition action, ActionType type, String name, JsonObject json, Sord sourceSord) {
        action.type = type;
        action.name = safeTrim(name);
        action.json = json;
        // A null json gives an empty descJson rather than null.
        action.descJson = (json == null) ? "" : GSON.toJson(json);

        if (sourceSord != null) {
            action.guid = safeTrim(sourceSord.getGuid());
            action.parentGuid = Integer.toString(sourceSord.getParentId());
            action.sordType = sourceSord.getType();
        }

        if (json != null) {
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                JsonElement val = entry.getValue();
                if (val == null || !val.isJsonPrimitive()) {
                    continue;
                }
                // If getAsString throws, the element's JSON text form is stored instead.
                String s;
                try {
                    s = val.getAsString();
                } catch (Exception ex) {
                    s = val.toString();
                }
                action.scalarValues.put(entry.getKey(), s);
            }
        }
    }

    /**
     * Returns null when the description is blank or is not a JSON object, and the traversal then
     * skips that folder silently. Any JSON object yields an action, even one of type UNKNOWN.
     */
    private static ActionDefinition parseActionDefinition(Sord sord) {
        String desc = safeTrim(sord.getDesc());
        if (desc == null || desc.length() == 0) {
            return null;
        }

        JsonObject json = parseJsonObject(desc);
        if (json == null) {
            return null;
        }

        ActionType type = deriveType(sord.getName(), json);

        if (type == ActionType.IX) {
            return newIXAction(sord.getName(), json, sord);
        }
        if (type == ActionType.AS) {
            return newASAction(sord.getName(), json, sord);
        }

        // Fallback: keep as generic action with scalar indexing
        ActionDefinition action = new ActionDefinition();
        fillBase(action, ActionType.UNKNOWN, sord.getName(), json, sord);
        return action;
    }

    /**
     * Uses three tiers in order: an explicit type value, then the folder name, then telltale keys.
     * For example, {"type":"AS"} in a folder named "ix tools" gives AS, because the explicit value
     * is checked first.
     */
    private static ActionType deriveType(String folderName, JsonObject json) {
        String explicitType = firstScalar(json,
                "type",
                "actionType",
                "runtime",
                "engine",
                "target");

        // An unrecognized explicit value such as "job" falls through to the folder and key checks.
        if (matches(explicitType, "ix", "indexserver", "ixaction", "ix_action")) {
            return ActionType.IX;
        }
        if (matches(explicitType, "as", "automationservice", "asaction", "as_action")) {
            return ActionType.AS;
        }

        String folder = safeTrim(folderName);
        // Folder tests are substring matches, so a folder named "Fixtures" yields IX and "Tasks"
        // yields AS. IX wins when both match because it is tested first.
        if (matches(folder, "ix") || containsToken(folder, "ix")) {
            return ActionType.IX;
        }
        if (containsToken(folder, "as") || containsToken(folder, "automation")) {
            return ActionType.AS;
        }

        // Only the key needs to be present, whatever its value's type or blankness, so
        // {"class":{}} counts as IX.
        if (hasAny(json, "class", "className", "ixClass", "ixMethod", "serviceName")) {
            return ActionType.IX;
        }
        if (hasAny(json, "script", "scriptName", "rule", "ruleName", "cron", "interval", "schedule")) {
            return ActionType.AS;
        }

        return ActionType.UNKNOWN;
    }

    private static boolean isFolderSord(Sord sord) {
        if (sord == null) {
            return false;
        }

        // Sord types below 254 are treated as folders.
        int type = sord.getType();
        // Negative types are rejected as well as 254 and above.
        return (type >= 0 && type < 254);
    }

    /**
     * Paths are tried in order, checked out lean and without a lock. An exception for one path is
     * swallowed so the next variant is tried, and null is returned when none resolves.
     */
    private static Sord checkoutActionDefinitionsRoot(IXConnection ix) throws Exception {
        for (String arcPath : ACTION_DEFINITIONS_ARCPATHS) {
            try {
                Sord root = ix.ix().checkoutSord(arcPath, SordC.mbLean, LockC.NO);
                if (root != null) {
                    return root;
                }
            } catch (Exception ex) {
                ex.toString();
            }
        }
        return null;
    }

    /**
     * Collects every direct child by paging in blocks of 200, with idx as the running offset. For
     * example, pages of 200 and then 37 request offsets 0 and then 200. Errors other than those
     * from findClose propagate to loadFromConnection.
     */
    private static List<Sord> listChildren(IXConnection ix, String parentGuid) throws Exception {
        if (ix == null || parentGuid == null || parentGuid.trim().length() == 0) {
            return Collections.emptyList();
        }

        ArrayList<Sord> out = new ArrayList<Sord>();

        FindResult fr = null;
        int idx = 0;

        try {
            FindChildren findChildren = new FindChildren();
            findChildren.setParentId(parentGuid);
            findChildren.setMainParent(true);

            FindInfo findInfo = new FindInfo();
            findInfo.setFindChildren(findChildren);

            long bset = SordC.mbLean.getBset();
            // keep DESC as it may contain JSON
            bset |= 0x200000L;
            SordZ sordz = new SordZ(bset);

            fr = ix.ix().findFirstSords(findInfo, 200, sordz);

            // Stops on a null result, an empty page, or when isMoreResults reports false.
            while (fr != null && fr.getSords() != null && fr.getSords().length > 0) {
                for (Sord s : fr.getSords()) {
                    out.add(s);
                }

                idx += fr.getSords().length;

                if (!fr.isMoreResults()) {
                    break;
                }

                fr = ix.ix().findNextSords(fr.getSearchId(), idx, 200, sordz);
            }

        } finally {
            // Closes the search even if paging threw, and swallows close failures so they cannot
            // mask the first error.
            if (fr != null && fr.getSearchId() != null) {
                try {
                    ix.ix().findClose(fr.getSearchId());
                } catch (Exception exClose) {
                    exClose.toString();
                }
            }
        }

        return out;
    }

    /**
     * Arrays, primitives and malformed text give null, so descriptions holding plain notes are
     * ignored. Only JsonSyntaxException is caught here.
     */
    private static JsonObject parseJsonObject(String value) {
        if (value == null) {
            return null;
        }

        String jsonText = value.trim();
        if (jsonText.length() == 0) {
            return null;
        }

        try {
            JsonElement e = new JsonParser().parse(jsonText);
            if (e == null || !e.isJsonObject()) {
                return null;
            }
            return e.getAsJsonObject();
        } catch (JsonSyntaxException ex) {
            return null;
        }
    }

    /**
     * Checks only that a key is present, case-insensitively, without looking at its value. Null
     * entries in keys are skipped.
     */
    private static boolean hasAny(JsonObject json, String... keys) {
        if (json == null || keys == null) {
            return false;
        }
        for (String key : keys) {
            if (key == null) {
                continue;
            }
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(key)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Ranks aliases by argument order, not by JSON order. With keys ("type","engine") and JSON
     * {"engine":"as","type":"ix"}, the result is "ix". Blank, non-primitive or failing values are
     * skipped, the search moves on to the next alias, and a found value is returned trimmed.
     */
    private static String firstScalar(JsonObject json, String... keys) {
        if (json == null || keys == null) {
            return null;
        }
        for (String key : keys) {
            if (key == null) {
                continue;
            }
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(key)) {
                    JsonElement val = entry.getValue();
                    if (val == null || !val.isJsonPrimitive()) {
                        continue;
                    }
                    try {
                        String s = val.getAsString();
                        if (s != null && s.trim().length() > 0) {
                            return s.trim();
                        }
                    } catch (Exception ex) {
                        ex.toString();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Plain substring test after lowercasing with Locale.ROOT, so it matches inside longer words
     * as well.
     */
    private static boolean containsToken(String value, String token) {
        if (value == null || token == null) {
            return false;
        }
        String lowValue = value.toLowerCase(Locale.ROOT);
        String lowToken = token.toLowerCase(Locale.ROOT);
        return lowValue.contains(lowToken);
    }

    /**
     * Whole-value equality after trimming the value and lowercasing both sides with Locale.ROOT,
     * so " IX " matches "ix".
     */
    private static boolean matches(String value, String... expected) {
        if (value == null || expected == null) {
            return false;
        }
        String low = value.trim().toLowerCase(Locale.ROOT);
        for (String ex : expected) {
            if (ex != null && low.equals(ex.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps null as null, so callers can still tell an absent value from a blank one.
     */
    private static String safeTrim(String value) {
        return (value == null) ? null : value.trim();
    }

    /**
     * A blank path raises IllegalArgumentException. A path that is not a regular file, whether
     * missing or a directory, raises IOException before any parsing.
     */
    public static List<ActionDefinition> loadFromProfilePath(String profileFileName) throws Exception {
        if (profileFileName == null || profileFileName.trim().length() == 0) {
            throw new IllegalArgumentException("Profile file path must not be empty");
        }
        File file = new File(profileFileName);
        if (!file.isFile()) {
            throw new IOException("Profile file not found: " + file.getAbsolutePath());
        }
        return loadFromProfile(file);
    }
}
