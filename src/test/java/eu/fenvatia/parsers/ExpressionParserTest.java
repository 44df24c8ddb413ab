/*
 * Checks which strings count as expressions and how templates are filled from a dictionary whose
 * keys ignore case. Unknown tokens stay in the text, while a lone token yields its raw value. An
 * array function is split into an inner part, evaluated once per row, and an outer part evaluated
 * over all row values.
 */
package eu.fenvatia.parsers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class ExpressionParserTest {

	@Test
	void isExpressionTellsLiteralsFromTemplates()
	{
		// Plain text, # date patterns and numbers are literals; braces, square or angle brackets,
		// or a leading ! make an expression.
		assertFalse(ExpressionParser.isExpression("Invoice"));
		assertFalse(ExpressionParser.isExpression("#yyyy\\#MM"));
		assertFalse(ExpressionParser.isExpression("12"));
		assertTrue(ExpressionParser.isExpression("Invoice {InvoiceNo} for [customer]"));
		assertTrue(ExpressionParser.isExpression("<total>"));
		assertTrue(ExpressionParser.isExpression("!1 + 1"));
	}

	@Test
	void templatesAndSingleTokens() throws Exception
	{
		ExpressionDictionary dic = new ExpressionDictionary();
		Date xdate = new Date(1700000000000L);
		dic.put("{invoiceno}", "4711");
		dic.put("[Customer]", "ACME");
		dic.put("{$XDate}", xdate);

		// keys compare without regard to case; unknown tokens stay
		assertEquals("Invoice 4711 for ACME {nothing}", ExpressionParser.EvalAsString("Invoice {InvoiceNo} for [customer] {nothing}", dic));
		// exactly one token yields the value itself
		assertSame(xdate, new ExpressionParser().eval("{$xdate}", dic));
		// A lone unknown token gives null, whereas inside a template it stays as written.
		assertNull(ExpressionParser.Eval("[missing]", dic));
	}

	@Test
	void tableExpressionWithArrayFunction() throws Exception
	{
		String exp = "SUM({Items::Price})";
		// The function's argument is cut out and replaced by the given placeholder.
		ExpressionSplitResult split = ExpressionParser.splitExpression(exp, ExpressionParser.ARRAY_FUNCTIONS, "{InnerValue}");
		assertEquals("{Items::Price}", split.InnerExpression);
		assertEquals("SUM({InnerValue})", split.OuterExpression);

		// as the importer does: the inner part once per row, the outer part over all row values
		ExpressionParser parser = new ExpressionParser();
		ExpressionDictionary dic = new ExpressionDictionary();
		List<Object> rowValues = new ArrayList<Object>();
		for (String price : new String[] { "10.50", "4.25", "5" })
		{
			// The same key is overwritten for each row, and it is written in lower case while the
			// expression says {Items::Price}.
			dic.put("{items::price}", price);
			rowValues.add(parser.eval(split.InnerExpression, dic));
		}
		ExpressionDictionary outer = new ExpressionDictionary();
		// The placeholder is bound to an Object[] that holds the three row values.
		outer.put("{InnerValue}", rowValues.toArray(new Object[0]));

		// 10.50 + 4.25 + 5 = 19.75, returned as a Double.
		assertEquals(19.75, parser.eval(split.OuterExpression, outer));
		// Text mixed with a function yields a string, and the maximum 10.50 is printed as 10.5.
		assertEquals("Max 10.5", parser.eval("Max MAX({InnerValue})", outer));
		// JOIN keeps each value's own text, so 10.50 stays as written.
		assertEquals("10.50|4.25|5", parser.eval("JOIN({InnerValue}, \"|\")", outer));
	}
}
