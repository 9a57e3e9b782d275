/*
 * Builds a form of input widgets from a template's parameters, checks every value again on each
 * edit, and marks the page complete only when all of them are valid. render clears the previous
 * form, then builds one row per parameter: a description label, an input widget and a red error
 * label. Each value is written into the shared expression environment as soon as its field exists,
 * so later defaults can refer to it. Widget listeners call checkValidity, which refreshes the
 * environment, error texts, hidden rows and the page-complete flag. getOutcomes reads the final
 * values back out of the widgets.
 */
package com.weldero.oclipse.ui.handlers;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IOScriptPackage;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.ObjectName;
import com.weldero.oclipse.model.oscript.PackageName;
import com.weldero.oclipse.ui.dialogs.OpenOSpaceObjectDialog;
import com.weldero.oclipse.ui.dialogs.OpenPackageDialog;
import com.weldero.wizard.EvalException;
import com.weldero.wizard.SBoolean;
import com.weldero.wizard.SExpr;
import com.weldero.wizard.SExprEnvironment;
import com.weldero.wizard.SInteger;
import com.weldero.wizard.SParameters;
import com.weldero.wizard.SString;
import com.weldero.wizard.STemplate;
import com.weldero.wizard.WizardTemplateLoader;
import com.weldero.wizard.parameters.InvalidValue;
import com.weldero.wizard.parameters.PBoolean;
import com.weldero.wizard.parameters.PDropdown;
import com.weldero.wizard.parameters.PInteger;
import com.weldero.wizard.parameters.PObjRef;
import com.weldero.wizard.parameters.PPackage;
import com.weldero.wizard.parameters.PString;
import com.weldero.wizard.parameters.Parameter;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class GetParametersPage extends WizardPage {

	/**
	 * Set by render; it stays null until a template has been rendered, and isPageComplete reports
	 * false while it is null.
	 */
	private SParameters parameters;
	/**
	 * Shared with the wizard, which passes its WizardEnv here. Parameter values are stored under
	 * their names so defaults, validity checks and hide conditions can refer to each other.
	 */
	private SExprEnvironment env;
	/**
	 * Parameter name to the widget that holds its value. For package and object fields this is the
	 * text box, not the composite that wraps it.
	 */
	private Map<String, Control> controlMap = new HashMap<String, Control>();
	private Map<String, SExpr> outcomes = new HashMap<String, SExpr>();
	/**
	 * Parameter name to its result from the last validity check; updateButton and isPageComplete
	 * combine these entries with AND.
	 */
	private Map<String, Boolean> validMap = new HashMap<String, Boolean>();
	/**
	 * Parameter name to every widget in its row (label, input, browse parts, error label), so the
	 * whole row can be hidden at once.
	 */
	private Map<String, List<Control>> associatedControls = new HashMap<String, List<Control>>();

	/**
	 * The page has no content until createControl is called, and no fields until render is called
	 * with a template.
	 */
	public GetParametersPage(WizardTemplateLoader loader, WizardEnv env) {
		super("Parameters");
		setTitle("Enter template parameters");
		setMessage("Please provide the parameter values required by the template");
		this.env = env;
	}

	/**
	 * Creates only an empty FillLayout holder; render later fills it with a scrolled form.
	 */
	@Override
	public void createControl(Composite parent) {

		Composite comp = new Composite(parent, SWT.NONE);
		setControl(comp);
		comp.setLayout(new FillLayout());
	}
	
	/**
	 * Called on every edit and once at the end of render; it needs controlMap to hold a widget for
	 * every parameter.
	 */
	private void checkValidity() {
		// All current values go into env before any check runs, so a rule may refer to a parameter
		// declared after its own.
		for (Parameter param : parameters) {
			env.put(param.getName(), getParamValue(param));
		}
		for (Parameter param : parameters) {
			Control widget = controlMap.get(param.getName());
			Label errLabel = (Label) widget.getData("errLabel");
			boolean valid;
			try {
				valid = param.isValid(env);
				errLabel.setText(valid ? "" : param.getDescription() + " is invalid");
			} catch (InvalidValue e) {
				errLabel.setText(e.getMessage());
				valid = false;
			} catch (EvalException e) {
				OclipsePlugin.log(e);
				valid = false;
				errLabel.setText("Error evaluating expression; see Error Log");
			}
			// This is recorded even when evaluation failed, so a broken expression keeps the page
			// incomplete.
			validMap.put(param.getName(), valid);

			// hide all widgets connected to this one, if 'hide' is true
			boolean hide;
			// Only parameters that have linked widgets take part in hiding; for those, a failed
			// hide expression leaves the row visible.
			List<Control> controls = associatedControls.get(param.getName());
			if (controls != null) {
				try {
					hide = param.hide(env);
				} catch (EvalException e) {
					OclipsePlugin.log(e);
					hide = false;
					errLabel.setText("Error evaluating expression; see Error Log");
				}
				for (Control control : controls) {
					control.setVisible(!hide);
					// Setting exclude makes the GridLayout drop the hidden row's space, not just
					// blank it out. linkControl guarantees that GridData is present.
					if (control.getLayoutData() instanceof GridData) {
						GridData data = (GridData) control.getLayoutData();
						data.exclude = hide;
					}
				}
			}
		}
		((Composite)getControl()).layout(true, true);
		// Because updateButton runs after every edit, the Finish and Next state follows the
		// current values.
		updateButton();
	}

	
	/**
	 * Used by check boxes, which report changes through selection events instead of modify events.
	 */
	private final class SelectionChanged implements SelectionListener {
		@Override
		public void widgetSelected(SelectionEvent e) {
			checkValidity();
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
			checkValidity();
		}
	}

	
	/**
	 * Used by text boxes, spinners and combos, so that every change of content runs the full
	 * validity pass.
	 */
	private final class Modification implements ModifyListener {
		@Override
		public void modifyText(ModifyEvent e) {
			checkValidity();
		}
	}

	
	/**
	 * Gives the control GridData if it has none, so hiding can later set exclude on it. The
	 * control is then added to the parameter's row list, which is created when first needed.
	 */
	private void linkControl(Parameter param, Control control) {
		if (control.getLayoutData() == null) {
			control.setLayoutData(new GridData());
		}
		List<Control> controls = associatedControls.get(param.getName());
		if (controls == null) {
			controls = new LinkedList<Control>();
			associatedControls.put(param.getName(), controls);
		}
		controls.add(control);
	}

	
	/**
	 * A null template leaves the current form as it is. Otherwise any earlier form is replaced, so
	 * the page can be rendered again when the chosen template changes.
	 */
	public void render(STemplate template) {
		if(template == null) {
			return;
		}
		
		Composite area = (Composite) getControl();
		
		// The only child is the ScrolledComposite from the previous render. Disposing it also
		// removes every field widget inside it.
		if (area.getChildren().length > 0) {
			area.getChildren()[0].dispose();
		}
		
		// The maps are replaced, not cleared, so nothing from the previous template's widgets is
		// left behind.
		controlMap = new HashMap<String, Control>();
		outcomes = new HashMap<String, SExpr>();
		validMap = new HashMap<String, Boolean>();
		associatedControls = new HashMap<String, List<Control>>();

		ScrolledComposite scrollcontainer = new ScrolledComposite(area, SWT.V_SCROLL|SWT.H_SCROLL);
		scrollcontainer.setExpandVertical(true);
		scrollcontainer.setExpandHorizontal(true);
		Composite container = new Composite(scrollcontainer, SWT.NONE);
		
		scrollcontainer.setContent(container);

		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Three columns per row: description label, input widget, error label.
		GridLayout layout = new GridLayout(3, false);
		container.setLayout(layout);
		parameters = template.getParameters();
		// A parameter of any other type gets no widget and no controlMap entry.
		for (Parameter param : parameters) {
			try {
				if (param instanceof PInteger) {
					addIntegerField((PInteger) param, container);
				}
				else if (param instanceof PBoolean) {
					addBooleanField((PBoolean) param, container);
				}
				else if (param instanceof PString) {
					addStringField((PString) param, container);
				}
				else if (param instanceof PPackage) {
					addPackageField((PPackage) param, container);
				}
				else if (param instanceof PDropdown) {
					addDropdownField((PDropdown) param, container);
				}
				else if (param instanceof PObjRef) {
					addObjRefField((PObjRef) param, container);
				}
				// The value is stored right after the field is built, so defaults of later
				// parameters, which are evaluated against env, can use it. A failing default is
				// logged and the field keeps its initial value.
				env.put(param.getName(), getParamValue(param));
			} catch (EvalException e) {
				OclipsePlugin.log(e);
			}
		}
		// This first pass fills in the error labels and the page-complete state for the default
		// values before the user types anything.
		checkValidity();
		area.layout(true, true);
		
		// Sets the minimum size from the laid-out content, so scroll bars appear once the page is
		// smaller than the form.
		scrollcontainer.setMinSize(area.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}
	
	
	/**
	 * Fills the first grid column. The label is linked to the parameter so it is hidden together
	 * with the field.
	 */
	private void commonInit(Parameter param, Composite container) {
		Label label = new Label(container, SWT.NONE);
		label.setText(param.getDescription());
		linkControl(param, label);
	}
	
	
	/**
	 * Fills the third column and ties the row together. The input widget keeps its error label
	 * under the key "errLabel", which checkValidity reads back, and keeps the parameter as its
	 * default data.
	 */
	private void commonFinish(Parameter param, Composite container, Control control) {
		linkControl(param, control);
		controlMap.put(param.getName(), control);
		Label errorLabel = new Label(container, SWT.NONE);
		errorLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
		linkControl(param, errorLabel);
		control.setData("errLabel", errorLabel);
		control.setData(param);
	}
	
	
	/**
	 * The combo is read-only, so its value is always one of the options, or empty when there are
	 * none.
	 */
	private void addDropdownField(PDropdown param, Composite container) throws EvalException {
		commonInit(param, container);
		Combo dropdown = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
		try {
			for(SString option : param.getOptions()) {
				dropdown.add(option.getValue());
			}
			// Shows the option the default names, or else the first option, so the value starts as
			// that option's text. With no options it is empty.
			dropdown.select(Math.max(0, dropdown.indexOf(param.getDefault(env))));
		} catch (EvalException e) {
			OclipsePlugin.log(e);
			// If the options or the default cannot be evaluated, the first option that was added
			// before the failure is used, if there is one.
			dropdown.select(0);
		}
		dropdown.addModifyListener(new Modification());
		dropdown.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		commonFinish(param, container, dropdown);
	}


	/**
	 * A failing default leaves the spinner at its initial selection. The field is still built, so
	 * the form stays complete.
	 */
	private void addIntegerField(PInteger param, Composite container) throws EvalException {
		commonInit(param, container);
		Spinner spinner = new Spinner(container, SWT.BORDER);
		// The full int range is allowed, so any limits come from the parameter's validity check
		// and not from the widget.
		spinner.setMinimum(Integer.MIN_VALUE);
		spinner.setMaximum(Integer.MAX_VALUE);
		try {
			spinner.setSelection(param.getDefault(env));
		} catch (EvalException e) {
			OclipsePlugin.log(e);
		}
		spinner.addModifyListener(new Modification());
		spinner.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		commonFinish(param, container, spinner);
	}
	

	/**
	 * Uses a selection listener because check boxes send no modify events.
	 */
	private void addBooleanField(PBoolean param, Composite container) throws EvalException {
		commonInit(param, container);
		Button checkbox = new Button(container, SWT.CHECK);
		try {
			checkbox.setSelection(param.getDefault(env));
		} catch (EvalException e) {
			OclipsePlugin.log(e);
		}
		checkbox.addSelectionListener(new SelectionChanged());
		commonFinish(param, container, checkbox);
	}


	private void addStringField(PString param, Composite container) throws EvalException {
		commonInit(param, container);
		Text textbox = new Text(container, SWT.SINGLE | SWT.BORDER);
		try {
			textbox.setText(param.getDefault(env));
		} catch (EvalException e) {
			OclipsePlugin.log(e);
		}
		textbox.addModifyListener(new Modification());	
		textbox.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		commonFinish(param, container, textbox);
	}

	
	/**
	 * The middle column holds a two-column subcomposite with a text box and a Browse button. The
	 * text box is the value widget and the error label still lands in the outer grid's third
	 * column.
	 */
	private void addPackageField(PPackage param, Composite container) throws EvalException {
		commonInit(param, container);
		Composite subcontainer = new Composite(container, SWT.NONE);
		linkControl(param, subcontainer);
		subcontainer.setLayout(new GridLayout(2, false));
		subcontainer.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		
		final Text textbox = new Text(subcontainer, SWT.SINGLE | SWT.BORDER);
		try {
			textbox.setText(param.getDefault(env));
		} catch (EvalException e) {
			OclipsePlugin.log(e);
		}
		textbox.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		
		Button browse = new Button(subcontainer, SWT.PUSH);
		linkControl(param, browse);
		browse.setText("Browse...");
		browse.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				OpenPackageDialog packageDialog = new OpenPackageDialog(getShell());
				// The current text, trimmed, seeds the dialog's search pattern. An empty text
				// leaves the dialog's own initial pattern.
				String defaultPattern = textbox.getText().trim();
				if (!defaultPattern.isEmpty()) {
					packageDialog.setInitialPattern(defaultPattern);
				}
				if (packageDialog.open() == OpenPackageDialog.OK) {
					Object[] results = packageDialog.getResult();
					// Only the first selected package is used. Setting the text triggers the
					// modify listener, so validity is checked again.
					if (results.length > 0) {
						IOScriptPackage pkg = (IOScriptPackage)results[0];
						PackageName pkgName = pkg.getFullPackageName();
						textbox.setText(pkgName.toString());
					}
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
			
		});
		// Added after the browse wiring, but the listener also fires when the dialog result is
		// written into the text box.
		textbox.addModifyListener(new Modification());
		commonFinish(param, container, textbox);
		controlMap.put(param.getName(), textbox);
	}


	/**
	 * Built the same way as the package field, but the Browse button searches objects and inserts
	 * the object's name.
	 */
	private void addObjRefField(PObjRef param, Composite container) throws EvalException {
		commonInit(param, container);
		Composite subcontainer = new Composite(container, SWT.NONE);
		linkControl(param, subcontainer);
		subcontainer.setLayout(new GridLayout(2, false));
		subcontainer.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		
		final Text textbox = new Text(subcontainer, SWT.SINGLE | SWT.BORDER);
		try {
			textbox.setText(param.getDefault(env));
		} catch (EvalException e) {
			OclipsePlugin.log(e);
		}
		textbox.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		
		Button browse = new Button(subcontainer, SWT.PUSH);
		linkControl(param, browse);
		browse.setText("Browse...");
		browse.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				OpenOSpaceObjectDialog packageDialog = new OpenOSpaceObjectDialog(getShell());
				String defaultPattern = textbox.getText().trim();
				if (!defaultPattern.isEmpty()) {
					packageDialog.setInitialPattern(defaultPattern);
				}
				if (packageDialog.open() == OpenOSpaceObjectDialog.OK) {
					Object[] results = packageDialog.getResult();
					if (results.length > 0) {
						IOSpaceObject obj = (IOSpaceObject)results[0];
						ObjectName objName = obj.getFullyQualifiedName();
						// Falls back to the plain name when the object has no fully qualified
						// name.
						textbox.setText(objName != null ? objName.toString() : obj.getName());
					}
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
			
		});
		textbox.addModifyListener(new Modification());
		commonFinish(param, container, textbox);
		controlMap.put(param.getName(), textbox);
	}

	
	/**
	 * With no recorded results the page is marked complete, since the AND starts at true.
	 */
	private void updateButton() {
		// Mark the page complete if all parameters are valid.
		boolean valid = true;
		for (Boolean isValid : validMap.values()) {
			valid = valid && isValid; 
		}
		setPageComplete(valid);
	}


	/**
	 * Turns the widget for a parameter into an expression value: spinner to SInteger, text or
	 * combo text to SString, and check box to SBoolean.
	 */
	private SExpr getParamValue(Parameter param) {
		if (param instanceof PInteger) {
			Spinner spinner = (Spinner) controlMap.get(param.getName());
			return new SInteger(spinner.getSelection());
		}
		else if (param instanceof PString || param instanceof PPackage || param instanceof PObjRef) {
			Text textbox = (Text) controlMap.get(param.getName());
			return new SString(textbox.getText());
		}
		else if (param instanceof PDropdown) {
			Combo textbox = (Combo) controlMap.get(param.getName());
			return new SString(textbox.getText()); 
		}
		else if (param instanceof PBoolean) {
			Button checkbox = (Button) controlMap.get(param.getName());
			return SBoolean.get(checkbox.getSelection());
		}
		// A parameter type with no widget evaluates to 0.
		return new SInteger(0);
	}


	/**
	 * Reads fresh values from the widgets on every call and returns the page's own map, so it
	 * reflects the form as it is at that moment.
	 */
	public Map<String, SExpr> getOutcomes() {
		for (Parameter p : parameters) {
			outcomes.put(p.getName(), getParamValue(p));
		}
		return outcomes;
	}


	/**
	 * Uses the same check as updateButton, but is also false before the first render, while
	 * parameters is still null.
	 */
	@Override
	public boolean isPageComplete() {
		boolean valid = true;
		for (Boolean isValid : validMap.values()) {
			valid = valid && isValid;
		}
		if (parameters == null || !valid) {
			return false;
		}
		return true;
	}
}
