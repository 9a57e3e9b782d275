/*
 * Shows the loader's templates in a list and a details pane for the selected one, and lets the
 * user pick the source folder the generated code belongs to. The constructor sorts the templates
 * by name and drops those whose need-file or need-folder settings do not match the active file and
 * folder. List indexes match the filtered list, so getTemplate can look a template up by the
 * selection index. Choosing a source folder stores it in the shared WizardEnv, and double-clicking
 * a template moves on to the next page.
 */
package com.weldero.oclipse.ui.handlers;

import com.weldero.oclipse.model.oscript.ISourceFolder;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.wizard.SExpr;
import com.weldero.wizard.SString;
import com.weldero.wizard.STemplate;
import com.weldero.wizard.WizardTemplateLoader;
import com.weldero.wizard.WizardTemplateLoader.Template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;

public class GetTemplatePage extends WizardPage {

	/**
	 * Filtered once at construction. Its order must stay in step with the items added to lst in
	 * createControl.
	 */
	final ArrayList<Template> templates;
	private WizardEnv env;
	private IFile activeFile;
	private IContainer activeFolder;
	private List lst;	
	private Composite properties;
	private ScrolledComposite sc;

	/**
	 * A single click only refreshes the details pane. A double click also moves the wizard to the
	 * next page.
	 */
	private final class OnSelectionChanged implements SelectionListener {
		@Override
		public void widgetSelected(SelectionEvent e) {
			updateTemplateData();
		}

		@Override
		public void widgetDefaultSelected(SelectionEvent e) {
			widgetSelected(e);
			getContainer().showPage(getNextPage());
		}
	}

	public GetTemplatePage(WizardTemplateLoader loader, WizardEnv env, IFile activeFile, IContainer activeFolder) {
		super("Choose a Template");
		setTitle("Choose a Template");
		setMessage("Choose a template from those below.");
		this.env = env;
		this.activeFile = activeFile;
		this.activeFolder = activeFolder;
		templates = getValidTemplates(loader, activeFile, activeFolder);
	}

	/**
	 * Sorting ignores case, and templates without a "name" property go after all named ones. For
	 * example, names "beta", null and "Alpha" sort as Alpha, beta, then the unnamed template.
	 */
	public ArrayList<Template> getValidTemplates(final WizardTemplateLoader loader,
			final IFile activeFile, final IContainer activeFolder) {
		
		ArrayList<Template> templates = new ArrayList<Template>(loader.getTemplates());
		Collections.sort(templates, new Comparator<Template>() {
			@Override
			public int compare(Template o1, Template o2) {
				String firstName = o1.template.getProperty("name");
				String secondName = o2.template.getProperty("name");
				if(firstName == null) {
					return secondName == null ? 0 : 1;
				}
				if(secondName == null) {
					return -1;
				}
				return firstName.compareToIgnoreCase(secondName);
			}
		});
		
		// Unmatched templates are gathered first and removed afterwards, because removing them
		// during the for-each would break the iteration.
		java.util.List<Template> toRemove = new ArrayList<Template>();		
		for(Template template : templates) {
			if(!(templateConditionMet(template, "need-file", activeFile) && 
					templateConditionMet(template, "need-folder", activeFolder))) {
				toRemove.add(template);
			}
		}
		templates.removeAll(toRemove);
		return templates;
	}
	
	/**
	 * A missing property always passes. "yes" needs a non-null value and "no" needs null, ignoring
	 * case. Any other text fails, so need-file=yes with no active file removes the template.
	 */
	private boolean templateConditionMet(Template template, String property, Object value) {
		String propValue = template.template.getProperty(property);
		if(propValue == null) {
			return true;
		}
		if((propValue.equalsIgnoreCase("yes") && value != null) ||
			(propValue.equalsIgnoreCase("no") && value == null)) {
			return true;
		}
		return false;
	}

	@Override
	public void createControl(Composite parent) {
		//create container
		Composite comp = new Composite(parent, SWT.NONE);
		setControl(comp);
		//create two column layout
		GridLayout layout = new GridLayout(2, false);
		comp.setLayout(layout);
		
		//list of template names
		lst = new List(comp, SWT.SINGLE | SWT.BORDER);
		for(Template template : templates) {
			String name = template.template.getProperty("name");
			// Unnamed templates still get an empty row, so list indexes stay aligned with
			// templates.
			lst.add(name != null ? name : "");
		}
		
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.minimumWidth = 250;
		lst.setLayoutData(data);
		
		//create scroll container of template details
		sc = new ScrolledComposite(comp, SWT.V_SCROLL);
		data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.minimumWidth = 500;
		sc.setLayoutData(data);
		sc.setLayout(new FillLayout());
		
		//details of template
		properties = new Composite(sc, SWT.NONE);
		properties.setLayout(new FillLayout(SWT.VERTICAL));
		sc.setContent(properties);
		sc.setExpandHorizontal(true);
		lst.addSelectionListener(new OnSelectionChanged());
		
		final Combo srcModulePicker = new Combo(comp, SWT.READ_ONLY | SWT.DROP_DOWN);
		data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.horizontalSpan = 2;
		srcModulePicker.setLayoutData(data);
		
		final Map<String, ISourceFolder> srcFolderMap = new HashMap<String, ISourceFolder>();
		boolean first = true;
		
		// A folder is kept only if its path is a prefix of the active file's path (when there is
		// one) and also of the active folder's path (when there is one).
		for(ISourceFolder srcFolder : OScriptModelManager.getOScriptModel().getSourceFolders()) {
			//display only the source folders conforming to the input file/folder
			if(activeFile != null && !srcFolder.getFolder().getFullPath().isPrefixOf(activeFile.getFullPath()) ||
					activeFolder != null && !srcFolder.getFolder().getFullPath().isPrefixOf(activeFolder.getFullPath())) {
				continue;
			}
			// The first folder kept becomes the environment's default, matching the select(0)
			// below, so the env is set even if the user never touches the combo.
			if(first) {
				env.setSrcModules(srcFolder);
				first = false;
			}
			String srcFolderPath = srcFolder.getFolder().getFullPath().toString();
			srcModulePicker.add(srcFolderPath);
			srcFolderMap.put(srcFolderPath, srcFolder);
		}
		
		//select first item
		srcModulePicker.select(0);

		//update the environment with the selected source folder
		srcModulePicker.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				widgetDefaultSelected(e);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				if(srcModulePicker.getSelectionIndex() > -1) {
					env.setSrcModules(srcFolderMap.get(srcModulePicker.getItem(srcModulePicker.getSelectionIndex())));	
				}
			}
		});
		// Nothing is selected yet, so this only clears the details pane.
		updateTemplateData();
		
		comp.pack(true);
		comp.layout();
		comp.redraw();
	}
	
	
	/**
	 * Splits on hyphens, skips empty parts and joins the rest with spaces, with each first letter
	 * in title case. For example, "need-file" becomes "Need File" and "a--b" becomes "A B".
	 */
	protected String titlecase(String text) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String part : text.split("-")) {
			if (!part.isEmpty()) {
				if (!first) {
					sb.append(' ');
				}
				first = false;
				sb.append(Character.toTitleCase(part.charAt(0))).append(part.substring(1));
			}
		}
		return sb.toString();
	}

	
	/**
	 * Adds one bordered box with a heading and the value. A null value leaves the value label
	 * empty.
	 */
	protected void addPropertyPane(String property, String value) {
		Composite pane = new Composite(properties, SWT.BORDER);
		//one element in a column
		pane.setLayout(new GridLayout(1, true));
		Label description_label = new Label(pane, SWT.NONE);
		description_label.setText(titlecase(property) + ":");
		Label description = new Label(pane, SWT.NONE);
		if (value != null) {
			description.setText(value);
		}
		properties.setSize(properties.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		// Width 500 matches the minimum width given to the scroll container; SWT.DEFAULT lets the height
		// follow the content.
		sc.setMinSize(properties.computeSize(500, SWT.DEFAULT));
	}

	

	/**
	 * Rebuilds the details pane for the current list selection, removing earlier panes first. With
	 * no selection the pane stays empty.
	 */
	public void updateTemplateData() {
		//remove existing data pane
		for (Control child : properties.getChildren()) {
			child.dispose();
		}
		
		//create new data pane
		STemplate template = getTemplate();
		if(template == null) {
			//no template selected
			return;
		}		
		for (java.util.Map.Entry<String, SExpr> property : template.getProperties()) {
			String name = property.getKey();
			// These properties are already shown in the list or used for filtering, so they get no
			// pane of their own.
			if (name.equals("id") || name.equals("name") || name.equals("need-file")
					|| name.equals("need-folder")) {
				continue;
			}
			//only string property values are shown
			if(property.getValue() instanceof SString) {
				addPropertyPane(name, ((SString)property.getValue()).getValue());
			}
		}
		sc.layout(true, true);
	}


	/**
	 * Returns null when nothing is selected. Otherwise the list index maps directly into
	 * templates.
	 */
	public STemplate getTemplate() {
		if(lst.getSelectionIndex() >= 0) {
			return templates.get(lst.getSelectionIndex()).template;
		}
		return null;
	}
}
