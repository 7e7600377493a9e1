package solnotra.zpe.gui;

import java.awt.Window;
import java.util.HashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;

/**
 * The macro editor window a host application opens to write, run and save macros over the objects
 * it links to them.
 */
public interface ZPEMacroEditor
{
	/**
	 * Creates the JavaFX macro window.
	 * @param environment the runtime used by the editor and executed scripts
	 * @param linkedObjects script objects to make available
	 * @param existingMacros saved macros keyed by name
	 */
	static Backend createFX(ZPERuntimeEnvironment environment, ZPEObject[] linkedObjects,
			HashMap<String, String> existingMacros)
	{
		return new ZPEMacroInterfaceFX(environment, linkedObjects, existingMacros);
	}

	interface Backend
	{
		void onSaveAsNew(Consumer<String> listener);

		void onSaveExisting(BiConsumer<String, String> listener);

		void setTraverseAction(Runnable action);

		Window getDialogOwner();

		void open(Window owner, String macroName, String macroCode);

		void dispose();

		boolean isDisplayable();
	}
}
