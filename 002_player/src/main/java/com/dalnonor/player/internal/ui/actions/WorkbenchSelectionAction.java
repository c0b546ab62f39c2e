package com.dalnonor.player.internal.ui.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Action that follows a selection: the workbench window's selection or the one of a given
 * selection provider. Subclasses update their state in selectionChanged and read the selection
 * in run through getSelection.
 */
public abstract class WorkbenchSelectionAction extends Action {

	private ISelection fSelection;

	public WorkbenchSelectionAction(final IWorkbenchWindow window) {
		window.getSelectionService().addSelectionListener(new ISelectionListener() {
			public void selectionChanged(IWorkbenchPart part, ISelection selection) {
				setSelection(selection);
			}
		});
		setSelection(window.getSelectionService().getSelection());
	}

	public WorkbenchSelectionAction(final ISelectionProvider selectionProvider) {
		selectionProvider.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				setSelection(event.getSelection());
			}
		});
		setSelection(selectionProvider.getSelection());
	}

	private void setSelection(ISelection selection) {
		fSelection = selection;
		selectionChanged(selection);
	}

	protected abstract void selectionChanged(ISelection selection);

	protected ISelection getSelection() {
		return fSelection;
	}
}
