/*
 * Runs each branch of an XML import through an import dir and XMLImportAction. The branches are
 * data services over HTTP, SAP and JDBC, database export and update, workflows, map data,
 * structure trees, auto index and business objects. The repository is seeded from SEED once for
 * the whole class. Each test gets a fresh home holding conf, the job folder and the sqlite file
 * that the data source db points at. importDir() writes the rules and server.xml, meta() drops a
 * document and its meta file, run() executes the actions and asserts no errors and an empty
 * folder, and find(), keys() and path() read the results back.
 */
package eu.fenvatia.ftp4elo.activeimport.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elo.ix.client.FindWorkflowInfo;
import de.elo.ix.client.KeyValue;
import de.elo.ix.client.LockC;
import de.elo.ix.client.ObjKey;
import de.elo.ix.client.Sord;
import de.elo.ix.client.SordC;
import de.elo.ix.client.WFDiagram;
import de.elo.ix.client.WFDiagramC;
import de.elo.ix.client.WFNode;
import eu.fenvatia.elo.easyapi.ELOIXWrapper;
import eu.fenvatia.ftp4elo.ELOFtpConfigStore;
import eu.fenvatia.ftp4elo.ELOFtpGlobals;
import eu.fenvatia.ftp4elo.activeimport.ImportDir;
import eu.fenvatia.ftp4elo.activeimport.ImportDirThreadImpl;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The branches of an XML import (data service, database export, workflow, map data, structures,
 * business objects), each run through an import dir and XMLImportAction against the stand-in.
 */
class XMLImportBranchesTest
{
	/** A URL and repository alias of their own: the action keeps its connections by repository. */
	private static final String URL = "http://127.0.0.1/ix-branches-test-" + System.nanoTime() + "/ix";
	/**
	 * Seed data: users anna (in group FTP-Users, 9001) and bernd. Masks: Invoice with the index
	 * ¶Customers¶[CUSTOMER], Order with the aspect ORDER, and Customer. Workflow template:
	 * Approval, whose nodes go to anna and bernd.
	 */
	private static final String SEED = "{ \"users\": [ { \"id\": 0, \"name\": \"Administrator\", \"password\": \"admin\" },"
			+ " { \"id\": 1, \"name\": \"anna\", \"password\": \"anna\", \"groups\": [9001] }, { \"id\": 2, \"name\": \"bernd\", \"password\": \"bernd\" },"
			+ " { \"id\": 9001, \"name\": \"FTP-Users\", \"group\": true } ],"
			+ " \"masks\": [ { \"id\": 0, \"name\": \"Basic entry\", \"lines\": [] }, { \"id\": 1, \"name\": \"Folder\", \"lines\": [] },"
			+ " { \"id\": 2, \"name\": \"Invoice\", \"index\": \"¶Customers¶[CUSTOMER]\", \"lines\": [ { \"id\": 0, \"key\": \"INVNO\" },"
			+ " { \"id\": 1, \"key\": \"CUSTOMER\" }, { \"id\": 2, \"key\": \"CITY\" }, { \"id\": 3, \"key\": \"VAT\" } ] }, { \"id\": 4, \"name\": \"Order\", \"aspectAssocs\": [\"ORDER\"], \"lines\": [ { \"id\": 0, \"key\": \"ORDER.0.NO\" }, { \"id\": 1, \"key\": \"NOTE\" } ] },"
			+ " { \"id\": 3, \"name\": \"Customer\", \"lines\": [ { \"id\": 0, \"key\": \"CUSTNO\" }, { \"id\": 1, \"key\": \"CUSTNAME\" } ] } ],"
			+ " \"workflowTemplates\": [ { \"name\": \"Approval\", \"nodes\": [ { \"name\": \"Check\", \"userName\": \"anna\" },"
			+ " { \"name\": \"Approve\", \"userName\": \"bernd\" } ] } ] }";

	@TempDir
	static Path standin;

	@TempDir
	Path home;

	/**
	 * Holds the previous ix.standin.seed value; system properties are shared by the whole JVM, so
	 * it is put back after the class.
	 */
	private static String oldSeed;
	/**
	 * Set only by serve(); JUnit makes a new instance for each test, so it stays null in tests
	 * that need no HTTP server.
	 */
	private HttpServer server;

	@BeforeAll
	static void seedStandin() throws Exception
	{
		System.setProperty("ix.standin.dir", standin.toString());
		oldSeed = System.getProperty("ix.standin.seed");
		// The property holds the path of the seed file written into the data directory.
		System.setProperty("ix.standin.seed", Files.writeString(standin.resolve("seed.json"), SEED).toString());
	}

	@AfterAll
	static void restoreSeed()
	{
		if (oldSeed == null)
			System.clearProperty("ix.standin.seed");
		else
			System.setProperty("ix.standin.seed", oldSeed);
	}

	@AfterEach
	void stopServer()
	{
		if (server != null)
			server.stop(0);
	}

	/**
	 * Writes server.xml (the stand-in repository, an sqlite data source, extra entries and the import dir
	 * "job" running XMLImportAction with the rules), loads it, and returns the import dir.
	 */
	private ImportDir importDir(String rules, String dirAttributes, String params, String extraServerXml) throws Exception
	{
		// home is a new temp dir for each test, so every test starts with empty conf and job
		// folders and no database file until one is opened.
		Path conf = Files.createDirectories(home.resolve("conf"));
		Files.createDirectories(home.resolve("job"));
		Files.writeString(conf.resolve("rules.xml"), "<importrules>" + rules + "</importrules>");
		// extraServerXml goes inside <repositories> and dirAttributes onto the import dir element;
		// quotePrefix and quoteSuffix are a double quote, written as &quot; in XML.
		Files.writeString(conf.resolve("server.xml"), "<server><repositories><repository alias=\"branchestest\" url=\"" + URL
				+ "\" userName=\"Administrator\" password=\"admin\"/>" + extraServerXml + "</repositories>"
				+ "<dataSources><dataSource name=\"db\" url=\"jdbc:sqlite:" + home.resolve("db.sqlite") + "\" quotePrefix=\"&quot;\" quoteSuffix=\"&quot;\"/></dataSources>"
				+ "<importDirs><importDir alias=\"job\" path=\"" + home.resolve("job") + "\" interval=\"0\" repositoryId=\"branchestest\" "
				+ dirAttributes + "><actions><action class=\"" + XMLImportAction.class.getName() + "\">"
				+ "<param name=\"importrulesfile\">rules.xml</param>" + params + "</action></actions></importDir></importDirs></server>");
		// rules.xml is named by its bare name and lives in conf, so ConfigDir must point there
		// before loading.
		ELOFtpGlobals.ConfigDir = conf.toFile();
		return ELOFtpConfigStore.fromDir(conf.toFile()).getConfig().importdirs().getEnabledImportDirs()[0];
	}

	private ImportDir importDir(String rules) throws Exception
	{
		return importDir(rules, "", "", "");
	}

	/** A meta file in the import dir with one document (file name.txt) and the given keys. */
	private void meta(String name, String attributes, String... keys) throws Exception
	{
		StringBuilder sb = new StringBuilder("<metadocuments><metadocument " + attributes + "><docfile>" + name + ".txt</docfile>");
		// keys come as name/value pairs; an odd count reads past the end of the array and throws.
		for (int i = 0; i < keys.length; i += 2)
			sb.append("<key name=\"").append(keys[i]).append("\">").append(keys[i + 1]).append("</key>");
		// The document text is "content of <name>", so name must be usable as a file name.
		Files.writeString(home.resolve("job").resolve(name + ".txt"), "content of " + name);
		Files.writeString(home.resolve("job").resolve(name + ".xml"), sb.append("</metadocument></metadocuments>").toString());
	}

	private void run(ImportDir dir) throws Exception
	{
		ImportDirThreadImpl.runActions(dir);
		// Fails with the error queue as the message, then checks that every file was consumed.
		assertEquals(0, dir.getErrorCount(), "errors: " + dir.getErrorQueue());
		assertEquals(List.of(), List.of(home.resolve("job").toFile().list()), "left in the import dir");
	}

	private static Sord sord(String guid) throws Exception
	{
		return XMLImportActionTest.repository(URL).getIx().ix().checkoutSord(guid, SordC.mbAll, LockC.NO);
	}

	/** @return the stored object whose index line holds the value */
	private static Sord find(String key, String value) throws Exception
	{
		// findFirstSord yields an empty string when nothing matches, and this assertion turns that
		// into a readable failure.
		String guid = XMLImportActionTest.repository(URL).findFirstSord(key, value, null);
		assertFalse(guid.isEmpty(), "nothing with " + key + "=" + value);
		return sord(guid);
	}

	private static Map<String, String> keys(Sord sord)
	{
		Map<String, String> ret = new HashMap<String, String>();
		for (ObjKey k : sord.getObjKeys())
			ret.put(k.getName(), k.getData() != null && k.getData().length > 0 ? String.join("¶", k.getData()) : "");
		return ret;
	}

	private static String path(Sord sord) throws Exception
	{
		ELOIXWrapper ix = XMLImportActionTest.repository(URL);
		String ret = "";
		// After each step up, the update prepends the new parent's name. The walk stops at the
		// entry whose parent is 1, so the result lists the ancestors but neither the object itself
		// nor entry 1. For example, a document filed in Archive/2024 gives "/Archive/2024".
		for (Sord s = sord; s.getParentId() != 1; ret = "/" + s.getName() + ret)
			s = sord(ix.getSordGuid(s.getParentId()));
		return ret;
	}

	/** Starts a loopback HTTP server answering every request with the body, recording the queries. */
	private List<String> serve(String contentType, String body) throws Exception
	{
		List<String> queries = new ArrayList<String>();
		// Port 0 lets the system pick a free port, which serverUrl() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Records the path and raw query of each request; a request without a query records
			// "?null".
			queries.add(exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getQuery());
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", contentType);
			// The length sent is the UTF-8 byte count, not the string length.
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return queries;
	}

	private String serverUrl()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * {address.city} reads a nested field of the service result and {vat} a dictionary entry,
	 * while customer comes straight from the top level.
	 */
	private static final String INVOICE_MAPPINGS = "<mapping source=\"{InvoiceNo}\" destination=\"INVNO\"/>"
			+ "<mapping source=\"{customer}\" destination=\"CUSTOMER\"/><mapping source=\"{address.city}\" destination=\"CITY\"/>"
			+ "<mapping source=\"{vat}\" destination=\"VAT\"/>";

	@Test
	void jsonDataServiceFillsTheKeywording() throws Exception
	{
		List<String> queries = serve("application/json",
				"{\"customer\": \"ACME\", \"address\": {\"city\": \"Berlin\"}, \"rates\": [{\"Name\": \"vat\", \"Value\": \"19\"}]}");
		// The parameter no is filled from InvoiceNo and sent to the dataserviceurl, giving
		// /lookup?no=J-1. The dictionary turns each rates row into a name-to-value entry, so {vat}
		// becomes 19.
		ImportDir dir = importDir("<rule docType=\"Invoice\"><dataService method=\"GET\">"
				+ "<parameter name=\"no\" value=\"{InvoiceNo}\" required=\"true\"/><dictionary table=\"rates\" nameField=\"Name\" valueField=\"Value\"/>"
				+ "</dataService>" + INVOICE_MAPPINGS + "</rule>", "", "<param name=\"dataserviceurl\">" + serverUrl() + "/lookup</param>", "");
		meta("json", "", "InvoiceNo", "J-1");

		run(dir);

		assertEquals(List.of("/lookup?no=J-1"), queries);
		Map<String, String> keys = keys(find("INVNO", "J-1"));
		assertEquals("ACME", keys.get("CUSTOMER"));
		assertEquals("Berlin", keys.get("CITY"));
		assertEquals("19", keys.get("VAT"));
	}

	@Test
	void sapDataServiceCallsTheIndexConnectorOfTheSapRepository() throws Exception
	{
		List<String> queries = serve("text/xml", "<RESULT><OUTPUT><CUSTOMER>ACME</CUSTOMER><ADDRESS><CITY>Bonn</CITY></ADDRESS></OUTPUT>"
				+ "<TABLES><RATES><item><NAME>vat</NAME><VALUE>7</VALUE></item></RATES></TABLES></RESULT>");
		// sapRepositoryId on the import dir names the SAP repository, whose URL is the local
		// server under /erp; no dataserviceurl is set here.
		ImportDir dir = importDir("<rule docType=\"Invoice\"><dataService type=\"SAPIdxConnector\"><parameter name=\"no\" value=\"{InvoiceNo}\"/>"
				+ "<dictionary table=\"RATES\" nameField=\"NAME\" valueField=\"VALUE\"/></dataService>" + INVOICE_MAPPINGS + "</rule>",
				"sapRepositoryId=\"sap\"", "", "<repository alias=\"sap\" type=\"SAP\" url=\"" + serverUrl() + "/erp\" httpUserName=\"u\" httpPassword=\"p\"/>");
		meta("sap", "", "InvoiceNo", "S-1");

		run(dir);

		assertEquals(1, queries.size());
		assertTrue(queries.get(0).startsWith("/erp/idx/call?"), queries.get(0));
		// The test does not fix the order of the query pairs, only that these three are present.
		assertTrue(queries.get(0).contains("sap_index=sap") && queries.get(0).contains("sap_type=xml") && queries.get(0).contains("no=S-1"));
		Map<String, String> keys = keys(find("INVNO", "S-1"));
		assertEquals("ACME", keys.get("CUSTOMER"));
		assertEquals("Bonn", keys.get("CITY"));
		assertEquals("7", keys.get("VAT"));
	}

	@Test
	void jdbcDataServiceRunsTheQueryFileWithParameters() throws Exception
	{
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + home.resolve("db.sqlite")))
		{
			c.createStatement().execute("CREATE TABLE customers (no TEXT, customer TEXT, city TEXT)");
			c.createStatement().execute("INSERT INTO customers VALUES ('K1', 'ACME', 'Hamburg'), ('K2', 'Other', 'Kiel')");
		}
		// The column alias "address.city" matches the mapping {address.city}, and {no} is replaced
		// by the parameter of that name.
		Files.writeString(Files.createDirectories(home.resolve("conf/Queries")).resolve("customer.sql"),
				"SELECT customer, city AS \"address.city\" FROM customers WHERE no = {no}");
		// type JDBC goes with the dataserviceurl value jdbc. The parameter query names
		// customer.sql, and no takes CustNo, K1, which selects ACME in Hamburg.
		ImportDir dir = importDir("<rule docType=\"Invoice\"><dataService type=\"JDBC\" dataSource=\"db\">"
				+ "<parameter name=\"query\" value=\"customer.sql\"/><parameter name=\"no\" value=\"{CustNo}\"/></dataService>"
				+ INVOICE_MAPPINGS + "</rule>", "", "<param name=\"dataserviceurl\">jdbc</param>", "");
		meta("jdbc", "", "InvoiceNo", "D-1", "CustNo", "K1");

		run(dir);

		Map<String, String> keys = keys(find("INVNO", "D-1"));
		assertEquals("ACME", keys.get("CUSTOMER"));
		assertEquals("Hamburg", keys.get("CITY"));
	}

	@Test
	void databaseExportWritesOneRecordPerTableRow() throws Exception
	{
		// Fields: the stored object's guid, plus Name and Price from each row of the meta file's
		// Items table. createTable lets the action create main.items, and Price is numeric with
		// length 10,2.
		ImportDir dir = importDir("<rule docType=\"Invoice\"><mapping source=\"{InvoiceNo}\" destination=\"INVNO\"/>"
				+ "<database dataSource=\"db\" table=\"main.items\" createTable=\"true\" metadataTable=\"Items\">"
				+ "<field source=\"{$Sord.guid}\" destination=\"guid\"/><field source=\"{Name}\" destination=\"name\"/>"
				+ "<field source=\"{Price}\" destination=\"price\" type=\"numeric\" length=\"10,2\"/></database></rule>");
		Files.writeString(home.resolve("job/db.txt"), "x");
		Files.writeString(home.resolve("job/db.xml"), "<metadocuments><metadocument><docfile>db.txt</docfile><key name=\"InvoiceNo\">E-1</key>"
				+ "<table name=\"Items\"><column name=\"Name\"/><column name=\"Price\"/>"
				+ "<row><field name=\"Name\">Pen</field><field name=\"Price\">1.50</field></row>"
				+ "<row><field name=\"Name\">Ink</field><field name=\"Price\">2.25</field></row></table></metadocument></metadocuments>");

		run(dir);

		String guid = find("INVNO", "E-1").getGuid();
		List<String> rows = new ArrayList<String>();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + home.resolve("db.sqlite"));
				ResultSet rs = c.createStatement().executeQuery("SELECT guid, name, price FROM items ORDER BY price"))
		{
			while (rs.next())
				rows.add(rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getDouble(3));
		}
		// Two table rows give two records, ordered by price, each carrying the guid of the one
		// stored object; getDouble reads 1.50 as 1.5.
		assertEquals(List.of(guid + "|Pen|1.5", guid + "|Ink|2.25"), rows);
	}

	@Test
	void databaseUpdateSetsAMissingValueToNull() throws Exception
	{
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + home.resolve("db.sqlite")))
		{
			c.createStatement().execute("CREATE TABLE notes (invno TEXT, note TEXT)");
			c.createStatement().execute("INSERT INTO notes VALUES ('U-1', 'old')");
		}
		// UPDATE by invno: the meta file has no Note key, so the U-1 row gets note NULL instead of
		// keeping 'old'.
		ImportDir dir = importDir("<rule docType=\"Invoice\"><mapping source=\"{InvoiceNo}\" destination=\"INVNO\"/><database dataSource=\"db\" table=\"notes\" mode=\"UPDATE\">"
				+ "<field source=\"{InvoiceNo}\" destination=\"invno\" primaryKey=\"true\"/><field source=\"{Note}\" destination=\"note\"/></database></rule>");
		meta("upd", "", "InvoiceNo", "U-1");

		run(dir);

		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + home.resolve("db.sqlite"));
				ResultSet rs = c.createStatement().executeQuery("SELECT count(*) FROM notes WHERE note IS NULL"))
		{
			assertEquals(1, rs.getInt(1));
		}
	}

	/** an INSERT or UPDATE the database refuses (no such table) fails the meta file */
	@Test
	void databaseStatementThatFailsIsAnError() throws Exception
	{
		// Each mode rewrites the configuration and gets its own import dir and meta file name; the
		// table missing is never created, so both statements fail.
		for (String mode : new String[] { "INSERT", "UPDATE" })
		{
			ImportDir dir = importDir("<rule docType=\"Invoice\"><mapping source=\"{InvoiceNo}\" destination=\"INVNO\"/><database dataSource=\"db\" table=\"missing\" mode=\"" + mode + "\">"
					+ "<field source=\"{InvoiceNo}\" destination=\"invno\" primaryKey=\"true\"/><field source=\"x\" destination=\"note\"/></database></rule>");
			meta(mode, "", "InvoiceNo", "F-" + mode);

			// Calls runActions directly, since run() would demand zero errors.
			ImportDirThreadImpl.runActions(dir);

			assertEquals(1, dir.getErrorCount(), mode);
			assertTrue(home.resolve("job").resolve(mode + ".xml.err").toFile().isFile(), mode);
		}
	}

	@Test
	void workflowIsCompiledWithTheFailOverNodeUserAndRights() throws Exception
	{
		// Node 1 goes to {Clerk}, here nobody, who is not a seeded user, so failUser bernd takes
		// it; rights give the flow an ACL entry for FTP-Users. The second workflow's condition
		// !false evaluates to false, so it is never started.
		ImportDir dir = importDir("<rule docType=\"Invoice\"><mapping source=\"{InvoiceNo}\" destination=\"INVNO\"/>"
				+ "<workflow template=\"Approval\" name=\"Approve {InvoiceNo}\" rights=\"R:FTP-Users\">"
				+ "<node id=\"1\" user=\"{Clerk}\" failUser=\"bernd\"/></workflow>"
				+ "<workflow template=\"Approval\" name=\"never\" condition=\"!false\"/></rule>");
		meta("wf", "", "InvoiceNo", "W-1", "Clerk", "nobody");

		run(dir);

		FindWorkflowInfo info = new FindWorkflowInfo();
		info.setName("Approve W-1");
		WFDiagram[] flows = XMLImportActionTest.repository(URL).getIx().ix().findFirstWorkflows(info, 10, WFDiagramC.mbAll).getWorkflows();
		assertEquals(1, flows.length);
		assertEquals(find("INVNO", "W-1").getId(), XMLImportActionTest.repository(URL).getSordId(flows[0].getObjId()));
		List<String> users = new ArrayList<String>();
		for (WFNode node : flows[0].getNodes())
			users.add(node.getId() + ":" + node.getUserName());
		// Node 1 has the fail-over user, and node 2 keeps bernd from the template.
		assertEquals(List.of("1:bernd", "2:bernd"), users);
		assertEquals("FTP-Users", flows[0].getAclItems()[0].getName());
		info.setName("never");
		assertEquals(0, XMLImportActionTest.repository(URL).getIx().ix().findFirstWorkflows(info, 10, WFDiagramC.mbAll).getWorkflows().length);
	}

	@Test
	void mapDataIsWrittenToTheObjectsMap() throws Exception
	{
		// primaryKey INVNO makes the second run update the same object, so the map must hold the
		// second values: TOTAL 12, and TEXT "12 EUR" from the expression.
		ImportDir dir = importDir("<rule docType=\"Invoice\" primaryKey=\"INVNO\"><mapping source=\"{InvoiceNo}\" destination=\"INVNO\"/>"
				+ "<mapData source=\"{Total}\" destination=\"TOTAL\"/><mapData source=\"!'{Total}' + ' EUR'\" destination=\"TEXT\"/></rule>");
		meta("map", "", "InvoiceNo", "M-1", "Total", "10");
		run(dir);
		meta("map", "", "InvoiceNo", "M-1", "Total", "12");
		run(dir);

		Map<String, String> map = new HashMap<String, String>();
		// Reads the map "objekte" of the object found by INVNO M-1.
		for (KeyValue kv : XMLImportActionTest.repository(URL).getIx().ix().checkoutMap("objekte", find("INVNO", "M-1").getGuid(), null, LockC.NO).getItems())
			map.put(kv.getKey(), kv.getValue());
		assertEquals(Map.of("TOTAL", "12", "TEXT", "12 EUR"), map);
	}

	@Test
	void structureTreeAndAutoIndexFileTheDocument() throws Exception
	{
		// The first rule takes files named tree*; the second takes everything else and files it by
		// the mask index ¶Customers¶[CUSTOMER]. In the tree, the folder marked parent receives the
		// document and the other leaves receive references, as the assertions below check.
		ImportDir dir = importDir("<rule docType=\"Invoice\" shortName=\"INVNO\" matchFileName=\"tree*\"><mapping source=\"{InvoiceNo}\" destination=\"INVNO\"/>"
				+ "<structureTree><folder name=\"Archive\"><folder name=\"{Year}\" parent=\"true\"><folder name=\"{Month}\"/></folder>"
				+ "<folder name=\"{Empty}\"/></folder><folder name=\"By customer\"><folder name=\"{Customer}\"/></folder></structureTree></rule>"
				+ "<rule docType=\"Invoice\" structuresMode=\"ELOAutoIndex\"><mapping source=\"{InvoiceNo}\" destination=\"INVNO\"/>"
				+ "<mapping source=\"{Customer}\" destination=\"CUSTOMER\"/></rule>");
		// Empty has an empty value; the test checks only the leaves whose names have values.
		meta("tree", "", "InvoiceNo", "T-1", "Year", "2024", "Month", "05", "Customer", "ACME", "Empty", "");
		meta("auto", "", "InvoiceNo", "A-1", "Customer", "Globex");

		run(dir);

		ELOIXWrapper ix = XMLImportActionTest.repository(URL);
		Sord tree = find("INVNO", "T-1");
		assertEquals("/Archive/2024", path(tree));
		// the other leaves hold references to the document
		assertEquals(tree.getGuid(), ix.lookupRepositoryPath("/Archive/2024/05/T-1", "/", false));
		assertEquals(tree.getGuid(), ix.lookupRepositoryPath("/By customer/ACME/T-1", "/", false));
		// A-1 lands in Customers/Globex from the Invoice mask index with CUSTOMER Globex.
		assertEquals("/Customers/Globex", path(find("INVNO", "A-1")));
	}

	/** The business object Customer (Number, Name) and its mapping c0 with the mapping's attributes and the import of Name. */
	private static String customer(String mappingAttributes, String nameImport)
	{
		// The ids tie the mapping to the object and each mapping property to its business-object
		// property. Number imports CustNo in upper case and exports to CUSTNO; Name imports
		// nameImport and exports to CUSTNAME.
		return "<businessObject id=\"00000000-0000-0000-0000-0000000000b0\" name=\"Customer\">"
				+ "<property id=\"00000000-0000-0000-0000-0000000000b1\" name=\"Number\"/><property id=\"00000000-0000-0000-0000-0000000000b2\" name=\"Name\"/></businessObject>"
				+ "<businessObjectMapping id=\"00000000-0000-0000-0000-0000000000c0\" object=\"00000000-0000-0000-0000-0000000000b0\"" + mappingAttributes + ">"
				+ "<property property=\"00000000-0000-0000-0000-0000000000b1\" import=\"!'{CustNo}'.toUpperCase()\" export=\"CUSTNO\"/>"
				+ "<property property=\"00000000-0000-0000-0000-0000000000b2\" import=\"" + nameImport + "\" export=\"CUSTNAME\"/></businessObjectMapping>";
	}

	@Test
	void businessObjectMappingGivesMaskValuesAndFolderKeywording() throws Exception
	{
		String bo = customer(" mask=\"Customer\"", "{CustName}");
		// With no docType, the mapping with mask Customer gives both the ACME folder and the
		// document the Customer mask; the short name expression gives "Invoice ACME".
		ImportDir dir = importDir("<rule businessObjectMapping=\"00000000-0000-0000-0000-0000000000c0\" shortName=\"!'Invoice ' + '{CustName}'\">" + bo
				+ "<mapping source=\"{Customer.Number}\" destination=\"CUSTNO\"/><mapping source=\"{Customer.Name}\" destination=\"CUSTNAME\"/>"
				+ "<structureTree><folder name=\"Customers\"><folder name=\"{Customer.Name}\" businessObjectMapping=\"00000000-0000-0000-0000-0000000000c0\"/>"
				+ "</folder></structureTree></rule>");
		meta("bo", "", "CustNo", "k7", "CustName", "ACME");

		run(dir);

		Sord folder = sord(XMLImportActionTest.repository(URL).lookupRepositoryPath("/Customers/ACME", "/", false));
		assertEquals("Customer", folder.getMaskName());
		// k7 from the meta file becomes K7 through toUpperCase in the mapping.
		assertEquals(Map.of("CUSTNO", "K7", "CUSTNAME", "ACME"), keys(folder));
		Sord doc = sord(XMLImportActionTest.repository(URL).lookupRepositoryPath("/Customers/ACME/Invoice ACME", "/", false));
		assertEquals("Customer", doc.getMaskName());
		assertEquals(Map.of("CUSTNO", "K7", "CUSTNAME", "ACME"), keys(doc));
	}

	@Test
	void businessObjectMappingWithoutMaskKeepsTheFolderMask() throws Exception
	{
		// Same mapping without a mask attribute, so the folder is expected to keep Basic entry.
		ImportDir dir = importDir("<rule docType=\"Customer\" shortName=\"{CustNo}\">" + customer("", "{CustName}")
				+ "<structureTree><folder name=\"{CustName}\" businessObjectMapping=\"00000000-0000-0000-0000-0000000000c0\"/></structureTree></rule>");
		meta("nomask", "", "CustNo", "k8", "CustName", "Initech");

		run(dir);

		Sord folder = sord(XMLImportActionTest.repository(URL).lookupRepositoryPath("/Initech", "/", false));
		assertEquals("Basic entry", folder.getMaskName());
	}

	@Test
	void businessObjectPropertyWithoutValueGivesAnEmptyKey() throws Exception
	{
		// Name's import is CustName without braces, and the meta file has no CustName key; the
		// expected key is present but empty.
		ImportDir dir = importDir("<rule docType=\"Customer\" shortName=\"{CustNo}\">" + customer(" mask=\"Customer\"", "CustName")
				+ "<structureTree><folder name=\"Nameless\" businessObjectMapping=\"00000000-0000-0000-0000-0000000000c0\"/></structureTree></rule>");
		meta("novalue", "", "CustNo", "k9");

		run(dir);

		Sord folder = sord(XMLImportActionTest.repository(URL).lookupRepositoryPath("/Nameless", "/", false));
		assertEquals(Map.of("CUSTNO", "K9", "CUSTNAME", ""), keys(folder));
	}

	@Test
	void postponedDocumentClosesTheDataSourceConnection() throws Exception
	{
		// With no = 1 the condition 0 = 1 fails, so the query returns no row.
		Files.writeString(Files.createDirectories(home.resolve("conf/Queries")).resolve("none.sql"), "SELECT 1 WHERE 0 = {no}");
		// docFileName {Scan} names later.pdf, which is never written, so the meta file stays
		// postponed, as the next assertion checks.
		ImportDir dir = importDir("<rule docType=\"Invoice\" docFileName=\"{Scan}\"><dataService type=\"JDBC\" dataSource=\"db\">"
				+ "<parameter name=\"query\" value=\"none.sql\"/><parameter name=\"no\" value=\"{CustNo}\"/></dataService></rule>",
				"", "<param name=\"dataserviceurl\">jdbc</param>", "");
		meta("late", "", "CustNo", "1", "Scan", "later.pdf");

		ImportDirThreadImpl.runActions(dir);

		assertTrue(home.resolve("job/late.xml").toFile().isFile());
		// Lists this process's open file descriptors on Linux; after the postponed run, none may
		// still link to db.sqlite.
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Path.of("/proc/self/fd")))
		{
			for (Path fd : fds)
				assertFalse(fd.toFile().exists() && Files.readSymbolicLink(fd).equals(home.resolve("db.sqlite")), "open: " + fd);
		}
	}

	@Test
	void primaryKeyOnAnAspectFieldUpdatesTheObject() throws Exception
	{
		// ORDER.0.NO is searched as ORDER.*.NO with the value of [ORDER.NO]
		ImportDir dir = importDir("<rule docType=\"Order\" primaryKey=\"ORDER.0.NO\"><mapping source=\"{No}\" destination=\"ORDER.0.NO\"/>"
				+ "<mapping source=\"{No}\" destination=\"ORDER.NO\"/><mapping source=\"{Note}\" destination=\"NOTE\"/></rule>");
		meta("order", "", "No", "O-1", "Note", "first");
		// A second run with the same ORDER.0.NO value must update rather than add, so the search
		// then finds one Order, whose NOTE is second.
		run(dir);
		meta("order", "", "No", "O-1", "Note", "second");
		run(dir);

		String[] guids = XMLImportActionTest.repository(URL).findIdsByIndex(new String[] { "ORDER.0.NO" }, new String[] { "O-1" }, "Order", null);
		assertEquals(1, guids.length);
		assertEquals("second", keys(sord(guids[0])).get("NOTE"));
	}
}
