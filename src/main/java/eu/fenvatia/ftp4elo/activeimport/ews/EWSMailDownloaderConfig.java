/*
 * Holds the settings for one mail download run and converts them to and from JSON with Gson.
 * fromFile and fromJson build an instance, and toJson and writeToFile store it back. clone copies
 * an instance through the same JSON round trip. Getters mostly return fields as stored, but
 * getPassword and getIxPass decrypt DES-encrypted values on each read, while the setters store
 * whatever text they are given. isValid accepts either a user name with a password or a client id
 * with a client secret.
 */
package eu.fenvatia.ftp4elo.activeimport.ews;

import com.google.gson.Gson;

import de.elo.utils.sec.DesEncryption;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class EWSMailDownloaderConfig {

    /**
     * Gson builds instances through this no-arg constructor, so these three default ignore entries
     * are present after fromJson unless the JSON has its own metaFieldIgnoreList, which replaces
     * the list outright.
     */
    public EWSMailDownloaderConfig(){
        this.metaFieldIgnoreList.add("MimeContent");
        this.metaFieldIgnoreList.add("Attachments");
        this.metaFieldIgnoreList.add("LoadedPropertyDefinitions");
    }

    /**
     * Boxed so the field can be null, meaning not set and distinct from 0; Gson leaves null fields
     * out when writing JSON.
     */
    private Integer archiveMinAgeInDays = null;

    private boolean downloadAttachments;
    private boolean writeMetaFiles;
    private boolean writeMetaFilesAttachments;

    private String userName;
    private String password;

    private String ewsURL = "https://outlook.office365.com/EWS/Exchange.asmx";  // default url for office365
    private String mailboxAddress;
    private boolean impersonate=false;

    private String targetDir;

    private int pageSize=10;

    private String searchFolder = "Inbox";

    private String moveFolder = null;
    private boolean deleteMails = false;
    private boolean tagMails = false;
    private String tagName = "ECMObjectID";  // default: ECMObjectID
    private String tagPropertySetId = "a75b9c74-894e-46f1-90d7-417f356b7817";
    private boolean recursive = false;  // also import subdirs?

    // ignored meta fields
    private ArrayList<String> metaFieldIgnoreList = new ArrayList<String>();
    /**
     * Null here means unset, just like archiveMinAgeInDays, and keeps the key out of the written
     * JSON.
     */
    private Integer maxItems=null;
    private Long maxBytes=null;
    private boolean reExport = false;
    private boolean importHiddenFolders = false;
    private String userDomain = null;
    private String scriptFile = null;  // null = no script file

    private boolean purge = false;  // disabled by default
    private boolean download = true; // enabled by default
    private PurgeMethod purgeMethod  = PurgeMethod.Tag; // tag is default.
    private Integer purgeMinAgeInDays = null;
    private boolean purgeMoveToOtherFolder = false;
    private String purgeProperty = null;

    private String eloMaskField="ELOOUTL3";  // default is ELOOUTL3
    private String eloMaskName="(E10E1000-E100-E100-E100-E10E10E10E32)";  // default is (E10E1000-E100-E100-E100-E10E10E10E32)

    private String ixUser = null;
    private String ixPass = null; // usually encrypted
    private String ixUrl = null;

    private boolean makeSubDirs;

    /**
     * Null by default, which is distinct from an empty array.
     */
    private Date[] lastModifiedTimeRange = null;

    private String clientId;
    private String clientSecret;
    private String tenantId;

    /**
     * Starts empty and is replaced as a whole when the JSON supplies a metaFields object.
     */
    private HashMap<String,String> metaFields = new HashMap<String, String>();

    private String excludeFolderRegex = null;

    /**
     * Initialized here so that a JSON document without an operationMethod key still yields
     * DownloadAndPurge.
     */
    private OperationMethod operationMethod = OperationMethod.DownloadAndPurge;


    private String pfxFileName; // pfx file for alternative login method
    private String pfxFilePassword;
    private String profileName;
    private boolean exportInlineAttachments;

    /**
     * Copies by serializing to JSON and parsing it back, so the ignore list, the meta field map
     * and the date array become new instances rather than shared references.
     */
    @Override
    public EWSMailDownloaderConfig clone(){
        return fromJson(this.toJson());
    }

    public boolean isDownloadAttachments() {
        return downloadAttachments;
    }

    public void setDownloadAttachments(boolean downloadAttachments) {
        this.downloadAttachments = downloadAttachments;
    }

    public boolean isWriteMetaFiles() {
        return writeMetaFiles;
    }

    public void setWriteMetaFiles(boolean writeMetaFiles) {
        this.writeMetaFiles = writeMetaFiles;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * The stored value stays as set; on each call it is decrypted only if DesEncryption recognizes
     * it as encrypted, and plain text is returned unchanged. Null skips the check and returns
     * null.
     */
    public String getPassword() throws Exception {


        String ret = password;
        DesEncryption des = new DesEncryption();
        if(ret != null){
            if(DesEncryption.isEncrypted(ret)) ret = des.decrypt(ret);
        }
        return ret;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEwsURL() {
        return ewsURL;
    }

    public void setEwsURL(String ewsURL) {
        this.ewsURL = ewsURL;
    }

    public String getMailboxAddress() {
        return mailboxAddress;
    }

    public void setMailboxAddress(String mailboxAddress) {
        this.mailboxAddress = mailboxAddress;
    }

    public boolean isImpersonate() {
        return impersonate;
    }

    public void setImpersonate(boolean impersonate) {
        this.impersonate = impersonate;
    }

    public String getTargetDir() {
        return targetDir;
    }

    public void setTargetDir(String targetDir) {
        this.targetDir = targetDir;
    }

    public String getMoveFolder() {
        return moveFolder;
    }

    public void setMoveFolder(String moveFolder) {
        this.moveFolder = moveFolder;
    }

    public boolean isDeleteMails() {
        return deleteMails;
    }

    public void setDeleteMails(boolean deleteMails) {
        this.deleteMails = deleteMails;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public String getSearchFolder() {
        return searchFolder;
    }

    public void setSearchFolder(String searchFolder) {
        this.searchFolder = searchFolder;
    }

    public boolean isTagMails() {
        return tagMails;
    }

    public void setTagMails(boolean tagMails) {
        this.tagMails = tagMails;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public String getTagPropertySetId() {
        return tagPropertySetId;
    }

    public void setTagPropertySetId(String tagPropertySetId) {
        this.tagPropertySetId = tagPropertySetId;
    }

    public boolean isRecursive() {
        return recursive;
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    /**
     * Returns the live list, so adding to it changes this configuration and what toJson writes.
     */
    public ArrayList<String> getMetaFieldIgnoreList() {
        return metaFieldIgnoreList;
    }

    public void setMetaFieldIgnoreList(ArrayList<String> metaFieldIgnoreList) {
        this.metaFieldIgnoreList = metaFieldIgnoreList;
    }

    /**
     * Goes through getPassword, so a decryption failure propagates as an exception instead of
     * returning false.
     */
    public boolean isValid() throws Exception{
        boolean ret = true;
        String[] emptyStringCheck = {this.getUserName(),this.getPassword()};
        for(int i = 0; i < emptyStringCheck.length;i++){
            // Either value being null or empty fails the user and password route. Example: user
            // "svc" with password "" gives false at this point.
            if(emptyStringCheck[i] == null || emptyStringCheck[i].length() == 0){
                ret = false; // string is null ... check for alternative client-id/secret auth
                // in this case this is a valid EWS config
            }
        }

        // allow empty password for client-id method
        if(ret == false && (this.clientId != null && this.clientSecret != null) ) {
            ret = true;
        }

        return ret;
    }

    public Integer getMaxItems() {
        return maxItems;
    }

    public void setMaxItems(Integer maxItems) {
        this.maxItems = maxItems;
    }

    public boolean isReExport() {
        return reExport;
    }

    public void setReExport(boolean reExport) {
        this.reExport = reExport;
    }

    public Long getMaxBytes() {
        return maxBytes;
    }

    public void setMaxBytes(Long maxBytes) {
        this.maxBytes = maxBytes;
    }

    public boolean isImportHiddenFolders() {
        return importHiddenFolders;
    }

    public void setImportHiddenFolders(boolean importHiddenFolders) {
        this.importHiddenFolders = importHiddenFolders;
    }

    public String getUserDomain() {
        return userDomain;
    }

    public void setUserDomain(String userDomain) {
        this.userDomain = userDomain;
    }

    public String getScriptFile() {
        return scriptFile;
    }

    public void setScriptFile(String scriptFile) {
        this.scriptFile = scriptFile;
    }

    public boolean isPurge() {
        return purge;
    }

    public void setPurge(boolean purge) {
        this.purge = purge;
    }

    public String getPurgeProperty() {
        return purgeProperty;
    }

    public void setPurgeProperty(String purgeProperty) {
        this.purgeProperty = purgeProperty;
    }

    public String getIxUser() {
        return ixUser;
    }

    public void setIxUser(String ixUser) {
        this.ixUser = ixUser;
    }

    /**
     * Unlike getPassword, the value is handed to DesEncryption.isEncrypted without a null check
     * first; a recognized encrypted value is decrypted, and anything else is returned as stored.
     */
    public String getIxPass() throws Exception {
        String ret = ixPass;
        DesEncryption des = new DesEncryption();
        if(DesEncryption.isEncrypted(ret)) ret = des.decrypt(ret);
        return ret;
    }

    public void setIxPass(String ixPass) {
        this.ixPass = ixPass;
    }

    public String getIxUrl() {
        return ixUrl;
    }

    public void setIxUrl(String ixUrl) {
        this.ixUrl = ixUrl;
    }

    public PurgeMethod getPurgeMethod() {
        return purgeMethod;
    }

    public void setPurgeMethod(PurgeMethod purgeMethod) {
        this.purgeMethod = purgeMethod;
    }

    public String getEloMaskField() {
        return eloMaskField;
    }

    public void setEloMaskField(String eloMaskField) {
        this.eloMaskField = eloMaskField;
    }

    public String getEloMaskName() {
        return eloMaskName;
    }

    public void setEloMaskName(String eloMaskName) {
        this.eloMaskName = eloMaskName;
    }

    public boolean isDownload() {
        return download;
    }

    public void setDownload(boolean download) {
        this.download = download;
    }

    /**
     * Keys missing from the JSON keep the field initializer and constructor defaults, for example
     * pageSize 10 and searchFolder "Inbox".
     */
    public static  EWSMailDownloaderConfig fromJson(String json){

        Gson gson = new Gson();
        return gson.fromJson(json, EWSMailDownloaderConfig.class);

    }

    /**
     * Reads the whole file into memory and decodes it as UTF-8; a missing or unreadable file
     * surfaces as an IOException.
     */
    public static EWSMailDownloaderConfig fromFile(File configFile) throws IOException {

        byte[] data = Files.readAllBytes(configFile.toPath());
        return fromJson(new String(data,"UTF-8"));

    }

    /**
     * Includes every non-transient field, among them the clear or encrypted password, ixPass and
     * clientSecret, exactly as stored.
     */
    public String toJson(){
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * CREATE together with TRUNCATE_EXISTING makes a new file or replaces all existing content, so
     * no leftover bytes from a longer earlier version remain.
     */
    public void writeToFile(File file) throws IOException {

        String jsonData = toJson();
        Files.writeString(file.toPath(),jsonData, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    public boolean isMakeSubDirs() {
        return makeSubDirs;
    }

    public void setMakeSubDirs(boolean makeSubDirs) {
        this.makeSubDirs = makeSubDirs;
    }

    public Date[] getLastModifiedTimeRange(){
        return lastModifiedTimeRange;
    }

    public void setLastModifiedTimeRange(Date[] range){
        lastModifiedTimeRange = range;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public Integer getPurgeMinAgeInDays() {
        return purgeMinAgeInDays;
    }

    public void setPurgeMinAgeInDays(Integer purgeMinAgeInDays) {
        this.purgeMinAgeInDays = purgeMinAgeInDays;
    }

    /**
     * Like getMetaFieldIgnoreList, this exposes the stored map itself rather than a copy.
     */
    public HashMap<String, String> getMetaFields() {
        return metaFields;
    }

    public void setMetaFields(HashMap<String, String> metaFields) {
        this.metaFields = metaFields;
    }

    public String getExcludeFolderRegex() {
        return excludeFolderRegex;
    }

    public void setExcludeFolderRegex(String excludeFolderRegex) {
        this.excludeFolderRegex = excludeFolderRegex;
    }

    public OperationMethod getOperationMethod() {
        return operationMethod;
    }

    public void setOperationMethod(OperationMethod operationMethod) {
        this.operationMethod = operationMethod;
    }

    public Integer getArchiveMinAgeInDays() {
        return archiveMinAgeInDays;
    }

    public void setArchiveMinAgeInDays(Integer archiveMinAgeInDays) {
        this.archiveMinAgeInDays = archiveMinAgeInDays;
    }

    public boolean isPurgeMoveToOtherFolder() {
        return purgeMoveToOtherFolder;
    }

    public void setPurgeMoveToOtherFolder(boolean purgeMoveToOtherFolder) {
        this.purgeMoveToOtherFolder = purgeMoveToOtherFolder;
    }

    public String getPfxFileName() {
        return pfxFileName;
    }

    public void setPfxFileName(String pfxFileName) {
        this.pfxFileName = pfxFileName;
    }

    public String getPfxFilePassword() {
        return pfxFilePassword;
    }

    public void setPfxFilePassword(String pfxFilePassword) {
        this.pfxFilePassword = pfxFilePassword;
    }

    /**
     * Returns true only for a non-null, non-empty name; whitespace alone still counts as present.
     */
    public boolean hasPfxFileName(){
        boolean ret = false;
        if(pfxFileName != null && pfxFileName.length()>0) ret = true;
        return ret;
    }

    /**
     * Stricter than the check in isValid, because the empty string returns false here.
     */
    public boolean hasClientId(){
        boolean ret = false;
        if(clientId != null && clientId.length() > 0) ret = true;
        return ret;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    /**
     * Uses profileName when it is non-empty, otherwise falls back to mailboxAddress, which may
     * itself be null.
     */
    @Override
    public String toString() {
        if(profileName != null && profileName.length()>0) return profileName;
        return mailboxAddress;
    }


    public boolean isWriteMetaFilesAttachments() {
        return writeMetaFilesAttachments;
    }

    public void setWriteMetaFilesAttachments(boolean writeMetaFilesAttachments) {
        this.writeMetaFilesAttachments = writeMetaFilesAttachments;
    }

    public boolean isExportInlineAttachments() {
        return exportInlineAttachments;
    }

    public void setExportInlineAttachments(boolean exportInlineAttachments) {
        this.exportInlineAttachments = exportInlineAttachments;
    }
}
