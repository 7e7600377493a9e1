/*
 * Builds and drives a JavaFX window for writing, running and saving macro scripts, in which the
 * text editor itself is a Swing component embedded through a SwingNode. The Swing editor's text,
 * caret and selection are copied into volatile snapshot fields on the Swing thread, so JavaFX
 * handlers can read them without crossing threads, while edits started from JavaFX are posted back
 * with runOnSwing. The stage is built on first open, only hidden when the user closes it, and
 * thrown away by dispose. When no macro is loaded, saving hands the text to the save-as-new
 * listeners; otherwise it updates the local macro map and notifies the save listeners with the
 * loaded name. Script output reaches the output area through a PrintStream whose writes are
 * appended on the JavaFX thread.
 */
package solnotra.zpe.gui;

import solnotra.ui.components.BalfScrollbarPane;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEType;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * A JavaFX implementation of {@link ZPEMacroEditor.Backend}.
 *
 * <p>This backend implements the scripting workspace:</p>
 * <ul>
 *   <li>a persistent YASS code editor editing the actual macro text;</li>
 *   <li>a browsable list of the objects linked to the macro;</li>
 *   <li>methods for the selected object, with double-click insertion at the text caret;</li>
 *   <li>the live immediate-output view;</li>
 *   <li>explicit save/edit feedback through listeners so the parent can persist the macro.</li>
 * </ul>
 *
 * <p>JavaFX and Swing user-interface work is confined to its respective event-dispatch
 * threads.</p>
 */
final class ZPEMacroInterfaceFX implements ZPEMacroEditor.Backend
{
  /**
   * Static, so toolkit start-up is attempted at most once across all instances, by whichever
   * instance is constructed first.
   */
  private static final AtomicBoolean FX_STARTED = new AtomicBoolean();
  /**
   * Text for a new script and for the editor before any macro is loaded; it is also the first
   * value of the text snapshot, so reads made before the Swing editor exists see the same text.
   */
  private static final String INITIAL_TEXT = "// ZPE Macro Scripting Interface\n\n";
  private static final String ACCENT = "#634894";

  private final ZPERuntimeEnvironment environment;
  /**
   * A copy of the caller's array taken by the constructor, so later changes to that array do not
   * alter the explorer list or the variables given to executed scripts.
   */
  private final ZPEObject[] linkedObjects;
  /**
   * The instance's own copy of the saved macros; publishMacro updates it, and the menu and picker
   * read its names only when the stage is built.
   */
  private final HashMap<String, String> availableMacros;

  /**
   * Listeners are kept in registration order and are called in that order by publishMacro.
   */
  private final List<Consumer<String>> saveAsNewListeners = new ArrayList<>();
  private final List<BiConsumer<String, String>> saveListeners = new ArrayList<>();

  private Stage stage;
  private YASSCodeEditor editor;
  private javafx.embed.swing.SwingNode editorNode;
  private StackPane editorHost;
  /**
   * Each snapshot is written by a Swing listener and read on the JavaFX thread; volatile makes
   * each write visible to the other thread.
   */
  private volatile String editorSnapshot = INITIAL_TEXT;
  private volatile String selectionSnapshot = "";
  private volatile int caretSnapshot;
  /**
   * True while executeCode is running a script, so a second Run request returns at once instead of
   * starting another run.
   */
  private final AtomicBoolean executionRunning = new AtomicBoolean();
  private TextArea output;
  private ComboBox<String> macroPicker;
  /**
   * Name of the loaded macro; null means the text is tied to no saved macro, which makes
   * publishMacro treat a save as a new macro.
   */
  private String currentMacro;
  /**
   * Set by dispose and cleared by open; isDisplayable reports its negation.
   */
  private volatile boolean disposed;

  /**
   * Creates a JavaFX macro window backend.
   * @param environment the runtime used by the editor and executed scripts
   * @param linkedObjects script objects to make available
   * @param existingMacros saved macros keyed by name
   */
  ZPEMacroInterfaceFX(ZPERuntimeEnvironment environment, ZPEObject[] linkedObjects,
          HashMap<String, String> existingMacros)
  {
    // A null runtime fails here at once, because every script run, the editor and the output
    // stream depend on it.
    this.environment = Objects.requireNonNull(environment, "runtime");
    // A null array becomes an empty one, so the explorer, the editor set-up and executeCode can
    // loop over it without null checks.
    this.linkedObjects = linkedObjects == null ? new ZPEObject[0] : linkedObjects.clone();
    this.availableMacros = existingMacros == null ? new HashMap<>() : new HashMap<>(existingMacros);
    // Ensure the JavaFX toolkit has been started and that closing a secondary window cannot exit
    // the host desktop application.
    ensureJavaFX();
  }

  /**
   * Initialises the JavaFX toolkit and configures implicit lifecycle behaviour.
   */
  private static void ensureJavaFX()
  {
    if(!FX_STARTED.compareAndSet(false, true))
    {
      return;
    }
    try
    {
      // Platform.startup runs its action on the JavaFX thread once the toolkit is up; it throws
      // IllegalStateException when the toolkit is already running, for example when other code
      // started it first.
      Platform.startup(() -> Platform.setImplicitExit(false));
    }
    catch(IllegalStateException alreadyStarted)
    {
      // The toolkit was already running, so only the implicit-exit flag still has to be turned
      // off.
      Platform.setImplicitExit(false);
    }
  }

  /**
   * Runs an action on the JavaFX application thread, queueing it when necessary.
   * @param action action to execute
   */
  private static void onFX(Runnable action)
  {
    // Runs inline when already on the JavaFX thread, which keeps the caller's steps in order; from
    // other threads the action is queued.
    if(Platform.isFxApplicationThread())
    {
      action.run();
    }
    else
    {
      Platform.runLater(action);
    }
  }

  @Override
  /**
   * Registers a callback for a new macro saved by the user.
   * @param listener receives the save-as-new script text
   */
  public void onSaveAsNew(Consumer<String> listener)
  {
    if(listener != null) { saveAsNewListeners.add(listener); }
  }

  @Override
  /**
   * Registers a callback invoked when the selected macro is saved.
   * @param listener receives the macro name and script content
   */
  public void onSaveExisting(BiConsumer<String, String> listener)
  {
    if(listener != null) { saveListeners.add(listener); }
  }

  @Override
  /**
   * Passes the traversal action on to the runtime environment.
   * @param action traversal callback
   */
  public void setTraverseAction(Runnable action)
  {
    environment.setTraverseAction(action);
  }

  @Override
  /**
   * This backend has no AWT owner window.
   */
  public Window getDialogOwner()
  {
    return null;
  }

  @Override
  /**
   * Opens the JavaFX stage and optionally loads a saved macro.
   * @param owner window used for placement
   * @param macroName selected macro, or {@code null} to keep the current script
   * @param macroCode selected macro content
   */
  public void open(Window owner, String macroName, String macroCode)
  {
    // Cleared before the queued work runs, so isDisplayable reports true straight after open
    // returns.
    disposed = false;
    onFX(() ->
    {
      // The stage is null on the first open and after dispose, so in both cases a fresh window is
      // built.
      if(stage == null)
      {
        buildStage();
      }
      if(macroName != null)
      {
        openMacro(macroName, macroCode);
      }
      if(owner != null)
      {
        // Centre the JavaFX stage over its launch window.
        stage.setX(owner.getX() + Math.max(0, (owner.getWidth() - stage.getWidth()) / 2));
        stage.setY(owner.getY() + Math.max(0, (owner.getHeight() - stage.getHeight()) / 2));
      }
      stage.show();
      // show alone does not restore a minimised stage or raise it above other windows, so it is
      // also de-iconified, brought to front and focused.
      stage.setIconified(false);
      stage.toFront();
      stage.requestFocus();
      focusEditor();
    });
  }

  @Override
  /**
   * Closes the JavaFX stage.
   */
  public void dispose()
  {
    // Set before the queued close, so isDisplayable reports false at once.
    disposed = true;
    onFX(() ->
    {
      if(stage != null) { stage.close(); }
      // Dropped so the next open builds a new stage, editor and output area.
      stage = null;
    });
  }

  @Override
  /**
   * Indicates whether the editor remains usable.
   */
  public boolean isDisplayable()
  {
    return !disposed;
  }

  private void buildStage()
  {
    stage = new Stage();
    stage.setTitle("ZPE Macro Interface Editor — JavaFX");
    stage.setMinWidth(900);
    stage.setMinHeight(620);
    stage.setWidth(1120);
    stage.setHeight(760);
    // Only a close request from the window system is consumed here; dispose calls close directly.
    stage.setOnCloseRequest(event ->
    {
      // The editor is reusable, so it is hidden rather than closed.
      event.consume();
      stage.hide();
    });

    // The editor host and the output area must exist before createWorkspace places them in the
    // layout.
    createCodeEditor();
    output = new TextArea();
    output.setEditable(false);
    output.setWrapText(true);
    output.setStyle("-fx-font-family: 'SF Mono','Consolas','Courier New'; -fx-font-size: 12px;"
            + "-fx-control-inner-background: white;");
    // Autoflush is on, so each println from a script reaches the output area without an explicit
    // flush.
    environment.setOut(new PrintStream(new FXOutputStream(output), true));

    BorderPane root = new BorderPane();
    root.setStyle("-fx-background-color: #f5f5f7; -fx-font-family: system;");
    // Stacked vertically so the menu bar sits above the header.
    VBox top = new VBox(createMenuBar(), createHeader());
    root.setTop(top);
    root.setCenter(createWorkspace());
    Label footer = new Label("© Alex Example 2015 – 2026");
    footer.setMaxWidth(Double.MAX_VALUE);
    footer.setAlignment(Pos.CENTER);
    footer.setStyle("-fx-text-fill: #77777f; -fx-padding: 8 4 9 4; -fx-font-size: 11px;");
    root.setBottom(footer);

    Scene scene = new Scene(root);
    stage.setScene(scene);
  }

  private void createCodeEditor()
  {
    // editorNode and editorHost are created at once on the JavaFX thread, but the Swing editor is
    // filled in later on the Swing thread, so the editor field stays null until that queued work
    // has run.
    editorNode = new javafx.embed.swing.SwingNode();
    // The Swing editor gets the keyboard only while its node holds the JavaFX focus, which a click
    // on it does not move by itself.
    editorNode.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_PRESSED, event -> editorNode.requestFocus());
    editorHost = new StackPane(editorNode);
    editorHost.setMinSize(320, 240);
    editorHost.setPrefSize(840, 480);
    editorHost.setStyle("-fx-background-color: white;");
    // Swing components are created on Swing's event-dispatch thread, as that toolkit requires.
    SwingUtilities.invokeLater(() ->
    {
      // Wrap the Swing editor in the project's scrollbar pane.
      BalfScrollbarPane pane = new BalfScrollbarPane();
      pane.setBorder(BorderFactory.createEmptyBorder());
      pane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
      pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      pane.setPreferredSize(new Dimension(840, 480));
      pane.setMinimumSize(new Dimension(320, 240));
      // Blitting asks the viewport for a Graphics, which inside a SwingNode is null until shown.
      pane.getViewport().setScrollMode(javax.swing.JViewport.SIMPLE_SCROLL_MODE);
      editor = new YASSCodeEditor(false, environment);
      editor.setWrapper(pane);
      editor.setFontSize(14);
      editor.setText(INITIAL_TEXT);
      // Each linked object, and then the runtime's structures, is registered with the editor.
      for(ZPEObject object : linkedObjects) { editor.addLinkedObjectVariable(object); }
      editor.addRuntimeStructures(environment);
      // The Edit menu's accelerators cut, copy, paste, select all and replace. The pane's own
      // bindings for the same keys would act as well, pasting twice or deleting on Shortcut+H.
      for(int key : new int[] { java.awt.event.KeyEvent.VK_X, java.awt.event.KeyEvent.VK_C,
              java.awt.event.KeyEvent.VK_V, java.awt.event.KeyEvent.VK_A, java.awt.event.KeyEvent.VK_H })
      {
        // Binding a key to the action name "none" gives it no action in the pane, so only the
        // JavaFX menu accelerator handles these shortcuts.
        editor.getEditorPane().getInputMap().put(javax.swing.KeyStroke.getKeyStroke(key,
                java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "none");
      }
      // Every insertion, removal or attribute change copies the whole document text into
      // editorSnapshot, so the snapshot follows each edit.
      editor.getEditorPane().getDocument().addDocumentListener(new javax.swing.event.DocumentListener()
      {
        private void changed() { editorSnapshot = editor.getText(); }
        @Override public void insertUpdate(javax.swing.event.DocumentEvent e) { changed(); }
        @Override public void removeUpdate(javax.swing.event.DocumentEvent e) { changed(); }
        @Override public void changedUpdate(javax.swing.event.DocumentEvent e) { changed(); }
      });
      editor.getEditorPane().addCaretListener(event ->
      {
        // The caret position and the selected text are recorded on every caret move; no selection
        // is stored as an empty string, so find and replace can use it as a default without null
        // checks.
        caretSnapshot = event.getDot();
        String selected = editor.getSelectedText();
        selectionSnapshot = selected == null ? "" : selected;
      });
      JPanel swingHost = new JPanel(new BorderLayout());
      swingHost.setOpaque(true);
      swingHost.setBackground(Color.WHITE);
      swingHost.setPreferredSize(new Dimension(840, 480));
      swingHost.setMinimumSize(new Dimension(320, 240));
      swingHost.add(pane, BorderLayout.CENTER);
      swingHost.revalidate();
      // The Swing content is handed to the SwingNode only once the editor is fully set up.
      editorNode.setContent(swingHost);
      // Back on the JavaFX thread, the host is laid out again and focused now that it has Swing
      // content to show.
      Platform.runLater(() ->
      {
        editorHost.requestLayout();
        focusEditor();
      });
    });
  }

  /**
   * Runs UI work inside Swing's event-dispatch thread.
   * @param action action to execute
   */
  private static void runOnSwing(Runnable action)
  {
    // Runs inline when already on Swing's event-dispatch thread; otherwise queued, so actions
    // posted from one thread run in the order they were posted.
    if(SwingUtilities.isEventDispatchThread())
    {
      action.run();
    }
    else
    {
      SwingUtilities.invokeLater(action);
    }
  }

  /**
   * These return the last values copied from Swing; just after a queued edit such as setEditorText
   * they still hold the earlier text until the document listener has run.
   */
  private String editorText() { return editorSnapshot; }
  private String selectedEditorText() { return selectionSnapshot; }
  private int editorCaret() { return caretSnapshot; }

  private void setEditorText(String text)
  {
    runOnSwing(() -> editor.setText(text));
  }

  private void focusEditor()
  {
    // The JavaFX node must hold focus before the Swing pane inside it can take the keyboard; the
    // editor is checked for null because the Swing side may not be built yet.
    editorNode.requestFocus();
    runOnSwing(() ->
    {
      if(editor != null) { editor.getEditorPane().requestFocusInWindow(); }
    });
  }

  private MenuBar createMenuBar()
  {
    MenuBar bar = new MenuBar();

    Menu file = new Menu("File");
    // Each of these accelerators is the platform shortcut key plus the given key, for example
    // Ctrl+N or Cmd+N.
    MenuItem fresh = item("New", KeyCode.N, this::newScript);
    MenuItem open = item("Open…", KeyCode.O, this::openFile);
    MenuItem saveFile = item("Save As…", KeyCode.S, this::saveFile);
    file.getItems().addAll(fresh, new SeparatorMenuItem(), open, saveFile);

    Menu edit = new Menu("Edit");
    edit.getItems().addAll(
            item("Undo", KeyCode.Z, () -> runOnSwing(() -> editor.undo())),
            item("Redo", new KeyCodeCombination(KeyCode.Z, KeyCombination.SHORTCUT_DOWN, KeyCombination.SHIFT_DOWN), () -> runOnSwing(() -> editor.redo())),
            new SeparatorMenuItem(),
            item("Cut", KeyCode.X, () -> runOnSwing(() -> editor.cut())),
            item("Copy", KeyCode.C, () -> runOnSwing(() -> editor.copy())),
            item("Paste", KeyCode.V, () -> runOnSwing(() -> editor.paste())),
            new SeparatorMenuItem(),
            item("Find…", KeyCode.F, this::find),
            item("Replace…", KeyCode.H, this::replace),
            item("Select All", KeyCode.A, () -> runOnSwing(() -> editor.selectAll())));

    Menu macros = new Menu("Macros");
    MenuItem saveMacro = new MenuItem("Save Macro");
    saveMacro.setOnAction(event -> publishMacro());
    Menu existing = new Menu("Open Existing Macro");
    // Filled once, sorted by name, from the macro names known when the stage is built.
    availableMacros.keySet().stream().sorted().forEach(name ->
    {
      MenuItem macro = new MenuItem(name);
      // The code is looked up in the map on each click, so text stored by publishMacro is what
      // opens.
      macro.setOnAction(event -> openMacro(name, availableMacros.get(name)));
      existing.getItems().add(macro);
    });
    macros.getItems().addAll(saveMacro, existing);

    // With no saved macros the submenu is disabled rather than shown empty.
    existing.setDisable(existing.getItems().isEmpty());

    Menu script = new Menu("Script");
    script.getItems().addAll(
            item("Execute", KeyCode.F5, this::executeCode),
            new SeparatorMenuItem(),
            new MenuItem("Validate Script"));
    // Built without an accelerator, so its action is set afterwards by index: 2 is the item after
    // Execute and the separator.
    script.getItems().get(2).setOnAction(event -> validateScript());

    bar.getMenus().addAll(file, edit, macros, script);
    return bar;
  }

  private MenuItem item(String name, KeyCode key, Runnable action)
  {
    // SHORTCUT_DOWN stands for Ctrl on most platforms and Cmd on macOS.
    return item(name, new KeyCodeCombination(key, KeyCombination.SHORTCUT_DOWN), action);
  }

  private MenuItem item(String name, KeyCodeCombination accelerator, Runnable action)
  {
    MenuItem item = new MenuItem(name);
    item.setAccelerator(accelerator);
    item.setOnAction(event -> action.run());
    return item;
  }

  private HBox createHeader()
  {
    Label title = new Label("Macro Script");
    title.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: #333338;");
    Label subtitle = new Label("Write, test and save this application's automation");
    subtitle.setStyle("-fx-font-size: 12px; -fx-text-fill: #707078;");
    VBox titles = new VBox(2, title, subtitle);

    macroPicker = new ComboBox<>();
    macroPicker.setPromptText("Open existing macro…");
    macroPicker.setItems(FXCollections.observableArrayList(availableMacros.keySet().stream()
            .sorted().collect(Collectors.toList())));
    // Also fires when openMacro changes the value in code; openMacro only sets a value that
    // differs, so the second call finds the value equal and the loop ends after it.
    macroPicker.setOnAction(event ->
    {
      String selected = macroPicker.getValue();
      if(selected != null) { openMacro(selected, availableMacros.get(selected)); }
    });
    // Hidden and also unmanaged, so with no saved macros the picker takes no space in the header.
    macroPicker.setVisible(!availableMacros.isEmpty());
    macroPicker.setManaged(!availableMacros.isEmpty());

    Button run = actionButton("▶  Run", "#238050", this::executeCode);
    Button validate = actionButton("✓  Validate", "#e8e7ec", this::validateScript);
    // Inline CSS outranks setTextFill, so the dark text goes into the style.
    validate.setStyle(validate.getStyle() + "-fx-text-fill: #333338;");
    Button save = actionButton("Save Macro", ACCENT, this::publishMacro);

    Region spacer = new Region();
    HBox.setHgrow(spacer, Priority.ALWAYS);
    HBox header = new HBox(8, titles, spacer, macroPicker, run, validate, save);
    header.setAlignment(Pos.CENTER_LEFT);
    header.setPadding(new Insets(12, 14, 12, 16));
    header.setStyle("-fx-background-color: #faf9fc; -fx-border-color: #e0e0e4;"
            + "-fx-border-width: 0 0 1 0;");
    return header;
  }

  private Button actionButton(String text, String colour, Runnable action)
  {
    Button button = new Button(text);
    // The colour is placed directly into the inline CSS, so it must be a valid CSS colour such as
    // a hex value.
    button.setStyle("-fx-background-color: " + colour + "; -fx-text-fill: white;"
            + "-fx-font-weight: bold; -fx-background-radius: 8; -fx-padding: 8 14;");
    button.setOnAction(event -> action.run());
    return button;
  }

  private SplitPane createWorkspace()
  {
    SplitPane vertical = new SplitPane();
    vertical.setOrientation(Orientation.VERTICAL);
    VBox editorCard = labelled("SCRIPT", editorHost);
    VBox outputCard = labelled("IMMEDIATE OUTPUT", output);
    vertical.getItems().addAll(editorCard, outputCard);
    // The editor card gets 76 % of the right-hand height and the output the rest; the object
    // explorer below gets 22 % of the width.
    vertical.setDividerPositions(0.76);

    SplitPane workspace = new SplitPane(createObjectExplorer(), vertical);
    workspace.setDividerPositions(0.22);
    return workspace;
  }

  private VBox labelled(String title, Node control)
  {
    Label label = new Label(title);
    label.setStyle("-fx-font-size: 11px; -fx-font-weight: bold; -fx-text-fill: #707078;");
    VBox box = new VBox(6, label, control);
    box.setPadding(new Insets(10));
    box.setStyle("-fx-background-color: #f5f5f7;");
    // Lets the wrapped control, not the label, take any spare height in the card.
    VBox.setVgrow(control, Priority.ALWAYS);
    return box;
  }

  private VBox createObjectExplorer()
  {
    Label heading = new Label("OBJECTS IN THIS MACRO");
    heading.setStyle("-fx-font-size: 11px; -fx-font-weight: bold; -fx-text-fill: #707078;");
    ListView<ZPEObject> objects = new ListView<>(FXCollections.observableArrayList(linkedObjects));
    objects.setCellFactory(list -> new ListCell<>()
    {
      @Override protected void updateItem(ZPEObject item, boolean empty)
      {
        super.updateItem(item, empty);
        // Empty and null cells get no text, so recycled cells do not keep an old id.
        setText(empty || item == null ? null : item.getId());
      }
    });

    Label methodsTitle = new Label("METHODS");
    methodsTitle.setStyle("-fx-font-size: 11px; -fx-font-weight: bold; -fx-text-fill: #707078;");
    ListView<String> methods = new ListView<>();
    // On each new selection the method list is replaced with the object's property names sorted
    // alphabetically; a cleared selection leaves the previous list in place.
    objects.getSelectionModel().selectedItemProperty().addListener((ignored, old, selected) ->
    {
      if(selected == null) { return; }
      ArrayList<String> names = new ArrayList<>();
      for(String name : selected.getProperties()) { names.add(name); }
      names.sort(String::compareTo);
      methods.setItems(FXCollections.observableArrayList(names));
    });
    methods.setOnMouseClicked(event ->
    {
      // Only double-clicks insert text; a single click just selects a method.
      if(event.getClickCount() != 2) { return; }
      ZPEObject object = objects.getSelectionModel().getSelectedItem();
      String methodName = methods.getSelectionModel().getSelectedItem();
      if(object == null || methodName == null) { return; }
      // For an object with id door and a native method open with parameters x and y, this replaces
      // the selection with door->open(x, y).
      runOnSwing(() -> editor.replaceSelection(object.getId() + "->" + callFor(object, methodName)));
      focusEditor();
    });
    // Called after the listener is attached, so the method list is filled for the first object at
    // start-up.
    if(linkedObjects.length > 0) { objects.getSelectionModel().selectFirst(); }

    VBox explorer = new VBox(7, heading, objects, methodsTitle, methods);
    VBox.setVgrow(objects, Priority.SOMETIMES);
    VBox.setVgrow(methods, Priority.ALWAYS);
    explorer.setPadding(new Insets(14, 10, 10, 10));
    explorer.setStyle("-fx-background-color: #f8f8fa; -fx-border-color: #e0e0e4;"
            + "-fx-border-width: 0 1 0 0;");
    return explorer;
  }

  private static String callFor(ZPEObject object, String methodName)
  {
    // A property that is not a native method gets empty parentheses; a native one lists its
    // parameter names separated by commas.
    if(!(object.getProperty(methodName) instanceof ZPEObjectNativeMethod))
    {
      return methodName + "()";
    }
    ZPEObjectNativeMethod method = (ZPEObjectNativeMethod) object.getProperty(methodName);
    return methodName + "(" + String.join(", ", method.getParameterNames()) + ")";
  }

  private void newScript()
  {
    currentMacro = null;
    // The picker is cleared so it no longer names the macro that was loaded before.
    if(macroPicker != null) { macroPicker.getSelectionModel().clearSelection(); }
    setEditorText(INITIAL_TEXT);
  }

  private void openMacro(String name, String code)
  {
    currentMacro = name;
    // A null macro body is shown as an empty script.
    setEditorText(code == null ? "" : code);
    if(macroPicker != null && !Objects.equals(macroPicker.getValue(), name)) { macroPicker.setValue(name); }
    // Queued after the text change on the same Swing queue, so the caret moves only once the new
    // text is in place.
    runOnSwing(() -> editor.setCaretPosition(0));
  }

  private void publishMacro()
  {
    if(currentMacro == null)
    {
      String code = editorText();
      // Listeners are called from a copy, so a listener that registers another listener during the
      // call does not disturb the loop.
      for(Consumer<String> listener : new ArrayList<>(saveAsNewListeners))
      {
        listener.accept(code);
      }
    }
    else
    {
      // The saved text is what the picker and the menu open this macro with from now on.
      availableMacros.put(currentMacro, editorText());
      for(BiConsumer<String, String> listener : new ArrayList<>(saveListeners))
      {
        listener.accept(currentMacro, editorText());
      }
    }
  }

  private void executeCode()
  {
    if(!executionRunning.compareAndSet(false, true))
    {
      return;
    }
    // Output from earlier runs is cleared first, so the area shows only this run.
    output.clear();
    Map<String, ZPEType> variables = new HashMap<>();
    for(ZPEObject object : linkedObjects)
    {
      // Each linked object is passed to the script as a variable named by its id; when two objects
      // share an id, the later one in the array wins.
      variables.put(object.getId(), object);
    }
    try
    {
      ZPEKit.interpret(environment, editorText(), new ZPEType[0], false, variables, false);
    }
    catch(CompileException | BreakPointHalt exception)
    {
      error("Macro Error", exception.getMessage());
    }
    catch(ExitHalt exception)
    {
      error("Macro Halted", "Exit Halt: " + exception.getMessage());
    }
    catch(Exception exception)
    {
      error("Macro Error", "An unexpected error occurred: " + exception.getMessage());
    }
    finally
    {
      // Reset in finally, so a run that fails still allows later runs.
      executionRunning.set(false);
    }
    // Error alerts are modal, so the stage is raised and the editor focused again once any alert
    // is dismissed.
    stage.toFront();
    focusEditor();
  }

  private void validateScript()
  {
    try
    {
      // A false result and a CompileException both report the code as invalid; only the exception
      // adds a message.
      information("ZPE Code Validation", ZPEKit.validateCode(editorText())
              ? "Your code is valid." : "Your code is invalid.");
    }
    catch(CompileException exception)
    {
      error("ZPE Code Validation", "Your code is invalid.\n\n" + exception.getMessage());
    }
  }

  private void find()
  {
    // The current selection is offered as the default search text.
    TextInputDialog dialog = new TextInputDialog(selectedEditorText());
    dialog.initOwner(stage);
    dialog.setTitle("Find");
    dialog.setHeaderText("Find in this macro");
    // An empty query or a cancelled dialog does nothing.
    dialog.showAndWait().filter(query -> !query.isEmpty()).ifPresent(this::findNext);
  }

  private void findNext(String query)
  {
    // After a match is selected the caret sits at its end, so a repeated search begins after it:
    // in "a a a" a search for a from caret 0 selects offset 0, and the next search starts at 1 and
    // finds offset 2.
    int start = Math.max(0, editorCaret());
    String code = editorText();
    int match = code.indexOf(query, start);
    if(match < 0)
    {
      // With no match after the caret, the search starts again from the top of the text.
      match = code.indexOf(query); // wrap around
    }
    if(match < 0)
    {
      information("Find", "No matches found for ‘" + query + "’. ");
    }
    else
    {
      int selectionStart = match;
      // Copied into an effectively final local so the queued lambda can use it.
      runOnSwing(() -> editor.getEditorPane().select(selectionStart, selectionStart + query.length()));
      focusEditor();
    }
  }

  private void replace()
  {
    Dialog<ButtonType> dialog = new Dialog<>();
    dialog.initOwner(stage);
    dialog.setTitle("Replace");
    TextField find = new TextField(selectedEditorText());
    TextField replacement = new TextField();
    GridPane fields = new GridPane();
    fields.setHgap(8);
    fields.setVgap(8);
    fields.addRow(0, new Label("Find:"), find);
    fields.addRow(1, new Label("Replace with:"), replacement);
    dialog.getDialogPane().setContent(fields);
    ButtonType replaceAll = new ButtonType("Replace All", ButtonBar.ButtonData.OK_DONE);
    dialog.getDialogPane().getButtonTypes().addAll(replaceAll, ButtonType.CANCEL);
    // Only the Replace All button acts; Cancel or closing the dialog changes nothing.
    dialog.showAndWait().filter(type -> type == replaceAll).ifPresent(type ->
    {
      // An empty find text is skipped, because String.replace with an empty target would insert
      // the replacement between every character.
      if(!find.getText().isEmpty())
      {
        // The replacement is literal, not a regular expression, and is applied to the whole text,
        // not just the selection.
        setEditorText(editorText().replace(find.getText(), replacement.getText()));
      }
    });
  }

  /**
   * Loading a file leaves currentMacro as it was, so Save Macro afterwards still targets the macro
   * loaded before, if any.
   */
  private void openFile()
  {
    FileChooser chooser = yasChooser("Open YASS Script");
    File file = chooser.showOpenDialog(stage);
    if(file == null) { return; }
    try
    {
      setEditorText(Files.readString(file.toPath(), java.nio.charset.StandardCharsets.UTF_8));
    }
    catch(IOException exception)
    {
      error("Open Failed", "The file could not be opened.");
    }
  }

  private void saveFile()
  {
    FileChooser chooser = yasChooser("Save YASS Script");
    File file = chooser.showSaveDialog(stage);
    if(file == null) { return; }
    // A name such as notes becomes notes.yas; NOTES.YAS is kept because the check is made on the
    // lower-cased name.
    if(!file.getName().toLowerCase().endsWith(".yas"))
    {
      file = new File(file.getPath() + ".yas");
    }
    try
    {
      // The snapshot text is written as UTF-8, the same encoding openFile reads.
      Files.writeString(file.toPath(), editorText(), java.nio.charset.StandardCharsets.UTF_8);
    }
    catch(IOException exception)
    {
      error("Save Failed", "The file could not be saved.");
    }
  }

  private static FileChooser yasChooser(String title)
  {
    FileChooser chooser = new FileChooser();
    chooser.setTitle(title);
    chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("YASS files (*.yas)", "*.yas"));
    return chooser;
  }

  private void information(String title, String message) { alert(Alert.AlertType.INFORMATION, title, message); }
  private void error(String title, String message) { alert(Alert.AlertType.ERROR, title, message); }

  private void alert(Alert.AlertType type, String title, String message)
  {
    // A null message, for example from an exception without one, is shown as empty text.
    Alert alert = new Alert(type, message == null ? "" : message, ButtonType.OK);
    alert.initOwner(stage);
    alert.setTitle(title);
    alert.setHeaderText(null);
    // Lets the dialog grow to its text, which would otherwise be cut to "..." past one line.
    alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
    alert.showAndWait();
  }

  /**
   * Thread-safe OutputStream wrapper that sends ZPE output to a JavaFX TextArea.
   */
  private static final class FXOutputStream extends java.io.OutputStream
  {
    /**
     * The text area every piece of script output is appended to.
     */
    private final TextArea target;

    FXOutputStream(TextArea target) { this.target = target; }

    /**
     * A single byte is turned into a char directly, without UTF-8 decoding.
     */
    @Override public void write(int value) { append(String.valueOf((char) value)); }

    @Override
    public void write(byte[] bytes, int offset, int length)
    {
      // Each bulk write is decoded as UTF-8 on its own.
      append(new String(bytes, offset, length, java.nio.charset.StandardCharsets.UTF_8));
    }

    private void append(String text)
    {
      // Appends on the JavaFX thread whichever thread writes, and moves the caret to the end so
      // the newest output stays in view.
      onFX(() ->
      {
        target.appendText(text);
        target.positionCaret(target.getLength());
      });
    }
  }
}
