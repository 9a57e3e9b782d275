package com.weldero.oclipse.ui.editor.document;

import org.eclipse.core.filebuffers.IDocumentSetupParticipant;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.rules.FastPartitioner;

/**
 * Installs the OScript partitioner under the "__oscript_partitioning" partitioning, which the
 * editors' colouring, auto edits, formatter and bracket matching read. A document that already has
 * one is left as it is.
 */
public class OScriptDocumentSetupParticipant implements IDocumentSetupParticipant {

	@Override
	public void setup(IDocument document) {
		if (document instanceof IDocumentExtension3
				&& ((IDocumentExtension3) document).getDocumentPartitioner("__oscript_partitioning") == null) {
			IDocumentPartitioner partitioner = new FastPartitioner(new OScriptPartitionScanner(),
					OScriptPartitionScanner.OSCRIPT_CONTENT_TYPES);
			((IDocumentExtension3) document).setDocumentPartitioner("__oscript_partitioning", partitioner);
			partitioner.connect(document);
		}
	}
}
