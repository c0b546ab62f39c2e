/*
 * Holds a selection without any viewer and tells registered listeners each time setSelection is
 * called, so other code can act as an ISelectionProvider. The selection starts as the empty
 * structured selection, and every listener gets the same event object. SafeRunner logs an
 * exception thrown by one listener through the plug-in and goes on to the rest.
 */
package com.dalnonor.player.internal.ui.actions;

import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;

import java.util.ArrayList;

import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;

public class SelectionProviderAdapter implements ISelectionProvider {
	private final ArrayList<ISelectionChangedListener> fListeners = new ArrayList<ISelectionChangedListener>();
	private ISelection fSelection = StructuredSelection.EMPTY;

	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		fListeners.add(listener);
	}

	public ISelection getSelection() {
		return fSelection;
	}

	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		fListeners.remove(listener);
	}

	public void setSelection(ISelection selection) {
		fSelection = selection;
		final SelectionChangedEvent e= new SelectionChangedEvent(SelectionProviderAdapter.this, selection);
		
		// Copying the listeners to an array first means a listener that adds or removes listeners
		// during notification does not upset this loop.
		Object[] listenersArray = fListeners.toArray();
		for (int i = 0; i < listenersArray.length; i++) {
			final ISelectionChangedListener l= (ISelectionChangedListener) listenersArray[i];
			SafeRunner.run(new ISafeRunnable() {
				@Override
				public void handleException(Throwable exception) {
					EvolutionPlayerUIPlugin.log(exception);
				}
				@Override
				public void run() throws Exception {
					l.selectionChanged(e);
					}
			});
		}
	}
}
