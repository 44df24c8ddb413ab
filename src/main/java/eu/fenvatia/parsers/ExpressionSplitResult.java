package eu.fenvatia.parsers;

/**
 * Result of {@link ExpressionParser#splitExpression}: the inner expression runs once per table
 * row, the outer expression (null without an array function around the inner one) gets all row
 * results as an array in the inner placeholder.
 */
public class ExpressionSplitResult {

	public String InnerExpression = null;
	public String OuterExpression = null;
}
