/*
 * A menu action that opens the help page through OpenURLAction.
 */
package com.dalnonor.player.internal.ui.actions;

public class HelpAction extends OpenURLAction {


    public HelpAction() {
        super("Help...", "http://www.tunebox.example/help.html");
    }
}
