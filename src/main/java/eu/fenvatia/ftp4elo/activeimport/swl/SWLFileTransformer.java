/*
 * Turns a keyword list file into a tree of Keyword objects and works out which keyword IDs
 * disappear between two trees. Each line starts with a one-digit level followed by the keyword
 * text. transformSWLFile clears the shared saved line and calls traverseLevel, which reads lines
 * recursively, builds children for deeper levels and hands a shallower line back up through the
 * static m_saveLine. calcLevelId builds each keyword's ID from the group name and its index path,
 * and getDeleteKeywords flattens both trees with flattenList to compare their IDs.
 */
package eu.fenvatia.ftp4elo.activeimport.swl;

import de.elo.ix.client.Keyword;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class SWLFileTransformer {

    /**
     * Holds a line read by a deeper traverseLevel call that belongs to a shallower level, so a
     * caller can process it. Being static, it is shared by every call, and transformSWLFile clears
     * it before each parse.
     */
    private static String m_saveLine = null;

    private static String calcLevelId(String groupName, int[] levelArray, int currentLevel) {
        String levelChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String ret = groupName;
        int firstChar = 0;
        int secondChar = 0;

        try {
            if (levelArray != null) {
                ret += "\u00B6.";
                for (int i = 0; i < levelArray.length + 1; i++) {
                    int xlevel = 0;
                    if (i < levelArray.length) {
                        xlevel = levelArray[i];
                    } else {
                        xlevel = currentLevel;
                    }
                    firstChar = (int) Math.floor(xlevel / 26);
                    secondChar = xlevel - firstChar * 26;
                    ret += levelChars.substring(firstChar, firstChar + 1) + levelChars.substring(secondChar, secondChar + 1);
                }
                return ret;

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return ret;
    }

    /**
     * Collects every keyword of the tree, at any depth, into one map keyed by ID, recursing into
     * children with the same map; a later keyword with a duplicate ID replaces the earlier one.
     */
    private static HashMap<String, Keyword> flattenList(Keyword[] parent, HashMap<String, Keyword> masterList) {

        HashMap<String, Keyword> ret = masterList;

        if (ret == null)
            ret = new HashMap<>();

        for (Keyword kw : parent) {
            ret.put(kw.getId(), kw);
            if (kw.getChildren() != null && kw.getChildren().length > 0)
                SWLFileTransformer.flattenList(kw.getChildren(), ret);
        }
        return ret;
    }

    /**
     * Returns the IDs found anywhere in the old tree but nowhere in the new one, in no particular
     * order; an empty array means nothing needs deleting.
     */
    public static String[] getDeleteKeywords(Keyword[] keywordsOld, Keyword[] keywordsNew) {
        ArrayList<String> listIDs = new ArrayList<>();

        HashMap<String, Keyword> listKWOld = SWLFileTransformer.flattenList(keywordsOld, null);
        HashMap<String, Keyword> listKWNew = SWLFileTransformer.flattenList(keywordsNew, null);

        Set<String> ks = listKWOld.keySet();
        Iterator<String> iter = ks.iterator();
        while (iter.hasNext()) {
            String kwId = iter.next();
            if (listKWNew.get(kwId) == null)
                listIDs.add(kwId);
        }

        return listIDs.toArray(new String[0]);
    }

    private static ArrayList<Keyword> traverseLevel(BufferedReader reader, int currentLevel, String startLine, int[] levelArray, String groupName) throws IOException {
        ArrayList<Keyword> ret = new ArrayList<>();

        Keyword currentKeyword = null;
        int currentIndex = -1;

        while (true) {
            String line = null;
            // A line passed in, or handed back by a child, is processed before any new line is
            // read.
            if (startLine != null) {
                line = startLine;
                startLine = null;
            } else {
                line = reader.readLine();
            }
            if (line == null) break;
            if (line.length() < 1) continue;
            int level = Integer.parseInt(line.substring(0, 1));
            String text = line.substring(1);

            if (level == currentLevel) {
                Keyword kw = new Keyword();
                currentIndex++;
                String levelID = calcLevelId(groupName, levelArray, currentIndex);
                kw.setText(text);
                kw.setId(levelID);
                ret.add(kw);
                currentKeyword = kw;
            } else if (level > currentLevel) {
                // The child's path is this level's path plus the index of the keyword the children
                // belong under.
                int[] newLevelArray = new int[levelArray.length + 1];
                System.arraycopy(levelArray, 0, newLevelArray, 0, levelArray.length);
                newLevelArray[newLevelArray.length - 1] = currentIndex;

                ArrayList<Keyword> listChildren = traverseLevel(reader, level, line, newLevelArray, groupName);
                Keyword[] children = listChildren.toArray(new Keyword[0]);
                currentKeyword.setChildren(children);

                // A line the child stopped at is taken up here; if it is shallower than this level
                // too, it is saved again and passed further up.
                if (m_saveLine != null) {
                    startLine = m_saveLine;
                    m_saveLine = null;
                }

            } else { // level < currentLevel
                m_saveLine = line;
                break;
            }
        }
        return ret;
    }


    /**
     * Returns a single root Keyword with ID groupName whose children are the level-0 entries. The
     * file is read with the platform default charset.
     */
    public static Keyword[] transformSWLFile(File swlFile, String groupName) throws FileNotFoundException, IOException {
        m_saveLine = null;

        FileInputStream fis = new FileInputStream(swlFile);
        BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

        Keyword mainKw = new Keyword();
        mainKw.setId(groupName);

        ArrayList<Keyword> listKeywords = traverseLevel(reader, 0, null, new int[0], groupName);

        mainKw.setChildren(listKeywords.toArray(new Keyword[0]));

        reader.close();
        return new Keyword[]{mainKw};
    }

}
