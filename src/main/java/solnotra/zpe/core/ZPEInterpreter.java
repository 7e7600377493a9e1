/*
 * Runs a small scripting language in two phases. The constructor splits the code into tokens,
 * using the editors' CodeSyntaxModel for comments, strings and $variables and a regular expression
 * for the rest. It then parses them by recursive descent into closures, registering each function
 * definition in a map as it goes. run stores the host's environment and named variables in fields
 * that the closures read, and executes the program against a fresh map of $variables. Parse errors
 * are CompileExceptions and run-time errors RuntimeExceptions, each naming a token's line.
 */
package solnotra.zpe.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import solnotra.codeeditor.CodeSyntaxModel;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEType;

/**
 * Parses a whole script (the subset in SCRIPT.md) into a tree of closures, each holding its parsed
 * children, and runs it by walking that tree. Script values are Double, String, Boolean, null and
 * whatever the host's objects and native methods hand back.
 */
final class ZPEInterpreter
{
	/** A parsed expression: its value in a scope of $variables. */
	private interface Expr
	{
		Object eval(Map<String, Object> scope);
	}

	/** A parsed statement: a Return when a return statement ran in it, otherwise null. */
	private interface Stmt
	{
		Return exec(Map<String, Object> scope);
	}

	/**
	 * Wraps the value so a return of null still differs from a statement that returned nothing;
	 * blocks and loops pass it up until a function call unwraps it.
	 */
	private record Return(Object value)
	{
	}

	/** kind is "num", "str", "var" (text with its $), "lit", "name", "op" (newline too) or "eof". */
	private record Token(String kind, String text, int line)
	{
	}

	private record Function(List<String> parameters, Stmt body)
	{
	}

	// What the syntax model leaves as plain text: newlines, blanks, numbers, names and operators.
	private static final Pattern LEXEME = Pattern.compile("(\\n)|[^\\S\\n]+|(\\d+(?:\\.\\d+)?)"
			+ "|([\\p{L}_][\\p{L}\\p{Nd}_]*)|(->|[=!<>]=|&&|\\|\\||\\+\\+|--|[-+*/%!<>=(){},;])");
	/** The token kind of each group of LEXEME; blanks match no group. */
	private static final String[] KINDS = {null, "op", "num", "name", "op"};
	/** Binary operators, lowest precedence first. */
	private static final List<List<String>> LEVELS = List.of(List.of("||"), List.of("&&"),
			List.of("==", "!="), List.of("<", "<=", ">", ">="), List.of("+", "-"), List.of("*", "/", "%"));

	/**
	 * Shared empty statement for a while loop's missing start and step, a missing else, and
	 * function definitions, which do their work at parse time.
	 */
	private static final Stmt NOTHING = scope -> null;

	private final List<Token> tokens = new ArrayList<>();
	private final Map<String, Function> functions = new HashMap<>();
	private final Stmt program;
	private int position;
	/**
	 * Set by run and read by the closures each time they execute, so they are null until run is
	 * called.
	 */
	private ZPERuntimeEnvironment environment;
	private Map<String, ZPEType> variables;

	/**
	 * Parses the code.
	 *
	 * @throws CompileException at the first syntax error
	 */
	ZPEInterpreter(String code)
	{
		lex(code);
		program = block("");
	}

	void run(ZPERuntimeEnvironment environment, Map<String, ZPEType> variables)
	{
		this.environment = environment;
		this.variables = variables;
		program.exec(new HashMap<>());
	}

	private void lex(String code)
	{
		// Comments, strings and $variables are found by the editors' tokenizer, so the script and
		// its highlighting share one set of lexical rules. Its default quotes and variable
		// delimiter are the script's.
		CodeSyntaxModel model = new CodeSyntaxModel();
		model.setLineCommentMarkers("//");
		model.setBlockCommentMarkers("/*", "*/");
		int offset = 0;
		int line = 1;
		for (CodeSyntaxModel.Span span : model.tokenize(code))
		{
			// offset is read as the start before the second argument adds the span's length, so
			// each span's text is cut in turn.
			String text = code.substring(offset, offset += span.getLength());
			switch (span.getStyle())
			{
				case COMMENT -> { }
				case STRING -> strings(text, line);
				case BOOLEAN -> tokens.add(new Token("lit", text.toLowerCase(), line));
				case VARIABLE ->
				{
					// Adjacent spans of one style come merged, e.g. "$a$b".
					for (String name : text.split("(?=\\$)"))
					{
						tokens.add(new Token("var", name, line));
					}
				}
				default -> scan(text, line);
			}
			// Counted after the span is handled, so a string spanning lines gives its token the
			// line it starts on.
			line += (int) text.chars().filter(character -> character == '\n').count();
		}
		tokens.add(new Token("eof", "", line));
	}

	private void strings(String text, int line)
	{
		// Adjacent strings come as one span, e.g. "a"'b', so it is read string by string.
		for (int index = 0; index < text.length(); index++)
		{
			// The first character is the quote and only the same character closes it, so 'say
			// "hi"' gives say "hi".
			char quote = text.charAt(index);
			StringBuilder value = new StringBuilder();
			while (++index < text.length() && text.charAt(index) != quote)
			{
				char character = text.charAt(index);
				// \n and \t become newline and tab, any other escaped character stands for itself,
				// so \\ is a backslash and "a\" is unterminated.
				if (character == '\\' && index + 1 < text.length())
				{
					character = text.charAt(++index);
					character = character == 'n' ? '\n' : character == 't' ? '\t' : character;
				}
				value.append(character);
			}
			if (index == text.length())
			{
				throw new CompileException("Line " + line + ": unterminated string");
			}
			tokens.add(new Token("str", value.toString(), line));
		}
	}

	private void scan(String text, int line)
	{
		Matcher matcher = LEXEME.matcher(text);
		for (int index = 0; index < text.length(); index = matcher.end())
		{
			// Each match must start at index; blanks other than newline add no token, and a
			// newline becomes a "\n" op token that ends statements. Two-character operators come
			// first in the pattern, so "<=" is one token, and "a.b" fails at '.'.
			if (!matcher.region(index, text.length()).lookingAt())
			{
				throw new CompileException("Line " + line + ": unexpected '" + text.charAt(index) + "'");
			}
			for (int group = 1; group < KINDS.length; group++)
			{
				if (matcher.group(group) != null)
				{
					tokens.add(new Token(KINDS[group], matcher.group(group), line));
				}
			}
			line += matcher.group(1) == null ? 0 : 1;
		}
	}

	private Token peek()
	{
		return tokens.get(position);
	}

	private boolean at(String text)
	{
		// String tokens never count, so a literal such as "}" or an empty string is not taken for
		// punctuation or the eof token.
		return !peek().kind.equals("str") && peek().text.equals(text);
	}

	private boolean accept(String text)
	{
		boolean found = at(text);
		position += found ? 1 : 0;
		return found;
	}

	private Token next()
	{
		return tokens.get(position++);
	}

	private void expect(String text)
	{
		if (!accept(text))
		{
			throw syntax("expected '" + text + "'");
		}
	}

	private Token expectKind(String kind, String what)
	{
		if (!peek().kind.equals(kind))
		{
			throw syntax("expected " + what);
		}
		return next();
	}

	private CompileException syntax(String what)
	{
		return new CompileException("Line " + peek().line + ": " + what);
	}

	private static RuntimeException error(Token at, String what)
	{
		return new RuntimeException("Line " + at.line + ": " + what);
	}

	/** The statements up to end ("}", or "" for the end of the script), which it consumes. */
	private Stmt block(String end)
	{
		List<Stmt> statements = new ArrayList<>();
		for (skipSeparators(); !accept(end); skipSeparators())
		{
			if (at(""))
			{
				throw syntax("expected '" + end + "'");
			}
			statements.add(statement());
			// Statements on one line must be split by ';', e.g. $a = 1 $b = 2 fails here.
			if (!at(end) && !accept("\n") && !accept(";"))
			{
				throw syntax("expected end of statement");
			}
		}
		return scope ->
		{
			for (Stmt statement : statements)
			{
				Return result = statement.exec(scope);
				// A Return stops the block and is handed up, which lets return leave loops and
				// nested blocks.
				if (result != null) { return result; }
			}
			return null;
		};
	}

	private void skipSeparators()
	{
		while (accept("\n") || accept(";")) { }
	}

	/** A braced block, which may start on the next line. */
	private Stmt body()
	{
		while (accept("\n")) { }
		expect("{");
		return block("}");
	}

	private Stmt statement()
	{
		Stmt statement = bareStatement();
		return scope ->
		{
			// Runs before every execution of every statement, nested ones and each loop pass
			// included, but not before a for loop's start and step.
			Runnable action = environment.getTraverseAction();
			if (action != null) { action.run(); }
			return statement.exec(scope);
		};
	}

	private Stmt bareStatement()
	{
		if (accept("if"))
		{
			return ifRest();
		}
		if (accept("while"))
		{
			return loop(NOTHING, condition(), NOTHING, body());
		}
		if (accept("for"))
		{
			expect("(");
			// Start and step must each be an assignment, so an empty part as in for (; ...) is a
			// syntax error.
			Stmt start = assignment();
			expect(";");
			Expr condition = expression();
			expect(";");
			Stmt step = assignment();
			expect(")");
			return loop(start, condition, step, body());
		}
		if (accept("function"))
		{
			// Collected while parsing, so a call may come before the definition.
			String name = expectKind("name", "a function name").text;
			List<String> parameters = list(() -> expectKind("var", "a $variable").text);
			// A later definition of the same name replaces the earlier one for every call, and one
			// inside a block is registered even if the block never runs.
			functions.put(name, new Function(parameters, body()));
			return NOTHING;
		}
		if (accept("return"))
		{
			Expr value = at("\n") || at(";") || at("}") || at("") ? scope -> null : expression();
			return scope -> new Return(value.eval(scope));
		}
		// lex always appends eof, so a var is never the last token and position + 1 is in range.
		if (peek().kind.equals("var") && List.of("=", "++", "--").contains(tokens.get(position + 1).text))
		{
			return assignment();
		}
		Expr expression = expression();
		return scope ->
		{
			expression.eval(scope);
			return null;
		};
	}

	private static Stmt loop(Stmt start, Expr condition, Stmt step, Stmt body)
	{
		return scope ->
		{
			// The scope is the one around the loop, so variables set in it remain afterwards.
			for (start.exec(scope); truth(condition.eval(scope)); step.exec(scope))
			{
				Return result = body.exec(scope);
				if (result != null) { return result; }
			}
			return null;
		};
	}

	/** The rest of an if statement after "if". */
	private Stmt ifRest()
	{
		Expr condition = condition();
		Stmt then = body();
		Stmt otherwise = NOTHING;
		// Newlines are skipped to look for else; without one, position goes back so the block
		// still finds the newline ending this statement, e.g. before $a = 1 on the next line.
		int mark = position;
		while (accept("\n")) { }
		if (accept("else"))
		{
			otherwise = accept("if") ? ifRest() : body();
		}
		else
		{
			position = mark;
		}
		Stmt elseBranch = otherwise;
		return scope -> truth(condition.eval(scope)) ? then.exec(scope) : elseBranch.exec(scope);
	}

	private Expr condition()
	{
		expect("(");
		Expr condition = expression();
		expect(")");
		return condition;
	}

	/** $x = value, $x++ or $x--. */
	private Stmt assignment()
	{
		Token target = expectKind("var", "a $variable");
		if (accept("="))
		{
			Expr value = expression();
			return scope ->
			{
				// Writes only the current scope map, the program's or a function call's own.
				scope.put(target.text, value.eval(scope));
				return null;
			};
		}
		// The step is added to the current value, which must already be a number, e.g. $i++ with
		// $i unset fails with undefined variable.
		double step = accept("++") ? 1 : accept("--") ? -1 : 0;
		if (step == 0)
		{
			throw syntax("expected '='");
		}
		return scope ->
		{
			scope.put(target.text, number(lookup(scope, target), target) + step);
			return null;
		};
	}

	/** Items in parentheses, separated by commas. */
	private <T> List<T> list(Supplier<T> item)
	{
		expect("(");
		List<T> items = new ArrayList<>();
		if (!accept(")"))
		{
			do
			{
				items.add(item.get());
			}
			while (accept(","));
			expect(")");
		}
		return items;
	}

	private Expr expression()
	{
		return binary(0);
	}

	private Expr binary(int level)
	{
		if (level == LEVELS.size())
		{
			return unary();
		}
		Expr left = binary(level + 1);
		// Looping at one level groups equal precedence to the left, e.g. 1 - 2 - 3 gives -4, and
		// recursing to the next level makes 1 + 2 * 3 give 7.
		while (peek().kind.equals("op") && LEVELS.get(level).contains(peek().text))
		{
			Token operator = next();
			Expr first = left;
			Expr second = binary(level + 1);
			left = scope -> operate(operator, first, second, scope);
		}
		return left;
	}

	private Object operate(Token operator, Expr first, Expr second, Map<String, Object> scope)
	{
		Object a = first.eval(scope);
		switch (operator.text)
		{
			// These two evaluate the right side only when needed and return a Boolean, not the
			// operand.
			case "||": return truth(a) || truth(second.eval(scope));
			case "&&": return truth(a) && truth(second.eval(scope));
			default: break;
		}
		Object b = second.eval(scope);
		switch (operator.text)
		{
			case "==": return same(a, b);
			case "!=": return !same(a, b);
			// A string on either side makes + concatenate with text, e.g. "n" + 2 gives "n2".
			case "+": if (a instanceof String || b instanceof String) { return text(a) + text(b); } break;
			default: break;
		}
		// All else needs two numbers; 1 / 0 gives Infinity, and % keeps the left side's sign, e.g.
		// -7 % 3 gives -1.
		double x = number(a, operator);
		double y = number(b, operator);
		return switch (operator.text)
		{
			case "+" -> x + y;
			case "-" -> x - y;
			case "*" -> x * y;
			case "/" -> x / y;
			case "%" -> x % y;
			case "<" -> x < y;
			case "<=" -> x <= y;
			case ">" -> x > y;
			default -> x >= y;
		};
	}

	private Expr unary()
	{
		Token operator = peek();
		if (accept("!"))
		{
			Expr operand = unary();
			return scope -> !truth(operand.eval(scope));
		}
		// "--" is lexed as one token, so --1 fails with expected a value, while - -1 gives 1.
		if (accept("-"))
		{
			Expr operand = unary();
			return scope -> -number(operand.eval(scope), operator);
		}
		return postfix(primary());
	}

	private Expr primary()
	{
		Token token = next();
		switch (token.kind)
		{
			case "num":
				Double number = Double.valueOf(token.text);
				return scope -> number;
			case "str":
				return scope -> token.text;
			case "lit":
				Boolean literal = token.text.equals("null") ? null : Boolean.valueOf(token.text);
				return scope -> literal;
			case "var":
				return scope -> lookup(scope, token);
			case "name":
				if (at("("))
				{
					return call(token, list(this::expression));
				}
				// A bare name is a variable the host handed in, e.g. a linked object's id.
				return scope -> lookup(variables, token);
			default:
				if (!token.text.equals("("))
				{
					// Steps back so the error names the line of the token that is not a value.
					position--;
					throw syntax("expected a value");
				}
				Expr inner = expression();
				expect(")");
				return inner;
		}
	}

	private static Object lookup(Map<String, ?> names, Token name)
	{
		// containsKey is used, so a variable holding null still counts as defined.
		if (!names.containsKey(name.text))
		{
			throw error(name, "undefined variable " + name.text);
		}
		return names.get(name.text);
	}

	/** object->method(args) and object->property after a value. */
	private Expr postfix(Expr value)
	{
		while (accept("->"))
		{
			Token member = expectKind("name", "a method or property name");
			Expr target = value;
			if (at("("))
			{
				List<Expr> arguments = list(this::expression);
				value = scope ->
				{
					if (!(property(target.eval(scope), member) instanceof ZPEObjectNativeMethod method))
					{
						throw error(member, member.text + " is not a method");
					}
					Object[] values = evaluate(arguments, scope);
					count(member, method.getParameterNames().length, values);
					Object result = method.call(values);
					// Numbers from host methods become Double, as number() accepts nothing else,
					// e.g. an Integer 3 becomes 3.0.
					return result instanceof Number n ? n.doubleValue() : result;
				};
			}
			else
			{
				value = scope -> property(target.eval(scope), member);
			}
		}
		return value;
	}

	private static ZPEType property(Object target, Token member)
	{
		if (!(target instanceof ZPEObject object))
		{
			throw error(member, text(target) + " is not an object");
		}
		if (object.getProperty(member.text) == null)
		{
			throw error(member, object.getId() + " has no property " + member.text);
		}
		return object.getProperty(member.text);
	}

	private Expr call(Token name, List<Expr> arguments)
	{
		return scope ->
		{
			Object[] values = evaluate(arguments, scope);
			// print and exit are handled before the function map, so a script function with either
			// name is never called.
			switch (name.text)
			{
				case "print":
					// Values are joined by single spaces, e.g. "lamp at" and 25.0 print as lamp at
					// 25; no arguments print an empty line.
					environment.getOut().println(Arrays.stream(values).map(ZPEInterpreter::text)
							.collect(Collectors.joining(" ")));
					return null;
				case "exit":
					if (values.length > 1)
					{
						throw error(name, "exit expects 0 or 1 arguments, got " + values.length);
					}
					throw new ExitHalt(values.length == 0 ? "" : text(values[0]));
				default:
					break;
			}
			Function function = functions.get(name.text);
			if (function == null)
			{
				throw error(name, "undefined function " + name.text);
			}
			count(name, function.parameters.size(), values);
			// Each call has its own scope, holding its parameters.
			Map<String, Object> local = new HashMap<>();
			for (int index = 0; index < values.length; index++)
			{
				local.put(function.parameters.get(index), values[index]);
			}
			// The callee sees only its parameters, not the caller's $variables, and a body that
			// ends without return gives null.
			Return result = function.body.exec(local);
			return result == null ? null : result.value;
		};
	}

	private static Object[] evaluate(List<Expr> arguments, Map<String, Object> scope)
	{
		return arguments.stream().map(argument -> argument.eval(scope)).toArray();
	}

	private static void count(Token name, int expected, Object[] values)
	{
		if (values.length != expected)
		{
			throw error(name, name.text + " expects " + expected + " arguments, got " + values.length);
		}
	}

	private static double number(Object value, Token at)
	{
		// Only Double counts as a number, so a boolean or string in arithmetic fails here.
		if (!(value instanceof Double number))
		{
			throw error(at, "not a number: " + text(value));
		}
		return number;
	}

	/** A condition is true unless it is false, null, 0 or "". */
	private static boolean truth(Object value)
	{
		// -0 is false too, as -0 == 0, while NaN, "0" and any object are true.
		return !(value == null || Boolean.FALSE.equals(value) || "".equals(value)
				|| value instanceof Double number && number == 0);
	}

	/** Numbers compare by value (so 0 == -0), other values with equals. */
	private static boolean same(Object a, Object b)
	{
		// NaN never equals itself, and a number never equals a string, e.g. 1 == "1" is false.
		return a instanceof Double x && b instanceof Double y ? x.doubleValue() == y : Objects.equals(a, b);
	}

	/** Whole numbers print without a decimal part. */
	private static String text(Object value)
	{
		// longValue clamps large values, so 1e18 prints as 1000000000000000000 but 1e20 as 1.0E20;
		// NaN and Infinity print as such.
		return value instanceof Double number && number == number.longValue()
				? Long.toString(number.longValue()) : String.valueOf(value);
	}
}
