/*
 * Wires OScript editor commands into workbench menus and global handlers: content assist, matching
 * bracket and keyword navigation, comment toggling, formatting and shift left/right. It does this
 * through retarget actions that stay in place while the editor behind them changes. The
 * constructor builds the retargets from the message bundle, contributeToMenu places them in the
 * Edit, Go To and oscriptMenu groups, and init registers the global handlers. On each
 * active-editor change, and at dispose, doSetActiveEditor either rebinds the retargets to the new
 * text editor's own actions or clears them, so the menu entries run against the current editor.
 */
package com.weldero.oclipse.ui.editor;

import java.util.ResourceBundle;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorActionBarContributor;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.editors.text.TextEditorActionContributor;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;
import org.eclipse.ui.texteditor.ITextEditorActionDefinitionIds;
import org.eclipse.ui.texteditor.RetargetTextEditorAction;

/**
 * Contributes interesting actions to the desktop's menu and toolbar.
 */
public final class OScriptEditorActionContributor extends TextEditorActionContributor implements IEditorActionBarContributor {

    /**
     * Each retarget delegates to whichever editor action doSetActiveEditor bound last; while bound
     * to null it has nothing to run.
     */
    private RetargetTextEditorAction fContentAssistAction;

    private RetargetTextEditorAction fGotoMatchingBracketAction;

    private RetargetTextEditorAction fGotoMatchingKeywordAction;

    private RetargetTextEditorAction fToggleCommentAction;

    private RetargetTextEditorAction fFormatAction;

    private RetargetTextEditorAction fShiftRightAction;

    private RetargetTextEditorAction fShiftLeftAction;

    /**
     * Menu item wrapping the content assist retarget, kept as a field so its visibility can be
     * switched per editor in doSetActiveEditor.
     */
    private IContributionItem fContentAssistMenuEntry;

    public OScriptEditorActionContributor() {
        // Each retarget reads its label and other text from this bundle, using keys formed from
        // the prefix passed in, such as Editor.ContentAssist.label.
        ResourceBundle b = OScriptEditorMessages.getBundleForConstructedKeys();

        fContentAssistAction = new RetargetTextEditorAction(b, "Editor.ContentAssist."); //$NON-NLS-1$
        // The definition id links the action to a command, so that command's key binding triggers
        // the retarget.
        fContentAssistAction.setActionDefinitionId(ITextEditorActionDefinitionIds.CONTENT_ASSIST_PROPOSALS);
        fContentAssistMenuEntry = new ActionContributionItem(fContentAssistAction);

        fGotoMatchingBracketAction = new RetargetTextEditorAction(b, "Editor.GotoMatchingBracket."); //$NON-NLS-1$
        // This command id must match the id under which the editor registers its own action,
        // because doSetActiveEditor looks the action up by the same string.
        fGotoMatchingBracketAction.setActionDefinitionId("com.weldero.oclipse.ui.editor.goto.matching.bracket"); //$NON-NLS-1$

        fGotoMatchingKeywordAction = new RetargetTextEditorAction(b, "Editor.GotoMatchingKeyword."); //$NON-NLS-1$
        fGotoMatchingKeywordAction.setActionDefinitionId("com.weldero.oclipse.ui.editor.goto.matching.keyword"); //$NON-NLS-1$
        
        // Allows the menu to pick up the entry and toggle the commenting.
        fToggleCommentAction = new RetargetTextEditorAction(b, "Editor.ToggleComment."); //$NON-NLS-1$
        fToggleCommentAction.setActionDefinitionId("com.weldero.oclipse.ToggleCommentCommand"); //$NON-NLS-1$
        
        fFormatAction = new RetargetTextEditorAction(b, "Editor.ContentFormat.");
        fFormatAction.setActionDefinitionId("com.weldero.oclipse.FormatCommand");
        
        fShiftLeftAction = new RetargetTextEditorAction(b,"Editor.ShiftLeft."); //$NON-NLS-1$
        fShiftLeftAction.setActionDefinitionId(ITextEditorActionDefinitionIds.SHIFT_LEFT);
        
        fShiftRightAction = new RetargetTextEditorAction(b,"Editor.ShiftRight."); //$NON-NLS-1$
        fShiftRightAction.setActionDefinitionId(ITextEditorActionDefinitionIds.SHIFT_RIGHT);

    }

    /*
     * @see org.eclipse.ui.texteditor.BasicTextEditorActionContributor#contributeToMenu(org.eclipse.jface.action.IMenuManager)
     */
    @Override
    public void contributeToMenu(IMenuManager menu) {
        // The superclass adds the standard text editor items first; the groups below are appended
        // after them.
        super.contributeToMenu(menu);

        // if we find a menu path in the main menu such as "Source" (or
        // something else in which we would like to add sub-menus)
        // find it, and add our sub-menu as a group to that menu.
        IMenuManager editMenu = menu.findMenuUsingPath(IWorkbenchActionConstants.M_EDIT);
        if (editMenu != null && fContentAssistMenuEntry != null) {
            // The entry is added hidden. doSetActiveEditor shows it only when the active editor's
            // content assist action exists and is enabled.
            editMenu.appendToGroup("group.assist", fContentAssistMenuEntry); //$NON-NLS-1$
            fContentAssistMenuEntry.setVisible(false);
        }

        IMenuManager gotoMenu = menu.findMenuUsingPath("navigate/goTo"); //$NON-NLS-1$
        if (gotoMenu != null) {
            // The separator creates the additions2 group, because appendToGroup only accepts a
            // group that already exists in the menu.
            gotoMenu.add(new Separator("additions2")); //$NON-NLS-1$
            gotoMenu.appendToGroup("additions2", fGotoMatchingBracketAction); //$NON-NLS-1$
            gotoMenu.appendToGroup("additions2", fGotoMatchingKeywordAction); //$NON-NLS-1$
        }
        
        IMenuManager oscriptMenu = menu.findMenuUsingPath("oscriptMenu"); //$NON-NLS-1$
        if (oscriptMenu != null){
        	// The groups commentGroup, editGroup0 and editGroup must already be defined in the
        	// oscriptMenu contribution, since appendToGroup throws IllegalArgumentException for an
        	// unknown group.
        	oscriptMenu.appendToGroup("commentGroup", fToggleCommentAction); //$NON-NLS-1$
        	oscriptMenu.appendToGroup("editGroup0", fShiftRightAction);	  //$NON-NLS-1$
        	oscriptMenu.appendToGroup("editGroup0", fShiftLeftAction);	  //$NON-NLS-1$
        	oscriptMenu.appendToGroup("editGroup", fFormatAction);	  //$NON-NLS-1$
        }
    }

    /*
     * @see org.eclipse.ui.texteditor.ITextEditorActionContributor#setActiveEditor(org.eclipse.ui.IEditorPart)
     */
    @Override
	public void setActiveEditor(IEditorPart part) {
        // The superclass rebinds the standard text actions before this class rebinds its own
        // retargets.
        super.setActiveEditor(part);
        doSetActiveEditor(part);
    }

    /*
     * @see org.eclipse.ui.part.EditorActionBarContributor#init(IActionBars)
     */
    @Override
	public void init(IActionBars bars) {
        super.init(bars);
        // Only the navigation and shift retargets get global handlers here. Toggle comment, format
        // and content assist are reached through their command ids and menu entries.
        bars.setGlobalActionHandler("com.weldero.oclipse.ui.editor.goto.matching.bracket", fGotoMatchingBracketAction); //$NON-NLS-1$
        bars.setGlobalActionHandler("com.weldero.oclipse.ui.editor.goto.matching.keyword", fGotoMatchingKeywordAction); //$NON-NLS-1$
        bars.setGlobalActionHandler(ITextEditorActionConstants.SHIFT_LEFT, fShiftLeftAction);
        bars.setGlobalActionHandler(ITextEditorActionConstants.SHIFT_RIGHT, fShiftRightAction);

    }

    /*
     * @see org.eclipse.ui.part.EditorActionBarContributor#dispose()
     */
    @Override
	public void dispose() {
        // Unbinding before super.dispose stops the retargets from keeping references to the last
        // editor's actions.
        doSetActiveEditor(null);
        super.dispose();
    }

    /**
     * Only text editors are wired. For any other part, including null, the retarget actions are
     * unbound.
     */
    private void doSetActiveEditor(IEditorPart part) {

        ITextEditor textEditor = null;
        if (part instanceof ITextEditor) {

            textEditor = (ITextEditor) part;

            // hook up the content assist action so Ctrl-Space shortcut works
            IAction contentAssistAction = getAction(textEditor, "ContentAssistProposal"); //$NON-NLS-1$
            fContentAssistAction.setAction(contentAssistAction);
            fGotoMatchingBracketAction.setAction(getAction(textEditor, "com.weldero.oclipse.ui.editor.goto.matching.bracket")); //$NON-NLS-1$
            fGotoMatchingKeywordAction.setAction(getAction(textEditor, "com.weldero.oclipse.ui.editor.goto.matching.keyword")); //$NON-NLS-1$

            IMenuManager menuMgr = textEditor.getEditorSite().getActionBars().getMenuManager();

            // Visibility is recomputed for each editor: a missing or disabled content assist
            // action hides the entry. update(true) forces the menu to rebuild so the change shows.
            IMenuManager editMenu = menuMgr.findMenuUsingPath("edit");
            if (editMenu != null) {
                boolean isEnabled = (contentAssistAction != null && contentAssistAction.isEnabled());
                fContentAssistMenuEntry.setVisible(isEnabled);
				editMenu.update(true);
            }

            IMenuManager oscriptMenu = menuMgr.findMenuUsingPath("oscriptMenu");
            // These four retargets are rebound only when oscriptMenu is present; if it is absent,
            // they keep whatever actions they were bound to before.
            if (oscriptMenu != null) {
                fToggleCommentAction.setAction(textEditor.getAction("ToggleComment")); //$NON-NLS-1$
                
                fFormatAction.setAction(textEditor.getAction("ContentFormat"));
                
                fShiftRightAction.setAction(textEditor.getAction(ITextEditorActionConstants.SHIFT_RIGHT));
                fShiftLeftAction.setAction(textEditor.getAction(ITextEditorActionConstants.SHIFT_LEFT));
            }

            IMenuManager gotoMenu = menuMgr.findMenuUsingPath("navigate/goTo");
            if (gotoMenu != null) {
                // Refreshes the Go To menu so the rebound entries show their current enablement.
                gotoMenu.update();
            }

        } else {
            // For a non-text part or null, every retarget is cleared so none can invoke an editor
            // that is no longer active. The content assist entry's visibility is left as it was.
            fContentAssistAction.setAction(null);
            fGotoMatchingBracketAction.setAction(null);
            fGotoMatchingKeywordAction.setAction(null);
            fToggleCommentAction.setAction(null);
            fFormatAction.setAction(null);
            fShiftRightAction.setAction(null);
            fShiftLeftAction.setAction(null);
        }
    }

}
