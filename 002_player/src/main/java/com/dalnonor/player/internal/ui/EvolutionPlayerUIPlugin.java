/*
 * Bundle activator for the player UI that loads saved player state from preferences when it starts
 * and writes state back when it stops. start applies the sharing, verifier and banned-artist
 * settings to the core Client, then restores the playlist, library roots, vote score boards, known
 * network nodes and the album artwork cache. If sharing is on, start also starts networking, and
 * it registers a listener that reacts to later preference changes. startClient and stopClient
 * share the fConnector and fDownloader fields. The static plugin field is set during start, and
 * getDefault and log depend on it.
 */
package com.dalnonor.player.internal.ui;

import com.dalnonor.player.core.EvolutionPlayerCore;
import com.dalnonor.player.core.media.ILibrary;
import com.dalnonor.player.core.media.IScoreBoard;
import com.dalnonor.player.core.media.MediaId;
import com.dalnonor.player.internal.core.CorePlugin;
import com.dalnonor.player.internal.core.media.BannedMediasList;
import com.dalnonor.player.internal.core.media.Connector;
import com.dalnonor.player.internal.core.media.MediaList;
import com.dalnonor.player.internal.core.media.PlayList;
import com.dalnonor.player.internal.core.network.Client;
import com.dalnonor.player.internal.core.network.Downloader;
import com.dalnonor.player.internal.core.network.NetOfTasteConnectStrategy;
import com.dalnonor.player.internal.core.network.NetOfTasteDownloadStrategy;
import com.dalnonor.player.internal.core.network.Network;
import com.dalnonor.player.internal.core.network.RemoteNode;
import com.dalnonor.player.internal.ui.player.MusicPlayerContoller;
import com.dalnonor.player.internal.ui.preferences.EvolutionPlayerPreferencesAccess;
import com.dalnonor.player.internal.ui.views.SongContextViewContainer;
import com.dalnonor.player.internal.ui.views.artwork.AlbumArtworkCache;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.UUID;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.w3c.dom.Document;

public class EvolutionPlayerUIPlugin extends AbstractUIPlugin
{
	public static final String PLUGIN_ID = "com.dalnonor.player.ui";

	/**
	 * Set in start and cleared at the end of stop; log dereferences it through getDefault, so
	 * logging needs the plugin to be started.
	 */
	private static EvolutionPlayerUIPlugin plugin;

	private AlbumArtworkCache fAlbumArtworkCache;

	private MusicPlayerContoller fContoller;

	private SongContextViewContainer fSongContextViewContainer;

	/**
	 * Created by startClient and stopped by stopClient; it stays null until sharing is first
	 * started, which is why stopClient checks it.
	 */
	private Connector fConnector;

	private Downloader fDownloader;

	/**
	 * Kept in a field so stop can remove this same listener instance from the instance-scope node.
	 */
	private IEclipsePreferences.IPreferenceChangeListener fPreferenceListener;

	public EvolutionPlayerUIPlugin()
	{
	}

	@Override
	public void start(BundleContext context) throws Exception
	{
		super.start(context);
		// Assigned straight after super.start so the SafeRunner handlers below can log through
		// getDefault.
		plugin = this;

		final Client client = CorePlugin.getDefault().getClient();
		final ILibrary library = CorePlugin.getDefault().getLibrary();

		if (EvolutionPlayerPreferencesAccess.isEnabled("com.dalnonor.player.share"))
		{
			client.setShareingEnabled(true);
			String[] licenses = EvolutionPlayerPreferencesAccess.getStringPreferences("com.dalnonor.player.sharedLicenses");
			if (licenses.length != 0)
			{
				// If any shared license is stored, the allMusicProvider verifier is disabled; the
				// listener below keeps the two preferences linked, writing "cc" to sharedLicenses
				// exactly when that verifier is disabled.
				client.disabledVerifier("com.dalnonor.player.core.allMusicProvider");
			}
		}
		else
		{
			client.setShareingEnabled(false);
		}

		// Runs after the sharing check, so this list only adds to any verifier disabled above.
		for (String disabledVerifier : EvolutionPlayerPreferencesAccess.getStringPreferences("com.dalnonor.player.disabled_verifiers"))
		{
			client.disabledVerifier(disabledVerifier);
		}

		BannedMediasList artists = client.getBannedArtists();
		for (String artist : EvolutionPlayerPreferencesAccess.getStringPreferences("com.dalnonor.player.banned_artists"))
		{
			artists.banArtist(artist);
		}

		final PlayList playList = CorePlugin.getDefault().getPlayList();
		// Wrapped in SafeRunner so an unreadable playlist document is logged and start continues;
		// if the preference is missing, the playlist is left unchanged.
		SafeRunner.run(new ISafeRunnable()
		{
			@Override
			public void handleException(Throwable exception)
			{
				EvolutionPlayerUIPlugin.log(exception);
			}

			@Override
			public void run() throws Exception
			{
				Document preference = EvolutionPlayerPreferencesAccess.getXMLPreference("com.dalnonor.player.played_medias_xml");
				if (preference == null)
				{
					return;
				}

				playList.load(preference);
			}
		});

		for (File dir : EvolutionPlayerPreferencesAccess.getFilePreferences("org.peerradio.preferences.shared_directories"))
		{
			library.addRoot(dir);
		}

		MediaList scoreBoard = client.getScoreBoard();
		// Each vote is a "hashCode:points" string, as written by encodeMediaList in stop.
		decodeMediaList(EvolutionPlayerPreferencesAccess.getStringPreferences("com.dalnonor.player.votes"), scoreBoard);

		Network network = client.getNetwork();
		// Each entry is split on '%' into uuid, host, port and upload port, plus an optional fifth
		// part of '&'-joined votes. For example, "…%4000%4001%123:2&456:1" gives the votes "123:2"
		// and "456:1". A node saved with no votes ends in "%", and split drops that trailing empty
		// string, so its length is 4. These parses are not guarded, so a malformed entry throws
		// out of start.
		for (String node : EvolutionPlayerPreferencesAccess.getStringPreferences("com.dalnonor.player.known_nodes"))
		{
			String[] splitted = node.split("%");
			UUID uuid = UUID.fromString(splitted[0]);
			// stop saves the address in numeric text form, so getByName parses it back without a
			// name lookup.
			byte[] address = InetAddress.getByName(splitted[1]).getAddress();
			RemoteNode rnode = network.addNode(uuid, address, Integer.parseInt(splitted[2]), Integer.parseInt(splitted[3]));

			if (splitted.length == 5)
			{
				String[] mediaEntrys = splitted[4].split("&");
				decodeMediaList(mediaEntrys, rnode.getScoreBoard());
			}
		}

		// Reads the sharing flag that was set from the preference above.
		if (client.isShareingEnabled())
		{
			startClient();
		}

		InstanceScope scope = new InstanceScope();
		IEclipsePreferences node = scope.getNode(PLUGIN_ID);
		fPreferenceListener = new IEclipsePreferences.IPreferenceChangeListener()
		{
			@Override
			public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent event)
			{
				if (event.getKey().equals("com.dalnonor.player.share"))
				{
					if (EvolutionPlayerPreferencesAccess.isEnabled("com.dalnonor.player.share"))
					{
						// startClient is only called when sharing was off, so a second Connector
						// and Downloader pair is not created. The off branch always calls
						// stopClient, which copes with fields that were never set.
						if (!client.isShareingEnabled()) startClient();
						client.setShareingEnabled(true);
					}
					else
					{
						stopClient();
						client.setShareingEnabled(false);
					}
				}

				if (event.getKey().equals("com.dalnonor.player.disabled_verifiers"))
				{
					String[] disabledVerifiers = EvolutionPlayerPreferencesAccess.getStringPreferences("com.dalnonor.player.disabled_verifiers");

					// Clears the list and then re-applies all of it, so a verifier removed from
					// the preference becomes enabled again.
					client.clearDisabledVerifiers();
					boolean ccEnabled = true;
					for (String verifier : disabledVerifiers)
					{
						client.disabledVerifier(verifier);
						if ("com.dalnonor.player.core.allMusicProvider".equals(verifier))
						{
							ccEnabled = false;
						}
					}

					if (ccEnabled)
					{
						EvolutionPlayerPreferencesAccess.setStringPreference("com.dalnonor.player.sharedLicenses", "");
					}
					else
					{
						EvolutionPlayerPreferencesAccess.setStringPreference("com.dalnonor.player.sharedLicenses", "cc");
					}
				}
			}
		};
		node.addPreferenceChangeListener(fPreferenceListener);

		// The cache is created inside run, so if the constructor throws, the field stays null and
		// getAlbumArtworkCache returns null. If the preference is missing, the new cache is kept
		// empty.
		SafeRunner.run(new ISafeRunnable()
		{
			@Override
			public void handleException(Throwable exception)
			{
				EvolutionPlayerUIPlugin.log(exception);
			}

			@Override
			public void run() throws Exception
			{
				EvolutionPlayerUIPlugin.this.fAlbumArtworkCache = new AlbumArtworkCache();
				Document preference = EvolutionPlayerPreferencesAccess.getXMLPreference("com.dalnonor.player.album_artwork_cache");
				if (preference == null)
				{
					return;
				}

				EvolutionPlayerUIPlugin.this.fAlbumArtworkCache.load(preference);
			}
		});
	}

	@Override
	public void stop(BundleContext context) throws Exception
	{
		// Any failure here, including one caused by a null cache, is logged, and shutdown goes on
		// to save the remaining state.
		SafeRunner.run(new ISafeRunnable()
		{
			@Override
			public void handleException(Throwable exception)
			{
				EvolutionPlayerUIPlugin.log(exception);
			}

			@Override
			public void run() throws Exception
			{
				EvolutionPlayerPreferencesAccess.setXMLPreference("com.dalnonor.player.album_artwork_cache", EvolutionPlayerUIPlugin.this.fAlbumArtworkCache.store());
			}
		});

		ILibrary library = CorePlugin.getDefault().getLibrary();
		File[] roots = library.getRoots();
		EvolutionPlayerPreferencesAccess.setFilePreferences("org.peerradio.preferences.shared_directories", roots);

		// Votes are saved from CorePlugin's media list, while start decodes them into the client's
		// score board.
		MediaList scoreBoard = CorePlugin.getDefault().getMediaList();

		EvolutionPlayerPreferencesAccess.setStringPreferences("com.dalnonor.player.votes", encodeMediaList(scoreBoard));

		Client client = CorePlugin.getDefault().getClient();
		// Only nodes that are connected at shutdown are saved to known_nodes.
		RemoteNode[] nodes = client.getNetwork().getConnectedNodes();

		// Each node is stored as uuid%ip%port%uploadPort%scores, scores joined by '&'
		String[] strings = new String[nodes.length];
		for (int i = 0; i < nodes.length; i++)
		{
			RemoteNode node = nodes[i];
			String uuid = node.getUUID().toString();
			String ip = InetAddress.getByAddress(node.getIp()).getHostAddress();
			String port = String.valueOf(node.getPort());
			String uport = String.valueOf(node.getUploadPort());

			StringBuilder builder = new StringBuilder();
			String[] medias = encodeMediaList(node.getScoreBoard());
			for (String media : medias)
			{
				// The '&' goes only between entries, so an empty score board gives an empty fifth
				// field.
				if (builder.length() > 0)
				{
					builder.append("&");
				}

				builder.append(media);
			}

			strings[i] = uuid + "%" + ip + "%" + port + "%" + uport + "%" + builder.toString();
		}
		EvolutionPlayerPreferencesAccess.setStringPreferences("com.dalnonor.player.known_nodes", strings);

		SafeRunner.run(new ISafeRunnable()
		{
			@Override
			public void handleException(Throwable exception)
			{
				EvolutionPlayerUIPlugin.log(exception);
			}

			@Override
			public void run() throws Exception
			{
				Document document = CorePlugin.getDefault().getPlayList().store();
				EvolutionPlayerPreferencesAccess.setXMLPreference("com.dalnonor.player.played_medias_xml", document);
			}
		});

		BannedMediasList bannedMediaList = client.getBannedArtists();
		String[] banedArtists = bannedMediaList.getArtists();
		EvolutionPlayerPreferencesAccess.setStringPreferences("com.dalnonor.player.banned_artists", banedArtists);

		// Disabled verifiers are saved from the music provider manager, so changes made there are
		// kept across restarts.
		String[] disabledProviders = EvolutionPlayerCore.getMusicProviderManager().getDisabledProviders();
		EvolutionPlayerPreferencesAccess.setStringPreferences("com.dalnonor.player.disabled_verifiers", disabledProviders);

		// The client is stopped before the listener is removed, and plugin is cleared only after
		// that, so log still works during all the earlier steps.
		stopClient();
		new InstanceScope().getNode(PLUGIN_ID).removePreferenceChangeListener(fPreferenceListener);

		plugin = null;
		super.stop(context);
	}

	private void startClient()
	{
		Client client = CorePlugin.getDefault().getClient();
		client.start();

		// Each call creates a new Connector and Downloader and replaces whatever stopped instances
		// the fields held.
		fConnector = new Connector(client, new NetOfTasteConnectStrategy(10), 5000, 60000);
		fConnector.start();

		fDownloader = new Downloader(client, new NetOfTasteDownloadStrategy(client, 20000));
		fDownloader.start();

		// The first connection runs on its own thread so neither start nor the preference listener
		// waits on network I/O. Host and port come from the start_host and start_port preferences,
		// and failures are only logged.
		new Thread("Connect thread")
		{
			@Override
			public void run()
			{
				String motherIp = EvolutionPlayerPreferencesAccess.getStringPreference("org.peerradio.preferences.start_host");
				int port = EvolutionPlayerPreferencesAccess.getIntegerPreference("org.peerradio.preferences.start_port");

				try
				{
					CorePlugin.getDefault().getClient().connect(motherIp, port);
				}
				catch (UnknownHostException e)
				{
					EvolutionPlayerUIPlugin.log(e);
				}
				catch (IOException e)
				{
					EvolutionPlayerUIPlugin.log(e);
				}
			}
		}.start();
	}

	private void stopClient()
	{
		if (fConnector != null)
		{
			fConnector.stop();
		}

		if (fDownloader != null)
		{
			fDownloader.stop();
		}

		final Client client = CorePlugin.getDefault().getClient();
		// client.stop runs on a separate thread, so stopClient returns without waiting for the
		// client to shut down.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				client.stop();
			}
		}).start();
	}

	private String[] encodeMediaList(MediaList mediaList)
	{
		MediaId[] mediaIds = mediaList.getAllMedias();
		String[] values = new String[mediaIds.length];
		for (int i = 0; i < mediaIds.length; i++)
		{
			// Only the hash code of a MediaId is kept. For example, a media with hash code 123 and
			// 2 points becomes "123:2", and decodeMediaList rebuilds it as new MediaId(123).
			int hashCode = mediaIds[i].hashCode();
			byte points = mediaList.getPoints(mediaIds[i]);

			values[i] = String.valueOf(hashCode) + ":" + String.valueOf(points);
		}

		return values;
	}

	private void decodeMediaList(String[] votes, MediaList mediaList)
	{
		for (String vote : votes)
		{
			String[] split = vote.split(":");
			int hashCode = Integer.parseInt(split[0]);
			int points = Integer.parseInt(split[1]);
			// The stored points are compared with every Score constant, and a value that matches
			// none is skipped without error. An entry with no ':' throws from the split index.
			for (IScoreBoard.Score score : IScoreBoard.Score.values())
			{
				if (score.getPoints() == points)
				{
					mediaList.score(new MediaId(hashCode), score);
				}
			}
		}
	}

	public static EvolutionPlayerUIPlugin getDefault()
	{
		return plugin;
	}

	public static ImageDescriptor getImageDescriptor(String path)
	{
		return imageDescriptorFromPlugin("com.dalnonor.player.ui", path);
	}

	public static void log(Throwable t)
	{
		// The exception's localized message becomes the text of the ERROR status.
		getDefault().getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, t.getLocalizedMessage(), t));
	}

	public AlbumArtworkCache getAlbumArtworkCache()
	{
		return this.fAlbumArtworkCache;
	}

	public MusicPlayerContoller getMusicPlayerContoller()
	{
		// Created on the first call from CorePlugin's playlist, then the same instance is returned
		// each time.
		if (fContoller == null)
		{
			fContoller = new MusicPlayerContoller(CorePlugin.getDefault().getPlayList());
		}

		return fContoller;
	}

	public SongContextViewContainer getSongContextViewContainer()
	{
		if (fSongContextViewContainer == null)
		{
			fSongContextViewContainer = new SongContextViewContainer();
		}

		return fSongContextViewContainer;
	}
}
