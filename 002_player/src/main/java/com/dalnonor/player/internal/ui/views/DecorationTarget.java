/*
 * Collects the artwork decorations passed to decorate, in arrival order and without dropping
 * duplicates, so a caller can read them back afterwards.
 */
package com.dalnonor.player.internal.ui.views;

import com.dalnonor.player.ui.artwork.AlbumArtworkDecorator;

import java.util.ArrayList;

public class DecorationTarget implements AlbumArtworkDecorator.IDecorationTarget
{
	private final ArrayList<AlbumArtworkDecorator.Decoration>	fDecorations;

	public DecorationTarget()
	{
		fDecorations = new ArrayList<AlbumArtworkDecorator.Decoration>();
	}

	@Override
	public void decorate(AlbumArtworkDecorator.Decoration decoration)
	{
		fDecorations.add(decoration);
	}

	public AlbumArtworkDecorator.Decoration[] getDecorations()
	{
		// Copies into a new array on each call, so later decorate calls do not change an array
		// already returned.
		return fDecorations.toArray(new AlbumArtworkDecorator.Decoration[fDecorations.size()]);
	}
}
