/*
 * Builds two host objects whose native methods read and write one-element arrays, hands them and
 * two named macro scripts to the JavaFX macro editor, and registers save listeners that print the
 * code they receive. The arrays let the lambdas change state that captured locals, being
 * effectively final, could not.
 */
package solnotra.example;

import java.util.HashMap;
import java.util.function.Function;

import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.gui.ZPEMacroEditor;

/**
 * Example host program: links two objects of its own to macros, opens the macro window with two
 * saved macros and prints what the save listeners receive.
 */
public class MacroEditorExample
{
	public static void main(String[] args)
	{
		boolean[] doorOpen = { false };
		ZPEObject door = new ZPEObject("door");
		door.addProperty("open", method(arguments -> doorOpen[0] = true));
		door.addProperty("close", method(arguments -> doorOpen[0] = false));
		door.addProperty("isOpen", method(arguments -> doorOpen[0]));

		double[] brightness = { 100 };
		ZPEObject lamp = new ZPEObject("lamp");
		// The cast assumes a script number, which is always a Double, and the one parameter name
		// makes the interpreter require exactly one argument.
		lamp.addProperty("setBrightness", method(arguments -> brightness[0] = (Double) arguments[0], "level"));
		lamp.addProperty("getBrightness", method(arguments -> brightness[0]));

		HashMap<String, String> macros = new HashMap<>();
		macros.put("Open the door", "door->open()\nif (door->isOpen()) { print(\"door is open\") }\n");
		// When run, three steps of 25 take the brightness from 100 to 25, printed as "lamp at 25"
		// because whole numbers print without a decimal part.
		macros.put("Dim the lamp", "// dims the lamp in steps\nfor ($i = 0; $i < 3; $i++) {\n"
				+ "  lamp->setBrightness(lamp->getBrightness() - 25)\n}\nprint(\"lamp at\", lamp->getBrightness())\n");

		ZPEMacroEditor.Backend editor = ZPEMacroEditor.createFX(new ZPERuntimeEnvironment(),
				new ZPEObject[] { door, lamp }, macros);
		editor.onSaveAsNew(code -> System.out.println("Save as new macro:\n" + code));
		editor.onSaveExisting((name, code) -> System.out.println("Save macro '" + name + "':\n" + code));
		editor.open(null, null, null);
	}

	private static ZPEObjectNativeMethod method(Function<Object[], Object> body, String... parameterNames)
	{
		return new ZPEObjectNativeMethod()
		{
			@Override
			public String[] getParameterNames()
			{
				return parameterNames;
			}

			@Override
			public Object call(Object... arguments)
			{
				return body.apply(arguments);
			}
		};
	}
}
