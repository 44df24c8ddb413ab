/*
 * Builds and runs Automation Service rule sets kept in an ELO repository below a root folder given
 * by GUID, reading the subfolders "JavaScript", "Rules", "OptionalJsLibs" and "Java" by path
 * relative to that root. A template script is assembled once from the JavaScript subfolder and
 * kept in a temp file; each executeRule call copies it, appends any optional libraries the rule
 * set asks for, then appends generated JavaScript (search globals, onStart/onEnd, and a sys object
 * with one function per rule). The result is compiled through the script host and its
 * btExecuteRuleset function is called, and the value left on the rule set is returned. Rule sets
 * are XML, taken from a folder's description or a document's content. A separate path downloads
 * jar files from the Java subfolder into a cache directory and exposes them through a
 * URLClassLoader.
 */
package eu.fenvatia.elo.easyapi.automationservice;

import eu.fenvatia.elo.easyapi.ELOIXWrapper;
import eu.fenvatia.elo.easyapi.ELOObject;
import eu.fenvatia.elo.easyapi.ELOScript;
import eu.fenvatia.elo.easyapi.ELOScriptHost;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Utility for compiling and executing ELO Automation Service rules using the "Source" structure.
 */
public class AutomationServiceScript {
    /**
     * Root folder GUID used when the caller passes no GUID, or a null or blank one.
     */
    public static final String DEFAULT_ELOAS_FOLDER_ID = "(F6C173D7-3F71-4559-91E5-4886139B12CF)";

    private final ELOScriptHost scriptHost;
    private final String eloasGuid;
    /**
     * Cached template file: null until buildAsTemplateScript succeeds, reused by every executeRule
     * call, and reset to null by deleteTemplateScript.
     */
    private File asTemplateScript;
    /**
     * Set only by loadJavaLibraries, so it stays null until that method has run.
     */
    private File javaLibCacheDir;

    public AutomationServiceScript(ELOScriptHost host) {
        this(host, DEFAULT_ELOAS_FOLDER_ID);
    }

    public AutomationServiceScript(ELOScriptHost host, String eloasGuid) {
        this.scriptHost = host;
        // A blank value such as "  " falls back to the default root, so every lookup always has a
        // non-empty base GUID.
        this.eloasGuid = (eloasGuid != null && eloasGuid.trim().length() != 0) ? eloasGuid : DEFAULT_ELOAS_FOLDER_ID;
    }

    public File getJavaLibCacheDir() {
        return javaLibCacheDir;
    }

    /**
     * Available Java libraries from the "Java" source structure node get copied into the cache and loaded
     * into a URLClassLoader.
     */
    public URLClassLoader loadJavaLibraries(File cacheDir) throws Exception {
        scriptHost.getIxWrapper();
        List<File> jarFiles = new ArrayList<>();
        // With no directory given, jars go to an "as-java" subfolder of the script host's cache
        // path.
        if (cacheDir == null) {
            cacheDir = new File(scriptHost.getCachePath(), "as-java");
        }
        if (!cacheDir.isDirectory()) {
            cacheDir.mkdirs();
        }
        // The directory is recorded before any download, so getJavaLibCacheDir reports it even
        // when later steps fail.
        javaLibCacheDir = cacheDir;

        String javaFolderId = lookupSubFolderId("Java");
        // Without a Java folder the list stays empty, and the returned loader has no URLs of its
        // own and delegates everything to the context class loader.
        if (javaFolderId != null && javaFolderId.length() > 0) {
            collectJavaLibs(javaFolderId, cacheDir, jarFiles);
        }

        List<URL> urls = new ArrayList<>();
        for (File jar : jarFiles) {
            urls.add(jar.toURI().toURL());
        }
        // The thread's context class loader is the parent, so classes it already sees win over the
        // cached jars under normal parent-first delegation.
        return new URLClassLoader(urls.toArray(new URL[0]), Thread.currentThread().getContextClassLoader());
    }

    /**
     * Assemble the shared template script from the "JavaScript" source structure node.
     * The "Imports" node is written first, all other nodes follow.
     */
    public void buildAsTemplateScript() throws Exception {
        // The new file is created before the old template is removed. On failure it is deleted and
        // the field is left unchanged, but by then the old file may already be gone.
        File newTempFile = File.createTempFile("ELOAS", "", scriptHost.getCachePath());
        PrintWriter writer = new PrintWriter(new BufferedOutputStream(new FileOutputStream(newTempFile)));
        try {
            deleteTemplateScript();

            String folderId = lookupSubFolderId("JavaScript");
            if (folderId == null || folderId.length() == 0) {
                throw new Exception("Error locating JavaScript folder below " + eloasGuid);
            }

            // Type codes below 254 are folders and others are documents; appendNodeText reads each
            // child according to this split.
            ELOObject[] objArray = scriptHost.getIxWrapper().collectChildList(folderId, "", true, true);
            // Two passes over the same children: pass 0 writes only the node named "Imports" (any
            // case), and pass 1 writes all the others. Children [A, Imports, B] therefore come out
            // as Imports, A, B.
            for (int loopId = 0; loopId < 2; loopId++) {
                for (ELOObject obj : objArray) {
                    boolean isImportsFolder = "Imports".equalsIgnoreCase(obj.getShort());

                    if ((isImportsFolder && loopId == 1) || (!isImportsFolder && loopId == 0)) {
                        continue;
                    }
                    appendNodeText(writer, obj);
                    writer.println("");
                }
            }

            writer.flush();
            writer.close();
        } catch (Exception ex) {
            writer.close();
            newTempFile.delete();
            throw ex;
        }
        // Assigned only after the writer closes without error, so a half-written file is never
        // cached.
        asTemplateScript = newTempFile;
    }

    public void deleteTemplateScript() {
        if (asTemplateScript != null) {
            asTemplateScript.delete();
            asTemplateScript = null;
        }
    }

    /**
     * Load all rule sets from the documents (type codes >= 254) below the "Rules" source structure node.
     */
    public List<AutomationServiceRuleSet> loadRuleSets() throws Exception {
        ELOIXWrapper ixWrapper = scriptHost.getIxWrapper();
        String rulesFolderId = lookupSubFolderId("Rules");
        List<AutomationServiceRuleSet> ret = new ArrayList<>();
        if (rulesFolderId == null || rulesFolderId.length() == 0) {
            return ret;
        }

        // Only documents are treated as rule sets; folders among the children are skipped by the
        // type check below.
        ELOObject[] children = ixWrapper.collectChildList(rulesFolderId, "", true, true);
        for (ELOObject obj : children) {
            if (obj.getType() < 254) {
                continue;
            }
            try {
                AutomationServiceRuleSet ruleSet = loadRuleSet(obj.getGuid());
                // A rule set whose XML gives no name or source name takes the repository short
                // name for both.
                if (ruleSet.getName() == null || ruleSet.getName().length() == 0) {
                    ruleSet.setName(obj.getShort());
                }
                if (ruleSet.getSourceName() == null || ruleSet.getSourceName().length() == 0) {
                    ruleSet.setSourceName(obj.getShort());
                }
                ret.add(ruleSet);
            } catch (Exception ex) {
                scriptHost.m_logger.error("Cannot load AS rule set " + obj.getShort() + ": ", ex);
            }
        }
        // Sorted by name ignoring case, with null rule sets or names treated as "" so they sort
        // first.
        Collections.sort(ret, new Comparator<AutomationServiceRuleSet>() {
            @Override
            public int compare(AutomationServiceRuleSet o1, AutomationServiceRuleSet o2) {
                String s1 = (o1 != null && o1.getName() != null) ? o1.getName() : "";
                String s2 = (o2 != null && o2.getName() != null) ? o2.getName() : "";
                return s1.compareToIgnoreCase(s2);
            }
        });
        return ret;
    }

    /**
     * Execute a rule set by source structure name.
     */
    public Object executeRule(String ruleName) throws Exception {
        // No extra parameters, so param2 and param3 are null, and the active user id is passed as
        // a decimal string.
        return executeRule(ruleName, new String[0], "" + scriptHost.getIxWrapper().getActiveUserId());
    }

    public Object executeRule(String ruleName, String[] params, String userId) throws Exception {
        scriptHost.getIxWrapper();
        // A fresh temp file per call: the template is copied into it and the rule-specific code is
        // appended, leaving the cached template untouched.
        File newTempFile = File.createTempFile("ELOAS", "", scriptHost.getCachePath());
        try {
            if (asTemplateScript == null) {
                // The template is built lazily on the first run and then reused; call
                // deleteTemplateScript to force a rebuild after the JavaScript folder changes.
                buildAsTemplateScript();
            }
            if (newTempFile.exists()) {
                // copyFile creates the file again when it opens its output stream, so deleting the
                // empty temp file here causes no harm.
                newTempFile.delete();
            }
            // assemble new script from template
            copyFile(asTemplateScript, newTempFile);

            String ruleItemId = lookupRuleId(ruleName);
            if (ruleItemId == null || ruleItemId.length() == 0) {
                throw new Exception("Cannot find AS rule " + ruleName);
            }

            AutomationServiceRuleSet ruleSet = loadRuleSet(ruleItemId);
            // Optional libraries go after the template and before the generated code, so generated
            // rules can use them.
            appendOptionalLibraries(newTempFile, ruleSet);

            // Rules picked by filter("") become the normal chain, and those picked by
            // filter("onerror") run only from the catch block.
            AutomationServiceRuleList okRules = ruleSet.getRules().filter("");
            AutomationServiceRuleList errRules = ruleSet.getRules().filter("onerror");

            int maskId;
            try {
                // A blank mask becomes null and parseInt throws, so "" and "abc" both give 0,
                // while "12" gives 12.
                maskId = Integer.parseInt(emptyToNull(ruleSet.getSearchMask()));
            } catch (Exception ex) {
                maskId = 0;
            }

            PrintWriter writer = new PrintWriter(new FileWriter(newTempFile, true));
            writer.println("// Compiled code goes here");
            // The search name is always quoted ("" when empty). The other three values are written
            // as bare numbers when numeric, e.g. " 50 " becomes 50, and as null when empty.
            writer.println("var EM_SEARCHNAME = " + jsLiteral(ruleSet.getSearchName(), true) + ";");
            writer.println("var EM_SEARCHVALUE = " + jsLiteral(ruleSet.getSearchValue(), false) + ";");
            writer.println("var EM_SEARCHMASK = " + jsLiteral(ruleSet.getSearchMask(), false) + ";");
            writer.println("var EM_SEARCHCOUNT = " + jsLiteral(ruleSet.getSearchMax(), false) + ";");
            writer.println("var EM_IDATEFROM = \"\";");
            writer.println("var EM_IDATETO = \"\";");
            writer.println("var EM_XDATEFROM = \"\";");
            writer.println("var EM_XDATETO = \"\";");
            writer.println("var EM_FOLDERMASK = \"\";");
            writer.println("");
            writer.println("function onStart() {");
            if (!isEmpty(ruleSet.getOnStart())) {
                writer.println(ruleSet.getOnStart());
            }
            writer.println("};");
            writer.println("");
            writer.println("function onEnd() {");
            if (!isEmpty(ruleSet.getOnEnd())) {
                writer.println(ruleSet.getOnEnd());
            }
            writer.println("};");
            writer.println("");
            writer.println("var sys = new Object();");
            writer.println("");
            writer.println("sys = {");
            // -----------------------------------------------------------------------
            // main rule selector function
            writer.println("processRules: function (Sord) {");
            writer.println("  try {");
            for (AutomationServiceRule rule : okRules) {
                // Rule indexes are zero-based while the generated names start at 1, so the rule
                // with index 0 becomes sys.processRule1.
                writer.println("\truleset.setResult(sys.processRule" + (rule.getIndex() + 1) + "(Sord));");
            }
            writer.println("  } catch (e) {");
            writer.println("\tEM_ERROR = e;");
            writer.println("\tlog.info(\"Exception caught: \" + EM_ERROR);");
            for (AutomationServiceRule rule : errRules) {
                writer.println("\tsys.processRule" + (rule.getIndex() + 1) + "(Sord);");
            }
            writer.println("  }");
            writer.println("\treturn;");
            writer.println("}, ");
            writer.println("");
            // -----------------------------------------------------------------------
            // rule processors: one function per rule
            for (AutomationServiceRule rule : ruleSet.getRules()) {
                writer.println("processRule" + (rule.getIndex() + 1) + ": function (Sord) {");
                writer.println(rule.getScript());
                writer.println("}, ");
                writer.println("");
            }
            writer.println("finalErrorRule: function (Sord) {");
            writer.println("\tsys.processRule2(Sord);");
            writer.println("},");
            // -----------------------------------------------------------------------
            // procedures to load/store index data
            writer.println("loadIndexLines" + maskId + ": function (Sord) {");
            writer.println("},");
            writer.println("loadIndexLines: function (Sord) {");
            writer.println("var maskNo = Sord.getMask();");
            writer.println("if (maskNo == " + maskId + ") {");
            writer.println("sys.loadIndexLines" + maskId + "(Sord);");
            writer.println("} else {");
            writer.println("throw(\"Unknown mask id found, load aborted.\");");
            writer.println("}");
            writer.println("},");
            writer.println("storeIndexLines" + maskId + ": function (Sord) {");
            writer.println("},");
            writer.println("storeIndexLines: function (Sord) {");
            writer.println("var maskNo = Sord.getMask();");
            writer.println("if (maskNo == " + maskId + ") {");
            writer.println("sys.storeIndexLines" + maskId + "(Sord);");
            writer.println("} else {");
            writer.println("throw(\"Unknown mask id found, load aborted.\");");
            writer.println("}");
            writer.println("},");
            writer.println("} // end of sys namespace");
            writer.println("");
            writer.println("function sysExitRuleset() {");
            writer.println("\tdbExitRuleset();");
            writer.println("};");
            writer.flush();
            writer.close();

            // Compile script
            ELOScript eloScript = scriptHost.compileScript(newTempFile);

            String param1 = emptyToNull(ruleSet.getSearchValue());
            // Only indexes 1 and 2 of params are used. param1 comes from the rule set's search
            // value, and a blank value becomes null.
            String param2 = (params != null && params.length > 1) ? params[1] : null;
            String param3 = (params != null && params.length > 2) ? params[2] : null;

            String name = ruleSet.getName();
            // The name is read before the source name is overwritten with the name the caller
            // used, so the script sees both.
            ruleSet.setSourceName(ruleName);
            // The rule set is exposed as the global "ruleset", which the generated processRules
            // writes its results into; that is why getResult is read only after the call.
            eloScript.put("ruleset", ruleSet);
            eloScript.callMethod("btExecuteRuleset", new Object[] { name, 1, userId, param1, param2, param3 });

            Object ret = ruleSet.getResult();
            eloScript.close();
            return ret;
        } finally {
            // the generated script is rebuilt on every call
            newTempFile.delete();
        }
    }

    private void appendOptionalLibraries(File targetScriptFile, AutomationServiceRuleSet ruleSet) throws Exception {
        List<String> wantedLibs = ruleSet.getOptionalJsLibs();
        if (wantedLibs == null || wantedLibs.isEmpty()) {
            return;
        }

        // Both spellings of the folder name are tried; if neither exists, the requested libraries
        // are skipped silently.
        String optionalLibFolderId = lookupSubFolderId("OptionalJsLibs");

        if (optionalLibFolderId == null || optionalLibFolderId.length() == 0) {

            optionalLibFolderId = lookupSubFolderId("OptionalJslibs");
        }

        if (optionalLibFolderId == null || optionalLibFolderId.length() == 0) {
            return;
        }

        ELOObject[] libs = scriptHost.getIxWrapper().collectChildList(optionalLibFolderId, "", true, true);
        Map<String, ELOObject> libMap = new HashMap<>();

        for (ELOObject obj : libs) {
            if (obj.getType() < 254) {
                continue;
            }
            // Keys are trimmed, lower-cased and stripped of ".js". When two documents share a key,
            // the later one in the child list replaces the earlier.
            String name = normalizeLibName(obj.getShort());
            libMap.put(name, obj);
        }

        PrintWriter writer = new PrintWriter(new FileWriter(targetScriptFile, true));
        // Libraries are appended in the order the rule set lists them, not repository order; names
        // with no match are logged as warnings and skipped.
        for (String wanted : wantedLibs) {
            String key = normalizeLibName(wanted);
            ELOObject candidate = libMap.get(key);
            if (candidate == null) {
                scriptHost.m_logger.warn("Optional JS library not found: " + wanted);
                continue;
            }
            writer.println("\n// Optional JS lib: " + candidate.getShort());
            appendNodeText(writer, candidate);
        }
        writer.flush();
        writer.close();
    }

    private AutomationServiceRuleSet loadRuleSet(String ruleItemId) throws Exception {
        ELOIXWrapper ixWrapper = scriptHost.getIxWrapper();
        int sordType = ixWrapper.getSordType(ruleItemId);
        Document xml;
        // A folder holds its XML in its description text, and a document holds it as file content.
        if (sordType < 254) {
            xml = parseXml(ixWrapper.getSordDesc(ruleItemId));
        } else {
            File file = ixWrapper.downloadDocument(ruleItemId);
            try {
                xml = parseXml(file);
            } finally {
                // The downloaded copy is removed whether or not parsing succeeds.
                file.delete();
            }
        }
        return AutomationServiceRuleSet.fromXml(xml);
    }

    private Document parseXml(File xmlFile) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // do not resolve external entities or DTDs
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        return db.parse(xmlFile);
    }

    private Document parseXml(String xmlString) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // do not resolve external entities or DTDs
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        return db.parse(new InputSource(new StringReader(xmlString)));
    }

    private void collectJavaLibs(String folderGuid, File cacheDir, List<File> out) throws Exception {
        ELOIXWrapper ixWrapper = scriptHost.getIxWrapper();
        ELOObject[] children = ixWrapper.collectChildList(folderGuid, "", true, true);
        for (ELOObject obj : children) {
            // Subfolders are walked recursively, so jars at any depth are collected. Documents
            // whose short name does not end in ".jar" (any case) are ignored.
            if (obj.getType() < 254) {
                collectJavaLibs(obj.getGuid(), cacheDir, out);
            } else {
                String shortName = obj.getShort();
                if (shortName == null || !shortName.toLowerCase().endsWith(".jar")) {
                    continue;
                }

                File downloaded = ixWrapper.downloadDocument(obj.getGuid());
                try {
                    String fileName = sanitizeFileName(shortName);
                    // Jars go flat into one directory under their sanitized short name, so equal
                    // names from different subfolders map to the same file and the later copy
                    // overwrites it.
                    File target = new File(cacheDir, fileName);
                    copyFile(downloaded, target);
                    out.add(target);
                } finally {
                    downloaded.delete();
                }
            }
        }
    }

    private String sanitizeFileName(String name) {
        // Every character outside letters, digits, dot, underscore and hyphen becomes "_": "my lib
        // (1).jar" becomes "my_lib__1_.jar".
        return name.replaceAll("[^a-zA-Z0-9._-]", "_");
    }

    private String normalizeLibName(String name) {
        // Null maps to the empty key. " Utils.JS " becomes "utils", so a request for "utils" and
        // one for "Utils.js" match the same document.
        if (name == null) {
            return "";
        }
        String ret = name.trim().toLowerCase();
        if (ret.endsWith(".js")) {
            ret = ret.substring(0, ret.length() - 3);
        }
        return ret;
    }

    private String lookupSubFolderId(String name) throws Exception {
        // The path is resolved relative to the configured root GUID, so "Rules" means "/Rules"
        // directly below that folder.
        return scriptHost.getIxWrapper().lookupRepositoryPath("/" + name, "/", false, true, eloasGuid);
    }

    private String lookupRuleId(String ruleName) throws Exception {
        ELOIXWrapper ixWrapper = scriptHost.getIxWrapper();
        String ruleArcPath = "/Rules/" + ruleName;
        // An exact path lookup is tried first. A rule name containing "/" is therefore resolved as
        // a deeper path below Rules.
        String direct = ixWrapper.lookupRepositoryPath(ruleArcPath, "/", false, false, eloasGuid);
        if (direct != null && direct.length() > 0) {
            return direct;
        }

        // fallback - search Rules folder by short name, ignoring case
        String rulesFolderId = lookupSubFolderId("Rules");
        if (rulesFolderId == null || rulesFolderId.length() == 0) {
            return null;
        }
        ELOObject[] rules = ixWrapper.collectChildList(rulesFolderId, "", true, true);
        // The first child whose short name equals the rule name, ignoring case, wins; with no
        // match the result is null and executeRule throws.
        for (ELOObject obj : rules) {
            if (obj.getShort() != null && obj.getShort().equalsIgnoreCase(ruleName)) {
                return obj.getGuid();
            }
        }
        return null;
    }

    private void appendNodeText(PrintWriter writer, ELOObject obj) throws Exception {
        ELOIXWrapper ixWrapper = scriptHost.getIxWrapper();
        // For a folder the description text is written as a single println.
        if (obj.getType() < 254) {
            writer.println(ixWrapper.getSordDesc(obj.getGuid()));
            return;
        }
        File tmpFile = ixWrapper.downloadDocument(obj.getGuid());
        try {
            // For a document the file is read with FileReader, which uses the platform default
            // charset, and copied line by line, so every line ends with the writer's line
            // separator.
            BufferedReader reader = new BufferedReader(new FileReader(tmpFile));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    writer.println(line);
                }
            } finally {
                reader.close();
            }
        } finally {
            // The downloaded temp file is removed even if reading fails.
            tmpFile.delete();
        }
    }

    private static String emptyToNull(String s) {
        return isEmpty(s) ? null : s;
    }

    private static boolean isEmpty(String s) {
        // Whitespace-only strings count as empty, so "  " is treated like null by every caller.
        return s == null || s.trim().length() == 0;
    }

    /**
     * With alwaysString false, numeric text is written bare and empty text becomes null. Otherwise
     * the text is quoted after escaping backslashes and quotes, dropping CR and turning LF into
     * \n, so a"b becomes "a\"b".
     */
    private static String jsLiteral(String value, boolean alwaysString) {
        if (isEmpty(value)) {
            return alwaysString ? "\"\"" : "null";
        }
        String trimmed = value.trim();
        if (!alwaysString && isNumeric(trimmed)) {
            return trimmed;
        }
        String escaped = trimmed.replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\r", "")
            .replace("\n", "\\n");
        return "\"" + escaped + "\"";
    }

    private static boolean isNumeric(String value) {
        try {
            // Numeric means accepted by Double.parseDouble, so "12", "-3.5" and "1e3" all count as
            // numbers.
            Double.parseDouble(value);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * The output file is truncated and overwritten, the copy runs in 4096-byte blocks, and both
     * streams are closed in finally.
     */
    public static void copyFile(File in, File out) throws Exception {
        FileInputStream fis = new FileInputStream(in);
        FileOutputStream fos = new FileOutputStream(out);
        try {
            byte[] buf = new byte[4096];
            int i;
            while ((i = fis.read(buf)) != -1) {
                fos.write(buf, 0, i);
            }
        } finally {
            fis.close();
            fos.close();
        }
    }
}
