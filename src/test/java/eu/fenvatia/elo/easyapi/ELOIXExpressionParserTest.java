/*
 * Checks the script side of the expression parser. Expressions starting with "!" run as script
 * code after the placeholders of an ExpressionDictionary are filled in. Event functions of an
 * added script are called by name, with a script variable bound to a Java map.
 */
package eu.fenvatia.elo.easyapi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import eu.fenvatia.parsers.ExpressionDictionary;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class ELOIXExpressionParserTest {

	@Test
	void scriptExpressionCallsUserFunction() throws Exception
	{
		ELOIXExpressionParser parser = new ELOIXExpressionParser(null);
		// With gross 119 and rate 19 this gives round(119 / 1.19 * 100) / 100 = round(10000) / 100
		// = 100.
		parser.addScriptCode("function net(gross, rate) { return Math.round(gross / (1 + rate / 100) * 100) / 100; }");

		ExpressionDictionary dic = new ExpressionDictionary();
		// Stored as {Gross} but written as {gross} in the first expression, so that assertion also
		// relies on placeholder lookup ignoring case.
		dic.put("{Gross}", "119");
		dic.put("<rate>", 19);
		dic.put("[name]", "ACME");

		assertEquals(100, ((Number) parser.eval("!net({gross}, <rate>)", dic)).intValue());
		assertEquals("ACME Corp", parser.eval("!'[name] Corp'", dic));
		assertArrayEquals(new Object[] { "ACME", 2 }, (Object[]) parser.eval("![[name], 1 + 1]", dic));
		// Code added through addScriptCode must not show up in getScript.
		assertNull(parser.getScript());
	}

	@Test
	void eventScriptSeesContextObject() throws Exception
	{
		ELOIXExpressionParser parser = new ELOIXExpressionParser(null);
		parser.addScript("function sessionStart() { ctx.put('started', 'yes'); }\r\n"
				+ "function onCreateUpdateStructure(eleCtx) { ctx.put('element', eleCtx.get('name')); }\r\n");

		Map<String, Object> ctx = new HashMap<String, Object>();
		Map<String, Object> element = new HashMap<String, Object>();
		element.put("name", "Invoices");
		parser.setScriptVariable("ctx", ctx);

		parser.callEventMethod("sessionStart", null, LoggerFactory.getLogger(getClass()));
		parser.callEventMethod("onCreateUpdateStructure", element, LoggerFactory.getLogger(getClass()));
		// The script has no function of this name, so the test passes only if calling a missing
		// event method does not throw.
		parser.callEventMethod("afterProcessSingleEntry", null, LoggerFactory.getLogger(getClass()));

		assertEquals("yes", ctx.get("started"));
		assertEquals("Invoices", ctx.get("element"));
	}
}
