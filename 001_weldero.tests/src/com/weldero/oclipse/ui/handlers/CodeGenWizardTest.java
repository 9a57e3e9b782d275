/*
 * Exercises the code generation wizard in four ways. The bundled function template is evaluated in
 * a WizardEnv against a real Obj.os, and its result must parse. User template zips are found
 * through the template folder preference when CodeGenHandler runs. A GetParametersPage in a bare
 * Shell is checked for completeness and for its drop-down default. sourceFolder supplies a shared
 * workspace folder, and field finds the Text a page made for a parameter.
 */
package com.weldero.oclipse.ui.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.oclipse.Fakes;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.ISourceFolder;
import com.weldero.oscript.parser.OScriptLexer;
import com.weldero.oscript.parser.OScriptParser;
import com.weldero.oscript.parser.Preprocessor;
import com.weldero.wizard.JarResource;
import com.weldero.wizard.SExpr;
import com.weldero.wizard.SParser;
import com.weldero.wizard.SString;
import com.weldero.wizard.STemplate;
import com.weldero.wizard.WizardTemplateLoader;
import com.weldero.wizard.WizardTemplateLoader.Template;
import com.weldero.wizard.parameters.Parameter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The code generation wizard: a bundled template run through WizardEnv, a user template zip
 * from the preference folder, and the parameter page refusing a value its check rejects.
 */
public class CodeGenWizardTest {

	@AfterEach
	public void closeEditors() {
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
	}

	@Test
	public void functionTemplateAddsAFunctionThatParses() throws Exception {
		IFolder src = sourceFolder();
		// The parent mod must exist before mod/DEMO is created, hence this order.
		for (IFolder folder : List.of(src.getFolder("mod"), src.getFolder("mod/DEMO"))) {
			if (!folder.exists()) {
				folder.create(true, true, null);
			}
		}
		IFile file = src.getFile("mod/DEMO/Obj.os");
		// Obj.os is reset to an empty object on every run, so earlier runs leave no generated
		// functions behind.
		ByteArrayInputStream in = new ByteArrayInputStream("package DEMO\n\npublic object Obj inherits DEMO::Root\n\nend\n".getBytes());
		if (file.exists()) {
			file.setContents(in, true, false, null);
		} else {
			file.create(in, true, null);
		}
		WizardTemplateLoader loader = new WizardTemplateLoader();
		WizardEnv env = new WizardEnv(loader);
		env.setSrcModules(Fakes.of(ISourceFolder.class, "getFolder", src));
		// The path is relative to src, matching where Obj.os was written.
		env.put("selected-file", new SString("mod/DEMO/Obj.os"));
		STemplate template = loader.registerTemplate(new JarResource("/com/weldero/oclipse/templates/function"), env);
		// Values are put after registration and before the parameters are validated against env.
		env.put("fnName", new SString("Greet"));
		env.put("visibility", new SString("public"));
		env.put("returnType", new SString("String"));

		for (Parameter param : template.getParameters()) {
			assertTrue(param.isValid(env), param.getName());
		}
		for (SExpr action : template.getActions()) {
			action.evaluate(env);
		}

		String source = new String(file.getContents().readAllBytes(), StandardCharsets.UTF_8);
		// Reading the file back shows that the actions wrote the function, with a tab before it.
		assertTrue(source.contains("\tpublic function String Greet()\n"), source);
		// Zero syntax errors from a parse through the Preprocessor show that the inserted function
		// keeps the file valid.
		OScriptParser parser = new OScriptParser(new CommonTokenStream(new Preprocessor(new OScriptLexer(CharStreams.fromString(source)))));
		parser.file();
		assertEquals(0, parser.getNumberOfSyntaxErrors(), source);
	}

	@Test
	public void userTemplateZipInThePreferenceFolderIsOffered() throws Exception {
		// Three zips are written: one with an id and a name, one with no @name, and one whose
		// config.lsp lacks its closing parenthesis.
		File folder = Files.createTempDirectory("templates").toFile();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "user.zip")))) {
			zip.putNextEntry(new ZipEntry("config.lsp"));
			zip.write("(template (@id \"usertest\") (@name \"User Test\"))".getBytes());
		}
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "noname.zip")))) {
			zip.putNextEntry(new ZipEntry("config.lsp"));
			zip.write("(template (@id \"noname\"))".getBytes());
		}
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "broken.zip")))) {
			zip.putNextEntry(new ZipEntry("config.lsp"));
			zip.write("(template (@id \"broken\")".getBytes());
		}
		IPreferenceStore store = OclipsePlugin.getDefault().getPreferenceStore();
		// The preference is reset in finally even when execute throws.
		store.setValue("oscript.pref.templatefolder", folder.getPath());
		ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
		List<String> offered = new ArrayList<String>();
		Display display = Display.getCurrent();
		// Queued before execute, this runs from the UI event loop while the wizard is open. It
		// records the id of each template on the current page and closes the dialog; if no wizard
		// shell is found, offered stays empty.
		display.asyncExec(() -> {
			for (Shell shell : display.getShells()) {
				if (shell.getData() instanceof WizardDialog) {
					WizardDialog dialog = (WizardDialog) shell.getData();
					for (Template template : ((GetTemplatePage) dialog.getCurrentPage()).templates) {
						offered.add(template.template.getProperty("id"));
					}
					dialog.close();
				}
			}
		});
		try {
			new CodeGenHandler().execute(new ExecutionEvent(commands.getCommand("com.weldero.oclipse.ui.commands.CodeGen.nocontext"),
					Collections.emptyMap(), null, null));
		} finally {
			store.setToDefault("oscript.pref.templatefolder");
		}

		// The user template, the nameless one and the bundled rh template must all be listed.
		assertTrue(offered.contains("usertest"), offered.toString());
		assertTrue(offered.contains("noname"), offered.toString());
		assertTrue(offered.contains("rh"), offered.toString());
	}

	@Test
	public void pageRefusesAnEmptyRequiredName() throws Exception {
		IFolder src = sourceFolder();
		WizardTemplateLoader loader = new WizardTemplateLoader();
		WizardEnv env = new WizardEnv(loader);
		// The fake source folder reports one OSpace, DEMO, with the folder mod/DEMO, matching the
		// selected package set next.
		env.setSrcModules(Fakes.of(ISourceFolder.class, "getFolder", src, "getOSpaces",
				List.of(Fakes.of(IOSpace.class, "getName", "DEMO", "getFolder", src.getFolder("mod/DEMO")))));
		env.put("selected-package", new SString("DEMO"));
		STemplate template = loader.registerTemplate(new JarResource("/com/weldero/oclipse/templates/rh"), env);
		Shell shell = new Shell(Display.getCurrent());
		try {
			GetParametersPage page = new GetParametersPage(loader, env);
			page.createControl(shell);
			// render builds the parameter fields inside the shell, where field finds them
			// afterwards.
			page.render(template);
			field(shell, "htmlFile").setText("hello.html");
			field(shell, "objName").setText("Hello");
			// With htmlFile and objName filled the page is complete. Clearing objName alone must
			// make it incomplete and show the message in the label kept as data on that field.
			assertTrue(page.isPageComplete());

			field(shell, "objName").setText("");

			assertFalse(page.isPageComplete());
			assertEquals("Enter a name made of letters, digits and _", ((Label) field(shell, "objName").getData("errLabel")).getText());
		} finally {
			shell.dispose();
		}
	}

	@Test
	public void dropDownStartsAtItsDefault() throws Exception {
		WizardEnv env = new WizardEnv(new WizardTemplateLoader());
		// The expression evaluates to a template with one drop-down, kind, that offers a and b
		// with b as the default.
		STemplate template = (STemplate) new SParser().parse("(template (parameters (drop-down kind \"Kind\" \"a\" \"b\" (@default \"b\"))))").evaluate(env);
		Shell shell = new Shell(Display.getCurrent());
		try {
			GetParametersPage page = new GetParametersPage(null, env);
			page.createControl(shell);
			page.render(template);

			// The outcome is read right after render with no input, so it must already be the
			// default b, not the first item a.
			assertEquals(new SString("b"), page.getOutcomes().get("kind"));
		} finally {
			shell.dispose();
		}
	}

	private static IFolder sourceFolder() throws Exception {
		// The project and its src folder are created once and reused by later tests, and the
		// project is opened on every call.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("CodeGenTests");
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
		IFolder src = project.getFolder("src");
		if (!src.exists()) {
			src.create(true, true, null);
		}
		return src;
	}

	/**
	 * The text field the page made for the named parameter.
	 */
	private static Text field(Composite composite, String name) {
		// Searches depth first. A Text matches when its data is a Parameter of that name, and null
		// means none does.
		for (Control control : composite.getChildren()) {
			if (control instanceof Text && control.getData() instanceof Parameter && ((Parameter) control.getData()).getName().equals(name)) {
				return (Text) control;
			} else if (control instanceof Composite && field((Composite) control, name) != null) {
				return field((Composite) control, name);
			}
		}
		return null;
	}
}
