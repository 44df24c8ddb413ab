/*
 * Options come from an optional JSON config and the command line, and main turns them into one
 * config for run. run logs in, sets the service, the two extended property definitions and the
 * mailbox root, then resolves the search folder by its path. For each folder, walk downloads the
 * mails that have no tag yet, then purges the tagged ones, then descends into sub-folders. Every
 * other method relies on the fields that run sets, so run must come first. The counter spans all
 * folders, and maxItems caps the whole run rather than each folder.
 */
package eu.fenvatia.ftp4elo.activeimport.ews;

import com.microsoft.aad.msal4j.ClientCredentialFactory;
import com.microsoft.aad.msal4j.ClientCredentialParameters;
import com.microsoft.aad.msal4j.ConfidentialClientApplication;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.misc.ConnectingIdType;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.MapiPropertyType;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.service.ConflictResolutionMode;
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode;
import microsoft.exchange.webservices.data.core.service.ServiceObject;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.core.service.schema.ServiceObjectSchema;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.misc.ImpersonatedUserId;
import microsoft.exchange.webservices.data.property.complex.ExtendedPropertyCollection;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.Mailbox;
import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition;
import microsoft.exchange.webservices.data.property.definition.PropertyDefinition;
import microsoft.exchange.webservices.data.property.definition.PropertyDefinitionBase;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.search.FolderView;
import microsoft.exchange.webservices.data.search.ItemView;
import microsoft.exchange.webservices.data.misc.OutParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads the mails of one mailbox over Exchange Web Services into a target folder: each mail as
 * &lt;Message-Id&gt;.eml, optionally its attachments (&lt;name&gt;_&lt;file name&gt;) and meta files
 * (.properties), then tags the mail with an extended property and, when purging, moves or deletes the
 * tagged mails. Logs in with user and password, or with an Azure client secret (OAuth).
 */
public class EWSMailDownloader {

    /** options given without a value (the import action's flags) */
    private static final Set<String> FLAGS = Set.of("attachments", "tagmails", "purge", "metafiles", "impersonate", "recursive",
            "reexport", "makesubdirs", "metafilesattachments", "exportinline", "noconsole");

    /**
     * The merged settings; they are read throughout and never changed here.
     */
    private final EWSMailDownloaderConfig config;
    private final Logger log;
    /**
     * Set by run and used by every request after it.
     */
    private ExchangeService service;
    /**
     * The named string property, set in the configured property set, that marks a mail as
     * downloaded; its value is the mail's file base name.
     */
    private ExtendedPropertyDefinition tagProperty;
    /**
     * A boolean property that is loaded with sub-folders so walk can tell hidden folders apart.
     */
    private ExtendedPropertyDefinition hiddenProperty;
    /**
     * The mailbox's top folder; every path given to folder() starts here.
     */
    private Folder root;
    /**
     * Mails downloaded so far in this run, summed over all folders; failed downloads are not
     * counted.
     */
    private int count;

    public EWSMailDownloader(EWSMailDownloaderConfig config, Logger log) {
        this.config = config;
        this.log = log;
    }

    /**
     * Options "/name value" (flags without a value); "/config file" reads a JSON config first. Errors
     * are thrown, never ended with System.exit, as the import action runs this in the server's process.
     */
    public static void main(String[] args) throws Exception {
        // Keys are lower-cased and a leading "/" or "-" is stripped, so "/TargetDir", "-targetdir"
        // and "targetdir" are the same option.
        Map<String, String> o = new HashMap<String, String>();
        for (int i = 0; i < args.length; i++) {
            String key = args[i].replaceFirst("^[/-]", "").toLowerCase();
            // A flag, or any option that is the last argument, gets "true". Any other option takes
            // the next argument as its value, so ["/targetdir", "D:\\in", "/purge"] gives
            // targetdir=D:\in and purge=true.
            o.put(key, FLAGS.contains(key) || i + 1 >= args.length ? "true" : args[++i]);
        }
        // The config file is read first, so the command-line values below override the ones it
        // sets.
        EWSMailDownloaderConfig c = o.containsKey("config") ? EWSMailDownloaderConfig.fromFile(new File(o.get("config"))) : new EWSMailDownloaderConfig();
        String v;
        if ((v = o.get("username")) != null) c.setUserName(v);
        if ((v = o.get("password")) != null) c.setPassword(v);
        if ((v = o.get("domain")) != null) c.setUserDomain(v);
        if ((v = o.get("ewsurl")) != null) c.setEwsURL(v);
        if ((v = o.get("mailbox")) != null) c.setMailboxAddress(v);
        if ((v = o.get("searchfolder")) != null) c.setSearchFolder(v);
        if ((v = o.get("targetdir")) != null) c.setTargetDir(v);
        // A non-numeric page size or maximum throws NumberFormatException. The maximum is kept as
        // an Integer because null means no limit.
        if ((v = o.get("pagesize")) != null) c.setPageSize(Integer.parseInt(v));
        if ((v = o.get("maxitems")) != null) c.setMaxItems(Integer.valueOf(v));
        if ((v = o.get("tagname")) != null) c.setTagName(v);
        if ((v = o.get("tagpropertysetid")) != null) c.setTagPropertySetId(v);
        if ((v = o.get("movefolder")) != null) c.setMoveFolder(v);
        // The value must match a constant name exactly, or valueOf throws
        // IllegalArgumentException.
        if ((v = o.get("purgemethod")) != null) c.setPurgeMethod(PurgeMethod.valueOf(v));
        if ((v = o.get("excludefolderregex")) != null) c.setExcludeFolderRegex(v);
        if ((v = o.get("tenantid")) != null) c.setTenantId(v);
        if ((v = o.get("clientid")) != null) c.setClientId(v);
        if ((v = o.get("clientsecret")) != null) c.setClientSecret(v);
        if ((v = o.get("scriptfile")) != null) c.setScriptFile(v);
        if ((v = o.get("ixurl")) != null) c.setIxUrl(v);
        if ((v = o.get("ixuser")) != null) c.setIxUser(v);
        if ((v = o.get("ixpass")) != null) c.setIxPass(v);
        // A flag can only switch an option on: an option that is true in the config file stays
        // true when the flag is absent.
        c.setDownloadAttachments(c.isDownloadAttachments() || o.containsKey("attachments"));
        c.setTagMails(c.isTagMails() || o.containsKey("tagmails"));
        c.setPurge(c.isPurge() || o.containsKey("purge"));
        c.setWriteMetaFiles(c.isWriteMetaFiles() || o.containsKey("metafiles"));
        c.setWriteMetaFilesAttachments(c.isWriteMetaFilesAttachments() || o.containsKey("metafilesattachments"));
        c.setImpersonate(c.isImpersonate() || o.containsKey("impersonate"));
        c.setRecursive(c.isRecursive() || o.containsKey("recursive"));
        c.setReExport(c.isReExport() || o.containsKey("reexport"));
        c.setMakeSubDirs(c.isMakeSubDirs() || o.containsKey("makesubdirs"));
        c.setExportInlineAttachments(c.isExportInlineAttachments() || o.containsKey("exportinline"));
        // Unlike the flags, these two take a value that can also switch them off: "1" or "true" in
        // any case gives true, and any other value gives false.
        if ((v = o.get("deletemails")) != null) c.setDeleteMails(v.equals("1") || v.equalsIgnoreCase("true"));
        if ((v = o.get("purgemovetootherfolder")) != null) c.setPurgeMoveToOtherFolder(v.equals("1") || v.equalsIgnoreCase("true"));

        String prefix = o.get("loggerprefix");
        // With the prefix "job1", the logger is named "job1." followed by this class's full name;
        // without a prefix, only the class name is used.
        Logger log = LoggerFactory.getLogger((prefix == null || prefix.isEmpty() ? "" : prefix + ".") + EWSMailDownloader.class.getCanonicalName());
        new EWSMailDownloader(c, log).run();
    }

    /**
     * Logs in and walks the search folder (and its sub-folders when recursive).
     */
    public void run() throws Exception {
        // Checked before anything is opened, so a bad config fails without a connection attempt.
        if (!config.isValid())
            throw new IllegalArgumentException("Mailbox " + config + " has neither user name and password nor client id and secret");
        service = new ExchangeService(ExchangeVersion.Exchange2010_SP2);
        service.setUrl(new URI(config.getEwsURL()));
        // An empty mailbox address counts as none, so the login account's own mailbox is used.
        boolean hasMailbox = config.getMailboxAddress() != null && config.getMailboxAddress().length() > 0;
        if (config.hasClientId()) {
            // app-only OAuth: the token stands for the application, the mailbox is impersonated
            ConfidentialClientApplication app = ConfidentialClientApplication
                    .builder(config.getClientId(), ClientCredentialFactory.createFromSecret(config.getClientSecret()))
                    .authority("https://login.microsoftonline.com/" + config.getTenantId() + "/").build();
            // Blocks until the token arrives. The token is fetched once per run and sent as a
            // header with every later request of this run.
            String token = app.acquireToken(ClientCredentialParameters.builder(Collections.singleton("https://outlook.office365.com/.default")).build())
                    .get().accessToken();
            service.getHttpHeaders().put("Authorization", "Bearer " + token);
            service.getHttpHeaders().put("X-AnchorMailbox", config.getMailboxAddress());
        } else {
            // Without a client id, the user name, password and domain are sent on each request
            // instead of a token.
            service.setCredentials(new WebCredentials(config.getUserName(), config.getPassword(), config.getUserDomain()));
        }
        // Impersonation needs a mailbox address, and it happens either on request or always with
        // app-only login.
        if (hasMailbox && (config.isImpersonate() || config.hasClientId()))
            service.setImpersonatedUserId(new ImpersonatedUserId(ConnectingIdType.SmtpAddress, config.getMailboxAddress()));
        // UUID.fromString throws IllegalArgumentException when the property set id is not a valid
        // UUID. Downloading, tagging and purging all use the same name and set, so they agree on
        // which mails are tagged.
        tagProperty = new ExtendedPropertyDefinition(UUID.fromString(config.getTagPropertySetId()), config.getTagName(), MapiPropertyType.String);
        hiddenProperty = new ExtendedPropertyDefinition(ExchangeProperties.PR_ATTR_HIDDEN, MapiPropertyType.Boolean);

        if (log.isInfoEnabled())
            log.info("Connecting to " + config.getEwsURL() + " for mailbox " + config);
        // A null Mailbox binds the root of the login account's own mailbox.
        root = Folder.bind(service, new FolderId(WellKnownFolderName.MsgFolderRoot, hasMailbox ? new Mailbox(config.getMailboxAddress()) : null));
        // The working directory is the target when none is configured.
        walk(folder(config.getSearchFolder()), new File(config.getTargetDir() != null ? config.getTargetDir() : System.getProperty("user.dir")));
        if (log.isInfoEnabled())
            log.info("Downloaded " + count + " mails from mailbox " + config);
    }

    /** a folder by its display-name path below the mailbox root, e.g. "Inbox/Orders" */
    private Folder folder(String path) throws Exception {
        Folder ret = root;
        // "Inbox/Orders" first looks for a child of the root named Inbox, then for a child of that
        // folder named Orders, ignoring case. If several children share a name, the last one
        // listed is chosen.
        for (String name : path.split("/")) {
            Folder next = null;
            for (Folder child : subFolders(ret))
                if (child.getDisplayName().equalsIgnoreCase(name))
                    next = child;
            // The error names both the whole path and the mailbox, not just the part that failed
            // to match.
            if (next == null)
                throw new FileNotFoundException("Folder " + path + " not found in mailbox " + config);
            ret = next;
        }
        return ret;
    }

    private List<Folder> subFolders(Folder folder) throws Exception {
        // Asks for at most 1000 sub-folders per folder in a single request.
        FolderView view = new FolderView(1000);
        // The hidden property is loaded with each folder so that value() can read it without
        // binding the folder again.
        view.setPropertySet(new PropertySet(BasePropertySet.FirstClassProperties, hiddenProperty));
        return service.findFolders(folder.getId(), view).getFolders();
    }

    private void walk(Folder folder, File dir) throws Exception {
        // Download runs before purge. With tagging on, mails downloaded in this pass are already
        // tagged and are purged from the same folder right away.
        if (config.isDownload())
            download(folder, dir);
        if (config.isPurge())
            purge(folder);
        if (!config.isRecursive())
            return;
        for (Folder child : subFolders(folder)) {
            Object hidden = value(child, hiddenProperty);
            // Hidden folders, and everything below them, are skipped unless hidden folders are to
            // be imported.
            if (Boolean.TRUE.equals(hidden) && !config.isImportHiddenFolders())
                continue;
            // String.matches needs the pattern to match the whole display name: "Archiv.*"
            // excludes "Archiv 2020", while "Archiv" does not.
            if (config.getExcludeFolderRegex() != null && child.getDisplayName().matches(config.getExcludeFolderRegex()))
                continue;
            // With sub-directories on, each folder level adds a directory named after the cleaned
            // display name; otherwise every mail lands in the same directory.
            walk(child, config.isMakeSubDirs() ? new File(dir, safe(child.getDisplayName())) : dir);
        }
    }

    /** the folder's items with their ids and tags, all pages */
    private List<Item> items(Folder folder) throws Exception {
        List<Item> ret = new ArrayList<Item>();
        ItemView view = new ItemView(config.getPageSize());
        // Only the id and the tag are loaded, which is enough for download and purge to check tags
        // without binding each mail.
        view.setPropertySet(new PropertySet(BasePropertySet.IdOnly, tagProperty));
        FindItemsResults<Item> page;
        do {
            page = service.findItems(folder.getId(), view);
            ret.addAll(page.getItems());
            // The offset moves forward by the number of items returned. With a page size of 100
            // and 250 mails, the requests use offsets 0, 100 and 200, and the third page returns
            // 50 mails and no more.
            view.setOffset(view.getOffset() + page.getItems().size());
        } while (page.isMoreAvailable() && !page.getItems().isEmpty());
        return ret;
    }

    private static Object value(ServiceObject item, ExtendedPropertyDefinition definition) throws Exception {
        OutParam<ExtendedPropertyCollection> properties = new OutParam<ExtendedPropertyCollection>();
        OutParam<Object> ret = new OutParam<Object>();
        // Gives null when the item has no extended properties loaded or lacks this definition.
        return item.tryGetProperty(ExtendedPropertyCollection.class, ServiceObjectSchema.extendedProperties, properties)
                && properties.getParam().tryGetValue(Object.class, definition, ret) ? ret.getParam() : null;
    }

    private void download(Folder folder, File dir) throws Exception {
        for (Item found : items(folder)) {
            // The count spans all folders. Once the maximum is reached, this folder and every
            // later one return at once.
            if (config.getMaxItems() != null && count >= config.getMaxItems())
                return;
            // An already tagged mail is skipped unless re-export is on, and then it is downloaded
            // again and overwrites its files.
            if (value(found, tagProperty) != null && !config.isReExport())
                continue;
            try {
                // Binds the full mail with its raw MIME content, which the search results do not
                // include.
                EmailMessage mail = EmailMessage.bind(service, found.getId(), new PropertySet(BasePropertySet.FirstClassProperties, ItemSchema.MimeContent));
                String name = export(mail, dir);
                if (config.isTagMails()) {
                    // Tags the mail only after its files are written, so a mail that fails to
                    // export stays untagged and is tried again on the next run.
                    mail.setExtendedProperty(tagProperty, name);
                    mail.update(ConflictResolutionMode.AlwaysOverwrite);
                }
                count++;
            } catch (Exception ex) {
                log.error("Cannot download mail " + found.getId() + " of folder " + folder.getDisplayName() + ": ", ex);
            }
        }
    }

    /** writes the mail and, as configured, its attachments and meta files; returns the file's base name */
    private String export(EmailMessage mail, File dir) throws Exception {
        byte[] mime = mail.getMimeContent().getContent();
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(mime));
        String id = message.getMessageID();
        // "<abc@host>" gives the base name "abc@host". A mail without a Message-ID gets a random
        // UUID. Mails with the same id overwrite each other's files.
        String name = safe(id != null ? id.replace("<", "").replace(">", "") : UUID.randomUUID().toString());
        // Creates the directory, including any sub-directories added by walk, before the first
        // write.
        dir.mkdirs();
        Files.write(new File(dir, name + ".eml").toPath(), mime);
        if (log.isInfoEnabled())
            log.info("Downloaded mail " + name + ".eml to " + dir);
        if (config.isWriteMetaFiles()) {
            Properties meta = new Properties();
            for (PropertyDefinitionBase definition : mail.getLoadedPropertyDefinitions()) {
                OutParam<Object> value = new OutParam<Object>();
                // a schema property's name is its XML element ("Subject"); ews-java-api leaves its printable name null
                String key = definition instanceof PropertyDefinition ? ((PropertyDefinition) definition).getXmlElement() : definition.getPrintableName();
                // A property is left out when its key is ignored, or when it is not loaded or has
                // a null value.
                if (key != null && !config.getMetaFieldIgnoreList().contains(key) && mail.tryGetProperty(definition, value) && value.getParam() != null)
                    meta.setProperty(key, value.getParam().toString());
            }
            // Fixed meta fields from the config are added last and replace loaded properties that
            // have the same key.
            meta.putAll(config.getMetaFields());
            writeMeta(meta, new File(dir, name + ".eml.properties"));
        }
        if (config.isDownloadAttachments())
            exportAttachments(message, dir, name);
        return name;
    }

    private void exportAttachments(Part part, File dir, String name) throws Exception {
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++)
                exportAttachments(multipart.getBodyPart(i), dir, name);
        } else if (part.getFileName() != null && (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) || config.isExportInlineAttachments())) {
            File file = new File(dir, name + "_" + safe(part.getFileName()));
            try (InputStream in = part.getInputStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            if (config.isWriteMetaFilesAttachments()) {
                Properties meta = new Properties();
                meta.setProperty("FileName", part.getFileName());
                meta.setProperty("ContentType", part.getContentType());
                // Links the attachment's meta file back to the mail file it came from.
                meta.setProperty("Mail", name + ".eml");
                writeMeta(meta, new File(file.getPath() + ".properties"));
            }
        }
    }

    private static void writeMeta(Properties meta, File file) throws Exception {
        // Writing through a UTF-8 Writer keeps non-Latin characters as they are instead of
        // escaping them. store still writes a date comment line first.
        try (Writer out = new OutputStreamWriter(Files.newOutputStream(file.toPath()), StandardCharsets.UTF_8)) {
            meta.store(out, null);
        }
    }

    /** PurgeMethod.Tag: the tagged mails go to the move folder (purgeMoveToOtherFolder) or are deleted */
    private void purge(Folder folder) throws Exception {
        // The move folder is looked up by path for each folder that is purged. Moving needs both
        // the switch and a folder; otherwise tagged mails are deleted.
        Folder target = config.isPurgeMoveToOtherFolder() && config.getMoveFolder() != null ? folder(config.getMoveFolder()) : null;
        for (Item item : items(folder)) {
            // Untagged mails are left alone, so only mails this downloader has handled are purged.
            if (value(item, tagProperty) == null)
                continue;
            if (target != null)
                item.move(target.getId());
            else
                item.delete(config.isDeleteMails() ? DeleteMode.HardDelete : DeleteMode.MoveToDeletedItems);
            if (log.isInfoEnabled())
                log.info("Purged mail " + value(item, tagProperty) + (target != null ? " to folder " + config.getMoveFolder() : ""));
        }
    }

    private static String safe(String name) {
        // Each of \ / : * ? " < > | becomes "_", so "a/b:c.pdf" becomes "a_b_c.pdf".
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }
}
