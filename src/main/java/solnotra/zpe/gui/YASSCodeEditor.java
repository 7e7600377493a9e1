package solnotra.zpe.gui;

import solnotra.codeeditor.CodeEditorView;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;

// SKELETON: to be written
public class YASSCodeEditor extends CodeEditorView
{
	public YASSCodeEditor(boolean darkModeEnabled, ZPERuntimeEnvironment environment) { super(darkModeEnabled); }
	public void addLinkedObjectVariable(ZPEObject object) { }
	public void addRuntimeStructures(ZPERuntimeEnvironment environment) { }
}
