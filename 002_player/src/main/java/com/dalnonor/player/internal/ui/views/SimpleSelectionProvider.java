/*
 * Holds a selection set from code and pushes it to registered listeners; getSelection returns null
 * until setSelection is first called.
 */
package com.dalnonor.player.internal.ui.views;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;

/**
 * A selection provider that simply notify listeners when the selection is set by java.
 */
public class SimpleSelectionProvider implements ISelectionProvider
{
	private ISelection				fSelection;
	private final ListenerList	fSelectionChangeListeners;

	public SimpleSelectionProvider()
	{
		// ListenerList ignores a listener that is already registered, so no listener is notified
		// twice.
		fSelectionChangeListeners = new ListenerList();
	}

	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener)
	{
		fSelectionChangeListeners.add(listener);
	}

	@Override
	public ISelection getSelection()
	{
		return fSelection;
	}

	@Override
	public void removeSelectionChangedListener(ISelectionChangedListener listener)
	{
		fSelectionChangeListeners.remove(listener);
	}

	@Override
	public void setSelection(ISelection selection)
	{
		fSelection = selection;
		// Every call notifies every listener with its own event, even when the selection has not
		// changed. The snapshot array lets a listener add or remove listeners while notification
		// is running.
		Object[] listeners = fSelectionChangeListeners.getListeners();
		for (int i = 0; i < listeners.length; i++)
		{
			((ISelectionChangedListener) listeners[i])
					.selectionChanged(new SelectionChangedEvent(this, selection));
		}
	}
}
