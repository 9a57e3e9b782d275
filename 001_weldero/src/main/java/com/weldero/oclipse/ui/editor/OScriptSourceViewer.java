package com.weldero.oclipse.ui.editor;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.ui.editor.formatter.OScriptFormattingContext;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.formatter.IFormattingContext;
import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.widgets.Composite;

/**
 * Projection viewer that builds its own formatting context, so formatting can use a per-viewer
 * preference map and format only the lines touched by a selection, widened to whole partitions for
 * comments and strings.
 */
public class OScriptSourceViewer extends ProjectionViewer {
	
	/** Flag, indicating whether to use custom formatter preferences (true)
	    or use the workspace preferences (false) - default is false. */
	private boolean useCustomFormatterPrefs = false;
	/** Custom preferences that are used in stead of the workspace ones, when
	    the use/read/store of preferences is desired.                        */
	private Map<Object, Object> formatterPreferences = new HashMap<Object, Object>();
	
	/**
	 * Constructor.  See base class for documentation.
	 * @see org.eclipse.jface.text.source.projection.ProjectionViewer#ProjectionViewer(org.eclipse.swt.widgets.Composite, 
	 *          org.eclipse.jface.text.source.IVerticalRuler, 
	 *          org.eclipse.jface.text.source.IOverviewRuler, boolean, int)
	 */
	public OScriptSourceViewer(Composite parent, IVerticalRuler ruler,
			                   IOverviewRuler overviewRuler,
			                   boolean showAnnotationsOverview, 
			                   int styles) {
		super(parent, ruler, overviewRuler, showAnnotationsOverview, styles);
	}


	/**
	 * Each call builds a new context. The custom map is handed over as is, while workspace
	 * preferences are copied into a fresh map every time, so store changes show up on the next
	 * format.
	 */
	protected IFormattingContext createFormattingContext() {
		IFormattingContext context = new OScriptFormattingContext();
		
		// The custom map is passed by reference, so changes the caller makes to it after
		// setFormatterPreferences also reach the formatter.
		if (useCustomFormatterPrefs) {
			context.setProperty("formatting.context.preferences", 
					                  formatterPreferences);
		}
		else {
			IPreferenceStore prefs = OclipsePlugin.getDefault().
	                                   getPreferenceStore();
	        @SuppressWarnings("unchecked")
			Map<Object, Object> prefsMap = new HashMap();
	        // Passing false copies the store's current values, not its defaults.
	        context.storeToMap(prefs, prefsMap, false);
	        context.setProperty("formatting.context.preferences", prefsMap);
		}
	          
	    return context;
	}
	
	/**
	 * With a zero or negative length no region is set, so the context keeps its whole-document
	 * behaviour.
	 */
	protected IFormattingContext createFormattingContext(
			int selectionOffset, int selectionLength) {
		
		IFormattingContext context = createFormattingContext();

		if (selectionLength > 0) {
			try {
				// The selection is widened to full lines before the partition lookup and widened
				// again after it, because expanding to a partition can end in the middle of a
				// line.
				Region fullLineSelection = getFullLineSelection(
						                         selectionOffset, 
						                         selectionLength);
				// Find the first and the last partitions, containing the selection's
				// middle parts. Top and bottom partitions should be treated specially,
				// as the selection does not span over the entire parts represented by
				// those partitions (and thus not all of the formatting rules will be 
				// applied!)
				Region effectiveFormatSelection = computeEffectiveFormatRegion(
						                                  fullLineSelection
						                                     .getOffset(),
						                                  fullLineSelection
						                                     .getLength());
				
				// Update the selection, so that it includes full lines, which
				// intersect with the "effective format selection" (it is not a
				// requirement that those lines should be fully selected)
				Region adjustedSelection = getFullLineSelection(
						                           effectiveFormatSelection
						                              .getOffset(), 
						                           effectiveFormatSelection
						                              .getLength());
				// Set the formatting region for the context...
				context.setProperty("formatting.context.region", 
						            adjustedSelection);
				// ...and indicate that the selection is not a whole document.
				context.setProperty("formatting.context.document", false);
			} catch (BadLocationException e) {
				// Do nothing - stick to the formatter behaviour, trying to format
				// the whole document
			}
		}
	
		return context;
	}

	/**
	 * Finds the full line selection for the selected region and returns
	 * it as a <code>Region</code> instance.
	 * 
	 * @param offset Start offset of the selection.
	 * @param length Length of the selection.
	 * @return Region corresponding to the full line selection, that 
	 *         covers the selection's entire area.
	 * @throws BadLocationException
	 *             If the selection is partially or completely outside
	 *             of the document range.
	 */
	private Region getFullLineSelection(int offset, int length)
			throws BadLocationException {
		// Example: lines "abc\n" (offsets 0-3) and "def\n" (offsets 4-7). Offset 1, length 3 ends
		// at 4, the start of line 1, so only line 0 is used and the result is Region(0, 4). Line
		// length includes the delimiter. With length > 0 the end is past the offset, so stopLine
		// never drops below startLine.
		IDocument doc = getDocument();
		// Find the last line.  If the last character is right at the line's 
		// start offset, consider the previous line.
		int startLine = doc.getLineOfOffset(offset);
		int stopLine = doc.getLineOfOffset(offset + length);
		int stopLineStart = doc.getLineOffset(stopLine);
		if (stopLineStart == offset + length) {
			stopLine--;
		}
		
		int fullLineSelStart = doc.getLineInformation(startLine).getOffset();
		int fullLineSelStop =  doc.getLineInformation(stopLine).getOffset() 
		                       + doc.getLineLength(stopLine);
		return new Region(fullLineSelStart, fullLineSelStop - fullLineSelStart);
	}
	
	/**
	 * Computes the "effective" format region.  This method is necessary, since
	 * partial selection of top and bottom partitions should be converted into
	 * full selection, because only this way all formatting rules for 
	 * different parts (comments, strings, code) will be applied.
	 * 
	 * @param offset
	 *            Start offset of the selection region.
	 * @param length
	 *            Length of the selection region.
	 * @return <code>Region</code> instance, corresponding to the "effective"
	 *         format region, i.e. the region, that will be seen as the
	 *         formatting region by all formatting strategies.
     * @pre	         ((input region) INTERSECT (document partitioning)).size() > 0                                 
	 */
	private Region computeEffectiveFormatRegion(int offset, int length) {
		// Any BadLocationException returns the input region unchanged. The Assert calls throw
		// instead of returning when no partition covers the selection.
		try {
			IDocument doc = getDocument();
			
			ITypedRegion[] docPartitions = TextUtilities.computePartitioning(
					                               doc, 
					                               "__oscript_partitioning", 
					                               0, 
					                               doc.getLength(), 
					                               false);
			// Pre-condition of this method should guarantee, that the document
			// will contain at least something, even if it is only one partition
			Assert.isTrue(docPartitions.length > 0, 
					      "Cannot compute document partitions.");
			
			ITypedRegion startPartition = null;
			ITypedRegion endPartition = null;
			int endOffset = offset + length;
			
			// The start partition is the one holding offset (half-open range). The end partition
			// is the one whose range holds the exclusive end, so an end exactly at a partition
			// boundary belongs to the earlier partition.
			for (ITypedRegion current : docPartitions) {
				if (offset  >= current.getOffset() 
					&& offset < current.getOffset() + current.getLength()) {
					startPartition = current;
				}
				if (endOffset  > current.getOffset() 
					   && endOffset <= current.getOffset() + current.getLength()) {
					endPartition = current;
				}
			}		
			
			Assert.isNotNull(startPartition);
			// An end past every partition falls back to the last partition.
			if (endPartition == null) {
				endPartition = docPartitions[docPartitions.length - 1];
			}
			Assert.isNotNull(endPartition);
			
			// Code partitions keep the selection's own bounds, and comment or string partitions
			// are taken whole. Example: comment [10,30) and selection [20,50) ending in code give
			// Region(10, 40), covering 10 to 50.
			if (startPartition.equals(endPartition)) {
				if (startPartition.getType().equals(
						IDocument.DEFAULT_CONTENT_TYPE)) {
					return new Region(offset, length);	
				} else {
					return new Region(startPartition.getOffset(), 
									  startPartition.getLength());
				}
			} else {
				if (startPartition.getType().equals(
				   	   IDocument.DEFAULT_CONTENT_TYPE)) {
					if (endPartition.getType().equals(
						   IDocument.DEFAULT_CONTENT_TYPE)) {
						return new Region(offset, length);
					}
					else {
						return new Region(offset, 
								          endPartition.getOffset() + endPartition.getLength() - offset);
					}									
				}
				else if (endPartition.getType().equals(
						   IDocument.DEFAULT_CONTENT_TYPE)) {
							return new Region(startPartition.getOffset(), 
											  length + offset - startPartition.getOffset());									  
				}
				else {
					return new Region(startPartition.getOffset(), 
							          endPartition.getOffset() + endPartition.getLength() 
								      - startPartition.getOffset());
				}					
			}
		} catch (BadLocationException e) {
			return new Region(offset, length);
		}
	} // computeEffectiveFormatRegion()

	
	/**
	 * Reloads the content formatter from the given configuration.
	 * 
	 * @param configuration
	 *            Source viewer configuration to use as the configuration
	 *            provider to reload the formatter from.
	 */
	public void reloadFormatter(SourceViewerConfiguration configuration) {
		// The configuration builds the formatter from the current preferences
		fContentFormatter = configuration.getContentFormatter(this); 
	}
	
	/**
	 * Allow to set custom map of formatter preferences to use. Only applies
	 * if the <code>prefs</code> map is not empty.  In case the preferences
	 * <code>prefs</code> map is <code>null</code> or empty, this function
	 * effectively turns the custom preferences off.
	 * 
	 * @param prefs
	 *            Preferences values, stored in a <code>[key]-[value]</code>
	 *            map.
	 */
	public void setFormatterPreferences(Map<Object, Object> prefs) {
		if (prefs == null || prefs.isEmpty()) {
			// This drops the map currently held, which after an earlier call is the caller's own
			// map, and leaves that map as it is.
			formatterPreferences = new HashMap<Object, Object>();
			useCustomFormatterPrefs = false;
		}
		else { 
			// The map is kept by reference, not copied.
			formatterPreferences = prefs;
			useCustomFormatterPrefs = true;
		}
	}
	
} // class OScriptSourceViewer
