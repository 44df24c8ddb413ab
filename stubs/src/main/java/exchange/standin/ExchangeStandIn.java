// Stand-in for an Exchange server (Exchange can't be had here): serves one mailbox from a folder of .eml files
// over the EWS SOAP operations the mail downloader makes. No Microsoft sign-in service. See stubs/ in the README.
package exchange.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.mail.internet.InternetHeaders;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The mailbox root is a folder; each sub-folder is a mail folder ("Inbox", "Deleted Items", ...) and each
 * .eml file in it a mail. A folder's id is its path below the root, a mail's id the path of its file.
 * Extended properties (tags) are kept next to the mail in "&lt;file&gt;.props". Logins use HTTP Basic
 * authentication with the one user and password given.
 */
public class ExchangeStandIn {

	private static final String TYPES = "http://schemas.microsoft.com/exchange/services/2006/types";
	private static final String MESSAGES = "http://schemas.microsoft.com/exchange/services/2006/messages";
	/** distinguished folder ids and their folders below the root */
	private static final Map<String, String> DISTINGUISHED = Map.of("msgfolderroot", "", "root", "", "inbox", "Inbox", "deleteditems", "Deleted Items",
			"sentitems", "Sent Items", "drafts", "Drafts");

	private final File root;
	private final String userName;
	private final String password;
	private HttpServer server;

	public ExchangeStandIn(File root, String userName, String password) {
		this.root = root;
		this.userName = userName;
		this.password = password;
	}

	/** args: mailbox folder, user, password, port; serves http://127.0.0.1:port/EWS/Exchange.asmx until stopped */
	public static void main(String[] args) throws Exception {
		int port = new ExchangeStandIn(new File(args[0]), args[1], args[2]).start(Integer.parseInt(args[3]));
		System.out.println("EWS stand-in on http://127.0.0.1:" + port + "/EWS/Exchange.asmx");
	}

	/** starts on the loopback address (port 0: a free port) and returns the port */
	public synchronized int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/EWS/Exchange.asmx", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public synchronized void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			byte[] request = exchange.getRequestBody().readAllBytes();
			if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"EWS\"");
				exchange.sendResponseHeaders(401, -1);
				return;
			}
			int status = 200;
			String body;
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				Document doc = factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(request));
				Element operation = children(doc.getElementsByTagNameNS("*", "Body").item(0)).get(0);
				body = "<m:" + operation.getLocalName() + "Response xmlns:m=\"" + MESSAGES + "\" xmlns:t=\"" + TYPES + "\"><m:ResponseMessages>"
						+ answer(operation) + "</m:ResponseMessages></m:" + operation.getLocalName() + "Response>";
			} catch (Exception ex) {
				// Any failure, an unknown folder id included, becomes a SOAP fault with status
				// 500, where Exchange answers an unknown folder with an ErrorFolderNotFound
				// response message.
				status = 500;
				body = "<s:Fault><faultcode>s:Client</faultcode><faultstring>" + esc(String.valueOf(ex)) + "</faultstring></s:Fault>";
			}
			// The header always names Exchange 2010 SP2, whatever RequestServerVersion the request
			// gives, while Exchange reports its own version.
			byte[] response = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Header>"
					+ "<h:ServerVersionInfo MajorVersion=\"14\" MinorVersion=\"3\" MajorBuildNumber=\"0\" MinorBuildNumber=\"0\" Version=\"Exchange2010_SP2\" xmlns:h=\""
					+ TYPES + "\"/></s:Header><s:Body>" + body + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(status, response.length);
			exchange.getResponseBody().write(response);
		}
	}

	private boolean authorized(String header) {
		if (header == null || !header.startsWith("Basic "))
			return false;
		// Only Basic authentication is accepted, while Exchange also offers other sign-in schemes.
		String[] login = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
		String user = login[0].substring(login[0].lastIndexOf('\\') + 1);
		return login.length == 2 && user.equalsIgnoreCase(userName) && login[1].equals(password);
	}

	/** the response messages of one operation */
	private String answer(Element operation) throws Exception {
		String name = operation.getLocalName();
		StringBuilder ret = new StringBuilder();
		switch (name) {
		case "GetFolder":
			for (File folder : folders(first(operation, "FolderIds")))
				ret.append(success(name, "<m:Folders>" + folderXml(folder) + "</m:Folders>"));
			break;
		case "FindFolder":
			for (File parent : folders(first(operation, "ParentFolderIds"))) {
				StringBuilder list = new StringBuilder();
				// Only direct sub-folders are listed: the Traversal attribute is ignored, so a
				// Deep search gives what Shallow gives.
				File[] subs = parent.listFiles(File::isDirectory);
				Arrays.sort(subs);
				for (File sub : subs)
					list.append(folderXml(sub));
				ret.append(success(name, "<m:RootFolder IndexedPagingOffset=\"" + subs.length + "\" TotalItemsInView=\"" + subs.length
						+ "\" IncludesLastItemInRange=\"true\"><t:Folders>" + list + "</t:Folders></m:RootFolder>"));
			}
			break;
		case "FindItem":
			Element view = first(operation, "IndexedPageItemView");
			// Only Offset is read: BasePoint is ignored, so BasePoint End still counts from the
			// first mail, and restrictions and sort orders in the request are not applied.
			int offset = view != null && view.hasAttribute("Offset") ? Integer.parseInt(view.getAttribute("Offset")) : 0;
			int max = view != null && view.hasAttribute("MaxEntriesReturned") ? Integer.parseInt(view.getAttribute("MaxEntriesReturned")) : Integer.MAX_VALUE;
			for (File parent : folders(first(operation, "ParentFolderIds"))) {
				List<File> mails = mails(parent);
				int end = (int) Math.min(mails.size(), (long) offset + max);
				StringBuilder list = new StringBuilder();
				for (File mail : mails.subList(Math.min(offset, end), end))
					list.append("<t:Message>" + idXml("ItemId", mail) + propertiesXml(mail) + "</t:Message>");
				ret.append(success(name, "<m:RootFolder IndexedPagingOffset=\"" + end + "\" TotalItemsInView=\"" + mails.size() + "\" IncludesLastItemInRange=\""
						+ (end >= mails.size()) + "\"><t:Items>" + list + "</t:Items></m:RootFolder>"));
			}
			break;
		case "GetItem":
			for (Element id : elements(operation, "ItemId")) {
				File mail = mail(id);
				if (mail == null) {
					ret.append(error(name, "ErrorItemNotFound"));
					continue;
				}
				String subject;
				try (InputStream in = new FileInputStream(mail)) {
					subject = new InternetHeaders(in).getHeader("Subject", null);
				}
				ret.append(success(name, "<m:Items><t:Message><t:MimeContent CharacterSet=\"UTF-8\">" + Base64.getEncoder().encodeToString(Files.readAllBytes(mail.toPath()))
						+ "</t:MimeContent>" + idXml("ItemId", mail) + (subject != null ? "<t:Subject>" + esc(subject) + "</t:Subject>" : "") + propertiesXml(mail)
						+ "</t:Message></m:Items>"));
			}
			break;
		case "UpdateItem":
			for (Element change : elements(operation, "ItemChange")) {
				File mail = mail(first(change, "ItemId"));
				if (mail == null) {
					ret.append(error(name, "ErrorItemNotFound"));
					continue;
				}
				Properties props = properties(mail);
				for (Element update : children(first(change, "Updates"))) {
					Element uri = first(update, "ExtendedFieldURI");
					if (uri == null)
						continue;
					Element value = first(update, "Value");
					if (update.getLocalName().equals("DeleteItemField") || value == null)
						props.remove(key(uri));
					else
						props.setProperty(key(uri), value.getTextContent());
				}
				try (OutputStream out = new FileOutputStream(mail.getPath() + ".props")) {
					props.store(out, null);
				}
				ret.append(success(name, "<m:Items><t:Message>" + idXml("ItemId", mail) + "</t:Message></m:Items><m:ConflictResults><t:Count>0</t:Count></m:ConflictResults>"));
			}
			break;
		case "DeleteItem":
		case "MoveItem":
			File target = name.equals("MoveItem") ? folders(first(operation, "ToFolderId")).get(0)
					: operation.getAttribute("DeleteType").equals("MoveToDeletedItems") ? new File(root, DISTINGUISHED.get("deleteditems")) : null;
			for (Element id : elements(first(operation, "ItemIds"), "ItemId")) {
				File mail = mail(id);
				if (mail == null) {
					ret.append(error(name, "ErrorItemNotFound"));
					continue;
				}
				File props = new File(mail.getPath() + ".props");
				if (target == null) {
					Files.delete(mail.toPath());
					props.delete();
					ret.append(success(name, ""));
				} else {
					target.mkdirs();
					File moved = new File(target, mail.getName());
					Files.move(mail.toPath(), moved.toPath());
					if (props.exists())
						Files.move(props.toPath(), new File(moved.getPath() + ".props").toPath());
					ret.append(success(name, name.equals("MoveItem") ? "<m:Items><t:Message>" + idXml("ItemId", moved) + "</t:Message></m:Items>" : ""));
				}
			}
			break;
		default:
			throw new UnsupportedOperationException("Operation " + name + " is not served by the stand-in");
		}
		return ret.toString();
	}

	private static String success(String operation, String content) {
		return "<m:" + operation + "ResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>" + content + "</m:" + operation + "ResponseMessage>";
	}

	private static String error(String operation, String code) {
		return "<m:" + operation + "ResponseMessage ResponseClass=\"Error\"><m:MessageText>" + code + "</m:MessageText><m:ResponseCode>" + code
				+ "</m:ResponseCode><m:DescriptiveLinkKey>0</m:DescriptiveLinkKey></m:" + operation + "ResponseMessage>";
	}

	private String folderXml(File folder) {
		return "<t:Folder>" + idXml("FolderId", folder) + "<t:DisplayName>" + esc(folder.equals(root) ? "Top of Information Store" : folder.getName())
				+ "</t:DisplayName><t:TotalCount>" + mails(folder).size() + "</t:TotalCount><t:ChildFolderCount>" + folder.listFiles(File::isDirectory).length
				+ "</t:ChildFolderCount><t:UnreadCount>0</t:UnreadCount></t:Folder>";
	}

	private String idXml(String element, File file) {
		String id = root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
		// Ids are paths below the root and the ChangeKey is the file's modification time, while
		// Exchange ids and change keys are opaque strings; UpdateItem here never checks the
		// ChangeKey it is sent.
		return "<t:" + element + " Id=\"" + esc(id.isEmpty() ? "." : id) + "\" ChangeKey=\"" + file.lastModified() + "\"/>";
	}

	/** the mail's extended properties */
	private static String propertiesXml(File mail) throws IOException {
		StringBuilder ret = new StringBuilder();
		for (Map.Entry<Object, Object> entry : new TreeMap<Object, Object>(properties(mail)).entrySet()) {
			String[] uri = entry.getKey().toString().split("\\|", -1);
			ret.append("<t:ExtendedProperty><t:ExtendedFieldURI" + (uri[0].isEmpty() ? "" : " PropertySetId=\"" + esc(uri[0]) + "\"")
					+ (uri[1].isEmpty() ? "" : " PropertyName=\"" + esc(uri[1]) + "\"") + (uri[2].isEmpty() ? "" : " PropertyTag=\"" + esc(uri[2]) + "\"")
					+ " PropertyType=\"" + esc(uri[3]) + "\"/><t:Value>" + esc(entry.getValue().toString()) + "</t:Value></t:ExtendedProperty>");
		}
		return ret.toString();
	}

	private static String key(Element uri) {
		return uri.getAttribute("PropertySetId") + "|" + uri.getAttribute("PropertyName") + "|" + uri.getAttribute("PropertyTag") + "|" + uri.getAttribute("PropertyType");
	}

	private static Properties properties(File mail) throws IOException {
		Properties ret = new Properties();
		File file = new File(mail.getPath() + ".props");
		if (file.isFile())
			try (InputStream in = new FileInputStream(file)) {
				ret.load(in);
			}
		return ret;
	}

	private static List<File> mails(File folder) {
		File[] files = folder.listFiles((dir, name) -> name.endsWith(".eml"));
		List<File> ret = new ArrayList<File>(Arrays.asList(files != null ? files : new File[0]));
		ret.sort(null);
		return ret;
	}

	/** the folders a FolderIds/ParentFolderIds/ToFolderId element names */
	private List<File> folders(Element ids) throws IOException {
		List<File> ret = new ArrayList<File>();
		for (Element id : children(ids)) {
			String path = id.getLocalName().equals("DistinguishedFolderId") ? DISTINGUISHED.get(id.getAttribute("Id")) : id.getAttribute("Id");
			File folder = path != null ? inside(path) : null;
			if (folder == null || !folder.isDirectory())
				throw new IOException("Folder " + id.getAttribute("Id") + " not found");
			ret.add(folder);
		}
		return ret;
	}

	private File mail(Element id) throws IOException {
		File ret = inside(id.getAttribute("Id"));
		return ret != null && ret.isFile() && ret.getName().endsWith(".eml") ? ret : null;
	}

	/** a path below the root, or null when it leads outside */
	private File inside(String path) throws IOException {
		File ret = new File(root, path).getCanonicalFile();
		return ret.toPath().startsWith(root.getCanonicalFile().toPath()) ? ret : null;
	}

	private static Element first(Element parent, String localName) {
		List<Element> ret = elements(parent, localName);
		return ret.isEmpty() ? null : ret.get(0);
	}

	private static List<Element> elements(Element parent, String localName) {
		List<Element> ret = new ArrayList<Element>();
		NodeList nodes = parent.getElementsByTagNameNS("*", localName);
		for (int i = 0; i < nodes.getLength(); i++)
			ret.add((Element) nodes.item(i));
		return ret;
	}

	private static List<Element> children(Node parent) {
		List<Element> ret = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
			if (node instanceof Element)
				ret.add((Element) node);
		return ret;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
