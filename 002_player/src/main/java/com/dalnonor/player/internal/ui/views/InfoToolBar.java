/*
 * Base class for the centered info bars: createContent lays out a three-column row of left
 * toolbar, label and right toolbar, and subclasses supply the label and the actions through the
 * abstract hooks. createLabel is called before fillLeftToolBar and fillRightToolBar, so subclasses
 * may hand their label to actions. setText, used by subclasses in setContent, needs createContent
 * to have run first.
 */
package com.dalnonor.player.internal.ui.views;

import com.dalnonor.player.core.media.LocalMediaInfo;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;

public abstract class InfoToolBar
{
	private Label	fLabel;

	public InfoToolBar(Shell shell)
	{
	}

	public abstract void setContent(LocalMediaInfo info);

	public void createContent(Composite parent)
	{

		final Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, true, false));
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);

		// The left toolbar sits in its own composite and is right-aligned inside it, so it stays
		// next to the label while its column is widened by the width hint.
		Composite leftToolBarComposite = new Composite(composite, SWT.NONE);
		GridData leftData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		leftToolBarComposite.setLayoutData(leftData);
		layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		leftToolBarComposite.setLayout(layout);
		ToolBar leftToolBar = new ToolBar(leftToolBarComposite, SWT.FLAT);
		leftToolBar.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
		ToolBarManager leftToolBarManager = new ToolBarManager(leftToolBar);

		fLabel = createLabel(composite);

		fillLeftToolBar(leftToolBarManager);
		leftToolBarManager.update(true);

		ToolBar rightToolBar = new ToolBar(composite, SWT.FLAT);
		GridData rightData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		rightToolBar.setLayoutData(rightData);
		ToolBarManager rightToolBarManager = new ToolBarManager(rightToolBar);
		fillRightToolBar(rightToolBarManager);
		rightToolBarManager.update(true);

		int leftWidth = leftToolBar.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x;
		int rightWidth = rightToolBar.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x;

		// Both side columns get the width of the wider toolbar so the label stays centered; a left
		// width of 60 px and a right width of 40 px give both columns 60 px.
		int width = Math.max(leftWidth, rightWidth);

		leftData.widthHint = width;
		rightData.widthHint = width;
	}

	protected abstract Label createLabel(Composite parent);

	protected final void setText(String text)
	{
		fLabel.setText(text);
	}

	protected abstract void fillLeftToolBar(ToolBarManager manager);

	protected abstract void fillRightToolBar(ToolBarManager manager);
}
