/*
 * canHandle reports whether a pattern suits this provider, and search returns its SearchMatch
 * results under a progress monitor.
 */
package com.dalnonor.player.core.media.search;

import org.eclipse.core.runtime.IProgressMonitor;

public abstract class SearchProvider {
	public abstract String getName();
	public abstract boolean canHandle(ISearchPattern pattern);
	public abstract SearchMatch[] search(ISearchPattern pattern, IProgressMonitor monitor);
}
