/*
 * Recognizes songs tagged with a Jamendo track id and checks each local file against a hash
 * published by a remote verifier. verify fetches an XML answer through XMLURLReader, picks the
 * song element for that id, and then either reads an error reason from its hash element or
 * compares the numeric hash with one computed from the file. A WAITING reason makes it sleep and
 * ask again, up to five times, with a delay that grows on each attempt.
 */
package com.dalnonor.player.internal.jamendo.core;

import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.core.media.MusicProvider;

import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JamendoMusicProvider extends MusicProvider {

    public static final String JAMENDO_VERIFIER_ADDRESS = "http://203.0.113.10:8080/jamendo/";

    /**
     * Seconds multiplied by the attempt number to get each sleep; with the default 10 the waits
     * are 10, 20, 30, 40 and 50 seconds.
     */
    private final int fReentranceDelay;

    public JamendoMusicProvider() {
        this(10);
    }

    /**
     * @param reentranceDelay The number of seconds to wait per retry
     */
    public JamendoMusicProvider(int reentranceDelay) {
        fReentranceDelay = reentranceDelay;
    }


    /**
     * Looks only at tags; the audio file itself is not read.
     */
    public boolean canHandle(LocalMediaInfo song) {
        // If it has a JAMENDO TRACK ID assume it is from Jamendo
        if (JamendoUtils.getJamendoTrackId(song) != null)
            return true;
        return false;
    }

    public boolean verify(LocalMediaInfo song, IProgressMonitor monitor) {
        return verify(song, 0, monitor);
    }

    /**
     * A network failure or a missing answer counts as a pass, while an unknown hash, a mismatch or
     * a failure reading the local file counts as a failure.
     */
    private boolean verify(LocalMediaInfo song, int reentranceCount, IProgressMonitor monitor) {
        String errorMessage;
        Node info;
        try {
            String trackId = JamendoUtils.getJamendoTrackId(song);
            info = getRemoteInfo(trackId, monitor);
        } catch (IOException e) {
            return true; // Can't verify
        }
        if (info == null)
            return true; // Can't verify
        try {
            errorMessage = getUnknownHashErrorMessage(info);
            if (errorMessage != null) {
                // hash is unknown
                if ("WAITING".equals(errorMessage) && reentranceCount < 5) {
                    try {
                        // With the default delay, count 0 sleeps 10000 ms. The call made with
                        // count 5 fails the retry test and returns false, so at most 150 seconds
                        // are spent waiting.
                        Thread.sleep((reentranceCount + 1) * fReentranceDelay * 1000);
                    } catch (InterruptedException e) {
                        // Stops retrying, like running out of retries, and keeps the interrupt.
                        Thread.currentThread().interrupt();
                        return false;
                    }
                    return verify(song, reentranceCount + 1, monitor);
                }
                return false;// error or unknown hash
            }
            // Reached when the value is not UNKNOWN or when no hash element exists; in the latter
            // case getHash yields -1.
            int remoteHash = getHash(info);

            int localHash = JamendoUtils.getHash(song.getFile());
            if (remoteHash == localHash)

                return true;
        } catch (IOException e) {
            return false;
        }
        return false;
    }

    /**
     * Accepts only a document whose single top-level node is songs. Among its song children, the
     * one whose id attribute equals jamendoId exactly is returned; any other shape, or no matching
     * id, gives null.
     */
    private static Node getRemoteInfo(String jamendoId, IProgressMonitor monitor) throws IOException {

        final XMLURLReader reader = new XMLURLReader(
                new URL(JAMENDO_VERIFIER_ADDRESS + "JamendoHash/" + jamendoId));
        reader.run();
        Document doc = reader.getDocument();
        NodeList docChildren = doc.getChildNodes();
        if (docChildren.getLength() != 1)
            return null;
        Node songs = docChildren.item(0);
        if (!"songs".equals(songs.getNodeName()))
            return null;
        NodeList songsChildren = songs.getChildNodes();
        for (int i = 0; i < songsChildren.getLength(); i++) {
            Node song = songsChildren.item(i);
            if ("song".equals(song.getNodeName())) {
                // check if correct id
                Node idNode = song.getAttributes().getNamedItem("id");
                if (jamendoId.equals(idNode.getNodeValue())) {
                    return song;
                }
            }
        }
        return null;
    }

    /**
     * Only a hash value of UNKNOWN produces a message, taken from the reason attribute or
     * defaulting to unknown reason. A real value and a missing hash element both give null, and
     * only the first hash child is examined.
     */
    private static String getUnknownHashErrorMessage(Node song) {
        NodeList songChildren = song.getChildNodes();
        for (int j = 0; j < songChildren.getLength(); j++) {
            Node node = songChildren.item(j);
            if ("hash".equals(node.getNodeName())) {
                Node n = node.getAttributes().getNamedItem("value");
                if (!"UNKNOWN".equals(n.getNodeValue()))
                    return null; // not an error
                Node reasonAttrib = node.getAttributes().getNamedItem("reason");
                if (reasonAttrib == null)
                    return "unknown reason";
                return reasonAttrib.getNodeValue();
            }
        }
        // couldn't find hash
        return null;
    }

    /**
     * Parses the first hash value as a decimal int; a missing attribute, non-numeric text or no
     * hash element gives -1.
     */
    private static int getHash(Node song) {
        NodeList songChildren = song.getChildNodes();
        for (int j = 0; j < songChildren.getLength(); j++) {
            Node node = songChildren.item(j);
            if ("hash".equals(node.getNodeName())) {
                Node n = node.getAttributes().getNamedItem("value");
                if (n == null)
                    return -1;
                try {
                    return (Integer.parseInt(n.getNodeValue()));
                } catch (NumberFormatException nfe) {
                    return -1;
                }
            }
        }
        return -1;
    }


}
