/*
 * Forwards each reconciler call to every registered strategy in the order they were added.
 * Progress-monitor and initial-reconcile calls reach only strategies that implement the extension
 * interface; the others skip them. A strategy added after setDocument gets no document until
 * setDocument is called again.
 */
package com.weldero.oclipse.ui.editor.document;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.reconciler.DirtyRegion;
import org.eclipse.jface.text.reconciler.IReconcilingStrategy;
import org.eclipse.jface.text.reconciler.IReconcilingStrategyExtension;

/**
 * The strategy to dispatch the method calls to multiple reconciling strategies
 *
 */
public class CompositeReconcilingStrategy implements IReconcilingStrategy, IReconcilingStrategyExtension {
    /**
     * Dispatch order is insertion order; adding the same strategy twice makes it run twice per
     * call.
     */
    private List<IReconcilingStrategy> strategies = new ArrayList<>();

    public void addStrategy(IReconcilingStrategy strategy) {
        strategies.add(strategy);
    }

    public void removeStrategy(IReconcilingStrategy strategy) {
        // List.remove drops only the first matching entry, so one call removes one copy of a
        // duplicate.
        strategies.remove(strategy);
    }

    @Override
    public void setProgressMonitor(IProgressMonitor monitor) {
        strategies.forEach(strategy -> {
            if (strategy instanceof IReconcilingStrategyExtension) {
                ((IReconcilingStrategyExtension) strategy).setProgressMonitor(monitor);
            }
        });
    }

    @Override
    public void initialReconcile() {
        strategies.forEach(strategy -> {
            if (strategy instanceof IReconcilingStrategyExtension) {
                ((IReconcilingStrategyExtension) strategy).initialReconcile();
            }
        });
    }

    @Override
    public void setDocument(IDocument document) {
        strategies.forEach(strategy -> strategy.setDocument(document));
    }

    @Override
    public void reconcile(DirtyRegion dirtyRegion, IRegion subRegion) {
        // A runtime exception from one strategy stops the loop, so later strategies miss that
        // reconcile.
        strategies.forEach(strategy -> strategy.reconcile(dirtyRegion, subRegion));
    }

    @Override
    public void reconcile(IRegion partition) {
        strategies.forEach(strategy -> strategy.reconcile(partition));
    }

}
