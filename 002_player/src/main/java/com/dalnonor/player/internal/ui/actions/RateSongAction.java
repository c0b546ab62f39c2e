/*
 * Builds a checkable action for one of five ratings of the song the player controller reports as
 * current, and clicking it writes that rating to the shared score board. Each instance adds a play
 * listener to the controller and a score listener to the board, and both call update(). So the
 * enabled state and the check mark follow song changes and any new score. The constructor sets
 * every field before its own final update() call, because update() reads the controller, the board
 * and the rating.
 */
package com.dalnonor.player.internal.ui.actions;

import com.dalnonor.player.core.EvolutionPlayerCore;
import com.dalnonor.player.core.media.IScoreBoard;
import com.dalnonor.player.core.media.IWritableScoreBoard;
import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.core.media.MediaId;
import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;
import com.dalnonor.player.internal.ui.player.MusicPlayerContoller;
import com.dalnonor.player.internal.ui.player.PlayAdapter;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Rates the currently playing song.
 */
public class RateSongAction extends Action {
	/**
	 * Each constant ties a score to a menu label and a 16-pixel icon file name. The same file name
	 * is looked up in two icon folders, one for the normal image and one for the disabled image.
	 */
	public static enum Rating {
		VERY_BAD(IScoreBoard.Score.VERY_BAD, "Rate Very Bad", "smiley-very-bad-16.png"),
		BAD(IScoreBoard.Score.BAD, "Rate Bad", "smiley-bad-16.png"),
		MEDIUM(IScoreBoard.Score.MEDIUM, "Rate Medium", "smiley-medium-16.png"),
		GOOD(IScoreBoard.Score.GOOD, "Rate Good", "smiley-good-16.png"),
		VERY_GOOD(IScoreBoard.Score.VERY_GOOD, "Rate Very Good", "smiley-very-good-16.png");
		
		private final IScoreBoard.Score fScore;			
		private final String fLabel;
		private ImageDescriptor fIcon;
		private ImageDescriptor fDisabledIcon;
		

		private Rating(IScoreBoard.Score score, String label, String icon) {
			fLabel = label;
			fScore = score;			
			// For example, VERY_GOOD resolves "icons/full/objects/smiley-very-good-16.png" here
			// and the same name under "objectsDisabled" on the next line.
			fIcon = EvolutionPlayerUIPlugin.getImageDescriptor("icons/full/objects/"+icon);
			fDisabledIcon = EvolutionPlayerUIPlugin.getImageDescriptor("icons/full/objectsDisabled/"+icon);
		}
		
		public IScoreBoard.Score getScore() {
			return fScore;
		}
		
		private String getLabel() {
			return fLabel;
		}
		
		public ImageDescriptor getIcon() {
			return fIcon;
		}
		
		private ImageDescriptor getDisabledIcon() {
			return fDisabledIcon;
		}
	}
	private final Rating fRating;	
	private final MusicPlayerContoller fContoller;
	private final IWritableScoreBoard fScoreBoard;
	

	public RateSongAction(Rating rating) {
		// AS_CHECK_BOX lets the item show a check mark, which update() sets when the current
		// song's score equals this rating.
		super(rating.getLabel(), IAction.AS_CHECK_BOX);
		setImageDescriptor(rating.getIcon());	
		setDisabledImageDescriptor(rating.getDisabledIcon());		
		fRating = rating;
		fContoller = EvolutionPlayerUIPlugin.getDefault().getMusicPlayerContoller();
		fScoreBoard =  EvolutionPlayerCore.getScoreBoard();
		// Started, stopped and playing events all refresh the state, because each one can change
		// which song is current or whether there is one at all.
		fContoller.addPlayListener(new PlayAdapter() {
			@Override
			public void started() {
				update();				
			}
			
			@Override
			public void stopped() {
				update();				
			}
			@Override
			public void playing(LocalMediaInfo info) {
				update();				
			}
		});
		// A score for any media id triggers a refresh, but update() compares only against the
		// current song, so scoring another song leaves the check mark as it was.
		fScoreBoard.addScoreListener(new IWritableScoreBoard.IScoreListener() {
			
			@Override
			public void scored(MediaId id, IScoreBoard.Score score) {
				update();				
			}
		});
		// Sets the initial enabled and checked state before any player or score event arrives.
		update();
	}

	public void run() {
		IScoreBoard.Score score = fRating.getScore();
		// The action can only be triggered while enabled, and update() enables it only when
		// getCurrent() returns a song.
		final MediaId currentId = fContoller.getCurrent().getId();
		// Choosing the rating the song already has writes nothing; the item, which the click
		// unchecked, is checked again.
		if(score == fScoreBoard.getScore(currentId)) {
			update();
			return;			
		}
		// The board's score listener then calls update() on each rating action that registered
		// one, which moves the check mark to this rating.
		fScoreBoard.score(currentId, score);		
	}

	private void update() {
		final LocalMediaInfo current = fContoller.getCurrent();		
		// With no current song the item is both disabled and unchecked.
		setEnabled(current!=null);
		setChecked(current != null && fScoreBoard.getScore(current.getId()) == fRating.getScore());
	}

}
