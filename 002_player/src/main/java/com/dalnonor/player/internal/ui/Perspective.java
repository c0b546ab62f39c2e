package com.dalnonor.player.internal.ui;

import com.dalnonor.player.internal.ui.views.PlayView;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * The play view alone, without title and editor area.
 */
public class Perspective implements IPerspectiveFactory {

	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		layout.addStandaloneView(PlayView.ID, false, IPageLayout.LEFT, 1.0f, layout.getEditorArea());
		layout.setFixed(true);
	}
}
