/*
 * Builds a map of basic facts about a file: its length, its name, and its last-access, creation
 * and last-modified times under keys prefixed "file.". The times are formatted as yyyyMMddHHmmss
 * strings in the default time zone.
 */
package eu.fenvatia.ftp4elo.activeimport.file;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GenericFileInfo extends FileInfo {

    @Override
    public HashMap<String, Object> getFileInfo(File file) throws Exception {
        HashMap<String,Object> ret = new HashMap();
        ret.put("file.length", file.length());
        ret.put("file.name", file.getName());
        HashMap<String, Date> dates = new HashMap<String, Date>();
        BasicFileAttributes attr = null;
        // If the attributes cannot be read, the exception is swallowed and the map holds only
        // file.length and file.name.
        try {
            attr = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
            dates.put("lastaccess", Date.from(attr.lastAccessTime().toInstant()));
            dates.put("creationtime", Date.from(attr.creationTime().toInstant()));
            dates.put("lastmodified", Date.from(attr.lastModifiedTime().toInstant()));
            Iterator<Map.Entry<String, Date>> it = dates.entrySet().iterator();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            while (it.hasNext()) {
                Map.Entry<String, Date> entry = it.next();
                // Keys come out as file.lastaccess, file.creationtime and file.lastmodified.
                ret.put("file." + entry.getKey(), sdf.format(entry.getValue()));
            }

        } catch (Exception ex) {

        }
        return ret;
    }
}
