package solnotra.zpe.gui;

import solnotra.codeeditor.CodeEditorView;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;

import java.util.List;

/**
 * The Swing editor for macro scripts: it colours and offers the script keywords, the ids of the
 * linked objects and the runtime's built-in functions.
 */
public class YASSCodeEditor extends CodeEditorView
{
  private static final List<String> KEYWORDS = List.of("if", "else", "for", "while", "function", "return");

  /**
   * Creates the editor with the script keywords set.
   * @param darkModeEnabled whether the editor belongs to a dark window
   * @param environment the runtime the macros run in; its functions are added by
   *                    {@link #addRuntimeStructures(ZPERuntimeEnvironment)}
   */
  public YASSCodeEditor(boolean darkModeEnabled, ZPERuntimeEnvironment environment)
  {
    super(darkModeEnabled);
    for(String keyword : KEYWORDS) { addKeyword(keyword, ATTR_TYPE.Keyword); }
  }

  /**
   * Highlights the object's id as a variable and offers it to auto-suggest.
   * @param object an object linked to the macro
   */
  public void addLinkedObjectVariable(ZPEObject object)
  {
    addKeyword(object.getId(), ATTR_TYPE.Variable);
  }

  /**
   * Highlights the runtime's built-in function names as functions and offers them to auto-suggest.
   * @param environment the runtime whose functions are shown
   */
  public void addRuntimeStructures(ZPERuntimeEnvironment environment)
  {
    for(String function : environment.getBuiltInFunctions()) { addKeyword(function, ATTR_TYPE.Function); }
  }
}
