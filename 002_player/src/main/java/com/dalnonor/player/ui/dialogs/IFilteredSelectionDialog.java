/*
 * Contract for a titled selection dialog that starts from an initial pattern and returns the
 * chosen items as a list of T.
 */
package com.dalnonor.player.ui.dialogs;

import java.util.List;

public interface IFilteredSelectionDialog <T> {

	public void setTitle(String title);

	public void setInitialPattern(String name);

	public List<T> openDialog();
	
	public boolean close();

}
