/*
 * Menu action for reporting issues; it opens a fixed tracker page.
 */
package com.dalnonor.player.internal.ui.actions;

public class CreateIssueAction extends OpenURLAction {

	public CreateIssueAction() {
		super("Report Issue...", "http://tracker.example/issues");
	}
}
