package com.dalnonor.player.internal.ui.search;

import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.core.media.search.SearchProvider;

import org.eclipse.swt.graphics.Image;

/**
 * The local media that matched the search.
 */
public class LocalMediaSearchMatch extends LocalSearchMatch {

	private final LocalMediaInfo fMedia;
	private final Image fImage;

	/**
	 * @param label
	 *            the label
	 * @param image
	 *            the image
	 * @param media
	 *            the local media
	 * @param searchProvider
	 *            the provider that created this match.
	 */
	public LocalMediaSearchMatch(String label, Image image, LocalMediaInfo media, SearchProvider searchProvider) {
		super(label, searchProvider);
		fImage = image;
		fMedia = media;
	}

	/**
	 * @return the localMediaInfo
	 */
	public LocalMediaInfo getMedia() {
		return fMedia;
	}

	@Override
	public Image getImage() {
		// A null image falls back to the shared local-media icon.
		if (fImage != null) {
			return fImage;
		}
		return super.getImage();
	}

	@Override
	public boolean equals(Object obj) {
		// Equality depends only on the media, so matches with different labels or images are
		// equal. The song search's HashSet relies on this to drop duplicates. The media must not
		// be null.
		if (!(obj instanceof LocalMediaSearchMatch)) {
			return false;
		}
		return fMedia.equals(((LocalMediaSearchMatch) obj).getMedia());
	}

	@Override
	public int hashCode() {
		return fMedia.hashCode();
	}

}
