/*
 * Checks the CodeSyntaxModel tokenizer directly, without any widget, by printing its spans back as
 * the source text each one covers.
 */
package solnotra.codeeditor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CodeSyntaxModelTest
{
	private final CodeSyntaxModel model = new CodeSyntaxModel();

	/** Shows each span as its style and the text it covers, e.g. "NORMAL(a )COMMENT(// x)". */
	private String spans(String source)
	{
		StringBuilder out = new StringBuilder();
		int at = 0;
		for (CodeSyntaxModel.Span span : model.tokenize(source))
		{
			// Spans carry only a style and a length, so at walks through the source; the spans
			// must cover it in order, or text goes missing or the substring runs past the end and
			// throws.
			out.append(span.getStyle()).append('(').append(source, at, at += span.getLength()).append(')');
		}
		return out.toString();
	}

	@Test
	void commentsAndStrings()
	{
		model.setLineCommentMarkers("//");
		model.setBlockCommentMarkers("/*", "*/");
		assertEquals("NORMAL(a )COMMENT(// \"q\" $v)NORMAL(\n)COMMENT(/*/ b\n*/)NORMAL(c )COMMENT(/* open)",
				spans("a // \"q\" $v\n/*/ b\n*/c /* open"));
		assertEquals("STRING(\"a\\\"b\")NORMAL( )STRING('it\\'s \"x\"')NORMAL( )STRING(\"// no\")NORMAL( )STRING(\"open\\)",
				spans("\"a\\\"b\" 'it\\'s \"x\"' \"// no\" \"open\\"));
	}

	@Test
	void variablesKeywordsBooleansAndMerging()
	{
		model.addKeyword("if", CodeSyntaxModel.Style.KEYWORD);
		model.addKeyword("true", CodeSyntaxModel.Style.TYPE);
		// $ starts a variable only before a letter. Keywords match whole words with case; the
		// words false and null are booleans in any case unless a keyword entry claims them, as it
		// does for true.
		assertEquals("VARIABLE($ab)NORMAL( $1 x)VARIABLE($y_2)NORMAL( )SPECIAL(@#)NORMAL( a b)",
				spans("$ab $1 x$y_2 @# a b"));
		assertEquals("KEYWORD(if)NORMAL( iffy IF )BOOLEAN(FALSE)NORMAL( )TYPE(true)NORMAL( )BOOLEAN(Null)",
				spans("if iffy IF FALSE true Null"));
		// Empty input yields no spans.
		assertEquals("", spans(""));
	}
}
