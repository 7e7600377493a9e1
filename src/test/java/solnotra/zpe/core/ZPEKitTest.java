/*
 * Runs scripts end to end through ZPEKit.interpret against one linked object, door, whose native
 * methods count and report openings, and checks what print wrote to a captured stream. JUnit makes
 * a fresh instance for each test, so out, opened and the variables map start empty or at zero. run
 * returns everything written so far, not just the last script's output. The error tests compare
 * exact messages that carry the one-based script line, so their wording is part of what is
 * checked.
 */
package solnotra.zpe.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEType;

class ZPEKitTest
{
	/**
	 * Uses each main construct once; the door is opened once, so isOpen is true and the if takes
	 * its first branch.
	 */
	private static final String EXAMPLE = """
			// open the door and report
			$count = 0
			function greet($name) { return "Hello, " + $name }
			print(greet("macro"))
			door->open()
			if (door->isOpen()) { print("door is open") } else { print("still shut") }
			for ($i = 1; $i <= 3; $i++) { $count = $count + $i }
			print("total", $count)      // prints: total 6
			""";

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final ZPERuntimeEnvironment environment = new ZPERuntimeEnvironment();
	private final Map<String, ZPEType> variables = new HashMap<>();
	private int opened;

	ZPEKitTest()
	{
		environment.setOut(new PrintStream(out, true));
		ZPEObject door = new ZPEObject("door");
		// open returns the old count through opened++, and isOpen returns a Boolean. twice reads
		// its argument as a Double, since numbers arrive that way, and returns an int.
		door.addProperty("open", method(arguments -> opened++));
		door.addProperty("isOpen", method(arguments -> opened > 0));
		// twice declares one parameter name, which is how its call is checked for exactly one
		// argument.
		door.addProperty("twice", method(arguments -> (int) (2 * (Double) arguments[0]), "x"));
		// frame is an object property, not a method, so door->frame() fails while door->frame
		// compares equal to itself.
		door.addProperty("frame", new ZPEObject("frame"));
		variables.put("door", door);
	}

	/**
	 * Wraps a lambda as a native method; with no names given, the parameters array is empty and
	 * the method takes no arguments.
	 */
	private static ZPEObjectNativeMethod method(Function<Object[], Object> body, String... parameters)
	{
		return new ZPEObjectNativeMethod()
		{
			public String[] getParameterNames()
			{
				return parameters;
			}

			public Object call(Object... arguments)
			{
				return body.apply(arguments);
			}
		};
	}

	private String run(String code)
	{
		// interpret ignores the argument array and both flags, so only the environment, the code
		// and the variables matter here.
		ZPEKit.interpret(environment, code, new ZPEType[0], false, variables, false);
		return out.toString();
	}

	private String error(String code)
	{
		// Any RuntimeException counts, so runtime errors and CompileException are both covered.
		return assertThrows(RuntimeException.class, () -> run(code)).getMessage();
	}

	@Test
	void runsTheExample()
	{
		assertEquals("Hello, macro\ndoor is open\ntotal 6\n", run(EXAMPLE));
		assertEquals(1, opened);
		// validateCode only parses, so opened and out stay as the run left them.
		assertTrue(ZPEKit.validateCode(EXAMPLE));
	}

	@Test
	void syntaxErrorStopsBeforeAnythingRuns()
	{
		CompileException exception = assertThrows(CompileException.class, () -> run("print(1)\n\nprint((2)\n"));
		assertEquals("Line 3: expected ')'", exception.getMessage());
		assertEquals("", out.toString());
	}

	@Test
	void exitHaltsWithItsMessage()
	{
		// exit stops the script with its argument as the message: print(1) has already written,
		// and print(2) never runs. With no argument the message is empty.
		assertEquals("bye", assertThrows(ExitHalt.class, () -> run("print(1)\nexit('bye')\nprint(2)")).getMessage());
		assertEquals("1\n", out.toString());
		assertEquals("", assertThrows(ExitHalt.class, () -> run("exit()")).getMessage());
	}

	@Test
	void traverseActionRunsBeforeEachStatement()
	{
		int[] count = {0};
		environment.setTraverseAction(() -> count[0]++);
		run("$a = 0\nwhile ($a < 2) { $a++ }");
		// Four statements run: the assignment, the while, and the $a++ body twice; checks of the
		// loop condition do not count.
		assertEquals(4, count[0]);
	}

	@Test
	void precedenceAndUnary()
	{
		// Whole results print without a fraction, and 7 % 4 - 10 / 4 is 3 - 2.5 = 0.5. !0 is true
		// because 0 is falsy, and == binds looser than < and !, so !1 == false is true.
		assertEquals("7 9 6 0.5 true true true true\n",
				run("print(1 + 2 * 3, (1 + 2) * 3, -2 * -3, 7 % 4 - 10 / 4, !0, !1 == false, 1 < 2 == true, false && false || true)"));
	}

	@Test
	void plusJoinsWhenEitherSideIsAString()
	{
		// + groups from the left: 'a' + 1 gives "a1" and then "a12", while 1 + 2 makes 3 before
		// 'a' is reached; null and true join as their words.
		assertEquals("a12 3a xnulltrue 1.5\n", run("print('a' + 1 + 2, 1 + 2 + 'a', 'x' + null + true, 1.5 + '')"));
	}

	@Test
	void truthinessAndShortCircuit()
	{
		// 0, the empty string, null and false are falsy, while "0", -1 and a linked object are
		// truthy. && and || skip their right side here, so exit is never called.
		assertEquals("falsy\ntruthy\nfalse true\n", run("""
				if (0 || "" || null || false) { print("wrong") }
				else { print("falsy") }
				if ("0" && -1 && door) { print("truthy") }
				print(false && exit("evaluated"), true || exit("evaluated"))
				"""));
	}

	@Test
	void equalityComparesNumbersByValueAndOthersWithEquals()
	{
		// '1' == 1 is false, so strings and numbers are never converted for ==; null equals only
		// null, and the same property object equals itself.
		assertEquals("true true true false true true true\n",
				run("print(0 == -0, 1 == 1.0, 'a' == \"a\", '1' == 1, null == null, null != false, door->frame == door->frame)"));
	}

	@Test
	void nativeMethodsGetDoublesAndTheirNumbersComeBackAsNumbers()
	{
		// twice gets 1.5 as a Double and returns the int 3, which the script treats as the number
		// 3, so adding 1 prints 4.
		assertEquals("4\n", run("print(door->twice(1.5) + 1)"));
	}

	@Test
	void functionsReturnRecurseAndAreHoisted()
	{
		// fact is called before it is defined; a return inside a while leaves the function at
		// once, and a bare return yields null.
		assertEquals("120\n4 null\n", run("""
				print(fact(5))
				function fact($n) { if ($n <= 1) { return 1 }; return fact($n - 1) * $n }
				function early($x)
				{
					while (true) { return $x }
					print("never")
				}
				function nothing() { return }
				print(early(4), nothing())
				"""));
	}

	@Test
	void loopsAndIncrements()
	{
		// Loop variables outlive their loop, so $i is 0 after the for; $s + $j joins "" with the
		// numbers into "123".
		assertEquals("3\n2\n1\n123 0\n", run("""
				for ($i = 3; $i > 0; $i--) { print($i) }
				$s = ""; $j = 0
				while ($j < 3) { $j++; $s = $s + $j }
				print($s, $i)
				"""));
	}

	@Test
	void runtimeErrorsNameWhatAndTheLine()
	{
		assertEquals("Line 3: undefined variable $x", error("/* two\nlines */\nprint($x)"));
		assertEquals("Line 1: undefined variable window", error("window->open()"));
		// A variable assigned inside a function is not visible after the call returns.
		assertEquals("Line 3: undefined variable $y", error("function set() { $y = 1 }\nset()\nprint($y)"));
		assertEquals("Line 1: undefined function nope", error("nope()"));
		assertEquals("Line 1: frame is not a method", error("door->frame()"));
		assertEquals("Line 1: door has no property nope", error("door->nope"));
		assertEquals("Line 1: 1 is not an object", error("$a = 1; $a->b()"));
		// Arity comes from a script function's parameters and from a native method's parameter
		// names; exit takes 0 or 1 arguments.
		assertEquals("Line 2: f expects 1 arguments, got 0", error("function f($a) { }\nf()"));
		assertEquals("Line 1: open expects 0 arguments, got 1", error("door->open(1)"));
		assertEquals("Line 1: exit expects 0 or 1 arguments, got 2", error("exit(1, 2)"));
		// Operators other than + need numbers, and a string operand there is an error.
		assertEquals("Line 1: not a number: a", error("print('a' * 2)"));
	}

	@Test
	void commentsAndStringEscapes()
	{
		// The escapes \", \', \n, \t and \\ work in both quote styles, and comment markers inside
		// strings stay text. TRUE and Null print as true and null, and ; separates statements on
		// one line.
		assertEquals("a\"b c'd\n|\t|\\\nx/*y*///z true null\n2\n", run("""
				/* block
				   comment */ print("a\\"b", 'c\\'d' + "\\n|\\t|\\\\") // "not a string
				print("x/*y*/" + '//z', TRUE, Null) ; print(2)
				"""));
	}
}
