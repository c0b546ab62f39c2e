/*
 * Carries media transfers over a socket connection. When an upload message arrives, the reader
 * thread reads its header and media description, then hands the rest of the stream to a
 * NotDownload queued in the client's download manager. It blocks until that download has read,
 * decoded, verified and filed the media. Incoming download requests are answered by sending an
 * upload message and closing, subject to sharing, the concurrent-upload limit and disabled
 * verifiers. Outgoing upload messages are written in chunks, throttled by UPLOAD_SPEED, and
 * registered as uploads on the client while written; DOWNLOAD_SPEED throttles incoming bodies the
 * same way.
 */
package com.dalnonor.player.internal.core.network;

import com.dalnonor.player.core.media.EncriptedMedia;
import com.dalnonor.player.core.media.EncryptingMusicProvider;
import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.core.media.MediaId;
import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.core.media.MusicProvider;
import com.dalnonor.player.core.network.Download;
import com.dalnonor.player.internal.core.CorePlugin;
import com.dalnonor.player.internal.core.Trace;
import com.dalnonor.player.internal.core.media.Library;
import com.dalnonor.player.internal.core.media.MusicProviderRegistry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.SafeRunner;

/**
 * Connection used for downloading and uploading media.
 */
public class DownloadConnection extends Connection {
    
    /**
     * Zero or below means unthrottled reads of up to 16384 bytes. A positive value is the number
     * of 1024-byte reads allowed per second, so 8 caps incoming bodies at about 8 KB per second.
     * The value is static and shared by every connection.
     */
    public static int DOWNLOAD_SPEED= -1;
    /**
     * Same rule as DOWNLOAD_SPEED, applied to outgoing upload messages in writeMessage: zero or
     * below writes 16384-byte chunks back to back, and a positive value writes that many 1024-byte
     * chunks per second.
     */
    public static int UPLOAD_SPEED= -1;
    
    private final Network fNetwork;

    /**
     * Download that finishes reading an upload message already started on this connection.
     */
    public class NotDownload extends Download {
        /**
         * Total size of the upload message; the reader creates fBuffer with exactly this length.
         */
        private final int fLength;
        private final byte[] fBuffer;
        private final MediaInfo fInfo;
        /**
         * Number of bytes of fBuffer the reader already filled (token, header and media
         * description); reading resumes at this offset.
         */
        private final int fRead;
        /**
         * The connection's input stream, read here on the download thread while the reader thread
         * waits in blockDownload.
         */
        private final InputStream fStream;
        private final Client fClient;

        public NotDownload(MediaInfo info, int read, InputStream stream, byte[] buffer, int length, Client client) {
            super(info);
            fInfo= info;
            fRead= read;
            fStream= stream;
            fBuffer= buffer;
            fLength= length;
            fClient= client;
        }
        
        /**
         * Any null result from internalDownload bans the promised media through the client's
         * banned-artists list. This covers a read or parse error, a failed decryption or
         * verification, and media that is already in the library.
         */
        public LocalMediaInfo download(final IProgressMonitor monitor) {
            LocalMediaInfo result= internalDownload(monitor);
            if (result == null) {
                fClient.getBannedArtists().banMedia(fInfo);
            }
            return result;
        }
        
        /**
         * Finishes reading the message into the shared buffer, then parses it into a file under
         * the download directory. That file is turned into a LocalMediaInfo directly or by
         * decryption, checked for a handling provider and verification, and compared against the
         * library for duplicates. Each rejection deletes the file and returns null.
         */
        public LocalMediaInfo internalDownload(final IProgressMonitor monitor) {
            monitor.beginTask("Download", fLength);
            try {
                // Starting at fRead means the header bytes already filled by the reader are not
                // read again.
                int read = fRead;
                byte[] buffer= fBuffer;
                InputStream stream= fStream;
                while (read < buffer.length) {
                    int amount;
                    // Unthrottled: each read asks for up to 16384 bytes, and a short read just
                    // adds what arrived.
                    if (DOWNLOAD_SPEED <= 0) {
                        amount= Math.min(buffer.length-read, 16384);
                        amount= stream.read(buffer, read, amount);
                        // A negative count means the stream ended before the message was complete.
                        if (amount < 0)
                            throw new IOException("Connection closed during download");
                        read+= amount;
                        monitor.worked(amount);
                    } else {
                        long start= System.currentTimeMillis();
                        // Throttled round: at most DOWNLOAD_SPEED reads of up to 1024 bytes, then
                        // a sleep for the rest of one second.
                        for (int i= 0; i < DOWNLOAD_SPEED && read < buffer.length; ++i) {
                            amount= Math.min(buffer.length-read, 1024);
                            if (amount > 0) {
                                amount= stream.read(buffer, read, amount);
                                if (amount < 0)
                                    throw new IOException("Connection closed during download");
                                monitor.worked(amount);
                                read+= amount;
                            }
                        }
                        long stop= System.currentTimeMillis();
                        // throttle to DOWNLOAD_SPEED kilobytes per second
                        try {
                            // If a round of reads took 300 ms, this sleeps 700 ms. A round slower
                            // than one second gives a negative difference, which is clamped to 0
                            // so there is no sleep.
                            Thread.sleep(Math.max(1000-(stop-start), 0));
                        } catch (InterruptedException e) {
                            // ignore
                        }
                    }
                }
                Message.UploadMessage message;
                {
                    // The parsed message yields a file under the client's download directory; a
                    // malformed message throws MessageParseException, which is caught below.
                    message= Message.UploadMessage.parse(buffer, fNetwork.getRoot().getDownloadDirectory());
                }
                final File file= message.getFile();
                // A one-element array lets the anonymous ISafeRunnable below store its result.
                final LocalMediaInfo[] infos= new LocalMediaInfo[1];
                // Files that MediaInfo cannot read directly are offered to each encrypting
                // provider in turn; the infos[0] == null test skips the remaining providers once
                // one has produced a result.
                if (!MediaInfo.canCreate(file)) {
                    MusicProviderRegistry.MusicProviderDescription[] providers= MusicProviderRegistry.getDefault().getProviders();
                    final EncriptedMedia encriptedMedia= new FileBasedEncriptedMedia(file);
                    for (MusicProviderRegistry.MusicProviderDescription description : providers) {
                        MusicProvider provider= description.getProvider();
                        if (provider instanceof EncryptingMusicProvider && infos[0] == null) {
                            final EncryptingMusicProvider encryptingMusicProvider= (EncryptingMusicProvider) provider;
                            infos[0]= null;
                            // SafeRunner logs a provider's exception and continues with the next
                            // provider instead of failing the whole download.
                            SafeRunner.run(new ISafeRunnable() {
                                public void run() throws Exception {
                                    if (encryptingMusicProvider.canDecrypt(encriptedMedia)) {
                                        infos[0]= encryptingMusicProvider.decrypt(encriptedMedia, monitor);
                                        // After a successful decryption the encrypted file is no
                                        // longer needed; if deleting it fails now, it is deleted
                                        // when the JVM exits.
                                        if (!file.delete())
                                            file.deleteOnExit();
                                    }
                                }

                                public void handleException(Throwable exception) {
                                    CorePlugin.log(exception);
                                }
                            });
                        }
                    }
                } else {
                    infos[0]= MediaInfo.create(file);
                }
                if (infos[0] == null) {   // media info was not created
                    return null;
                }
                // Media that is not MP3 must be accepted by some registered provider's canHandle;
                // otherwise the file is discarded.
                if (!(infos[0] instanceof MP3MediaInfo) && !provided(infos[0])) {
                    if (!infos[0].getFile().delete()) {
                        infos[0].getFile().deleteOnExit();
                    }
                    return null;
                }
                
                // A mismatch between the promised id and the actual id is only traced; processing
                // continues with the actual id.
                if (!message.getInfo().getId().equals(infos[0].getId()))
                    Trace.trace(Trace.TRACE_BAD_CLIENTS, "Promised id of download was "+message.getInfo().getId()+" but is "+infos[0].getId());
                // The file is deleted if the client has disabled the media's provider verifier, or
                // if that provider's verify returns false. Media with no provider is rejected when
                // the verifier id com.dalnonor.player.core.allMusicProvider is disabled.
                MusicProviderRegistry.MusicProviderDescription description= MusicProviderRegistry.getDefault().getProvider(infos[0]);
                if (description != null) {
                    if (fNetwork.getRoot().isDisabledVerifier(description.getId())) {
                        // delete fake file
                        if (!infos[0].getFile().delete()) {
                            infos[0].getFile().deleteOnExit();
                        }
                        return null;
                    }
                    if (!description.getProvider().verify(infos[0], monitor)) {
                        // delete fake file
                        if (!infos[0].getFile().delete()) {
                            infos[0].getFile().deleteOnExit();
                        }
                        return null;
                    }
                } else {
                    if (fNetwork.getRoot().isDisabledVerifier("com.dalnonor.player.core.allMusicProvider")) {
                        // delete fake file
                        if (!infos[0].getFile().delete()) {
                            infos[0].getFile().deleteOnExit();
                        }
                        return null;
                    }
                }
                // A library entry with the same id whose local file still exists means the media
                // is already present, so the new copy is dropped.
                Library library= fNetwork.getRoot().getLibrary();
                MediaInfo old= library.getMedia(infos[0].getId());
                if (old instanceof LocalMediaInfo) {
                    if (((LocalMediaInfo) old).getFile().exists()) {
                        // delete the duplicate, unless it was written over the old file itself
                        if (!infos[0].getFile().equals(((LocalMediaInfo) old).getFile()) && !infos[0].getFile().delete()) {
                            infos[0].getFile().deleteOnExit();
                        }
                        return null;   // already downloaded
                    }
                }
                return infos[0];
            } catch (IOException e) {
                CorePlugin.log(e);
                return null;
            } catch (Message.MessageParseException e) {
                CorePlugin.log(e);
                return null;
            } finally {
                // The connection is closed on success and failure alike, so each connection
                // carries a single upload.
                DownloadConnection.this.close();
            }
        }

        /**
         * Returns true if any registered provider's canHandle accepts the info, and false when
         * there are no providers.
         */
        private boolean provided(LocalMediaInfo info) {
            MusicProviderRegistry.MusicProviderDescription[] descriptions= MusicProviderRegistry.getDefault().getProviders();
            for (MusicProviderRegistry.MusicProviderDescription description : descriptions) {
                if (description.getProvider().canHandle(info))
                    return true;
            }
            return false;
        }
    }

    /**
     * A download request that arrives while this many uploads are registered on the client is
     * refused by closing the connection.
     */
    private static final int MAX_CONCURRENT_UPLOADS= 2;

    /**
     * Reads an upload message only up to its media description and leaves the body to a
     * NotDownload; also dispatches download and disconnect messages.
     */
    private class DownloadReadThread extends Connection.ReadThread {
        private final Network fNetwork;
    
        public DownloadReadThread(InputStream inputStream, Network network, Connection connection, String address) {
            super(inputStream, network, connection, address);
            fNetwork= network;
        }
    
        /**
         * For an upload message, reads the token, an integer, a length-prefixed string and a
         * length-prefixed media description, then queues a NotDownload and waits for it. When this
         * returns, that download has filled the whole buffer. Messages of any other type are read
         * in full here.
         */
        @Override
        protected byte[] readMessage(InputStream stream, int length) throws IOException {
            byte[] buffer= new byte[length];
            readFully(stream, buffer, 0, Message.TOKEN_SIZE);
            int count= Message.TOKEN_SIZE;
            // The first byte is the message type token.
            if (buffer[0] == Message.UPLOAD) {
                readFully(stream, buffer, Message.TOKEN_SIZE, Message.INT_SIZE);
                int infoLength;
                MediaInfo info;
                try {
                    // dummy check for message validity
                    MessageUtils.readInteger(buffer, Message.TOKEN_SIZE);
                    count+= Message.INT_SIZE;
                    readFully(stream, buffer, count, Message.INT_SIZE);
                    int stringLength= MessageUtils.readInteger(buffer, count);
                    count+= Message.INT_SIZE;
                    readFully(stream, buffer, count, stringLength);
                    count+= stringLength;
                    readFully(stream, buffer, count, Message.INT_SIZE);
                    // infoLength comes from the peer; readFully rejects any value that would run
                    // past the end of the buffer.
                    infoLength= MessageUtils.readInteger(buffer, count);
                    count+= Message.INT_SIZE;
                    readFully(stream, buffer, count, infoLength);
                    Message.MediaInfoResponseMessage message= Message.MediaInfoResponseMessage.parse(MessageUtils.get(buffer, count, infoLength));
                    // An upload must describe exactly one media; any other count is treated as a
                    // malformed message.
                    if (message.getMediaInfos().length != 1) {
                        throw new Message.MessageParseException();
                    }
                    Client client= fNetwork.getRoot();
                    info= message.getMediaInfos()[0];
                    // The info is added to the library before the ban check, so the media is
                    // recorded even when the transfer is refused.
                    client.getLibrary().addMedia(info);
                    if (client.getBannedArtists().isBanned(message.getMediaInfos()[0])) {
                        throw new IOException("Stopping due to banned artist download attempt");
                    }
                } catch (Message.MessageParseException e) {
                    // Parse errors are rethrown as IOException, the only checked exception
                    // readMessage declares.
                    throw new IOException(e.getLocalizedMessage());
                }
                count+= infoLength;
                // count is now the offset of the body. With TOKEN_SIZE 1 and INT_SIZE 4, a 10-byte
                // string and a 50-byte description give 1+4+4+10+4+50 = 73.
                Download download= new NotDownload(info, count, stream, buffer, length, fNetwork.getRoot());
                fNetwork.getRoot().getDownloadManager().addDownload(download);
                // blockDownload holds this reader thread until the download leaves the manager, so
                // nothing else reads the stream while NotDownload reads the body from it.
                fNetwork.getRoot().getDownloadManager().blockDownload(download);
                // The download filled the rest of the buffer, so count is set to the full length
                // to satisfy the check below.
                count= buffer.length;
            } else {
                // Non-upload messages are read until the buffer is full; a negative read means the
                // peer closed the connection mid-message.
                while (count < buffer.length) {
                    int amount= stream.read(buffer, count, buffer.length-count);
                    if (amount < 0)
                        throw new IOException("Connection closed while reading message");
                    count+= amount;
                }
            }
            Assert.isLegal(count == buffer.length);
            return buffer;
        }

        /**
         * Reads exactly amount bytes into buffer at offset, looping over short reads. Bounds are
         * checked first: a 100-byte buffer with offset 96 and amount 8 fails, because 8 > 100 - 96
         * = 4.
         */
        private void readFully(InputStream stream, byte[] buffer, int offset, int amount) throws IOException {
            if (offset < 0 || amount < 0 || amount > buffer.length - offset)
                throw new IOException("Invalid length in message");
            while (amount > 0) {
                int read= stream.read(buffer, offset, amount);
                if (read < 0)
                    throw new IOException("Connection closed while reading message");
                offset+= read;
                amount-= read;
            }
        }

        protected void dispatchMessage(final byte[] bytes) {
            switch (bytes[0]) {
            case Message.DOWNLOAD:
            // With sharing disabled, download requests are ignored and the connection is left
            // open.
            if (!fNetwork.getRoot().isShareingEnabled())
                return;
            doSafeRun(new SafeRunnable() {
                public void run() throws Exception {
                    Message.DownloadMessage msg = Message.DownloadMessage.parse(bytes);
                    MediaInfo info= fNetwork.getRoot().getLibrary().getMedia(msg.getMedia());
                    // Only library media whose local file exists is served; for anything else the
                    // connection is closed.
                    if (info instanceof LocalMediaInfo && ((LocalMediaInfo) info).getFile().exists()) {
                        if (fNetwork.getRoot().getUploads().length >= MAX_CONCURRENT_UPLOADS) {
                            DownloadConnection.this.close();
                        } else {
                            String verifierId= MusicProviderRegistry.getDefault().getProviderId((LocalMediaInfo) info);
                            // A disabled verifier for the media's provider, or a null upload
                            // message, returns without sending or closing.
                            if (fNetwork.getRoot().isDisabledVerifier(verifierId))
                                return;
                            byte[] data= Message.UploadMessage.create(fNetwork.getRoot(), (LocalMediaInfo) info);
                            if (data == null)
                                return;
                            // send goes through writeMessage, which registers the upload while it
                            // is written; the close that follows limits the connection to this one
                            // upload.
                            DownloadConnection.this.send(data);
                            DownloadConnection.this.close();
                        }
                    } else {
                        DownloadConnection.this.close();
                    }
                }
            });
            break;
            case Message.UPLOAD:
                doSafeRun(new SafeRunnable() {
                    public void run() throws Exception {
                        // upload messages are handled while reading
                    }
                });
                break;
            case Message.DISCONNECT:
                doSafeRun(new SafeRunnable() {
                    public void run() throws Exception {
                        DownloadConnection.this.close();
                    }
                });
                break;
            }
        }
    }

    public DownloadConnection(InetAddress address, int port, Network network) {
        super(address, port, network);
        fNetwork= network;
    }

    public DownloadConnection(Socket socket, Network network) {
        super(socket, network);
        fNetwork= network;
    }

    /**
     * Upload messages are written in chunks and tracked as an Upload on the client; the media id
     * is decoded with readInteger at offset 6 of the message bytes.
     */
    protected void writeMessage(byte[] toWrite, OutputStream stream, byte messageType) throws IOException {
        // other messages are sent without changes
        if (messageType == Message.UPLOAD) {
            MediaId id= new MediaId(readInteger(toWrite, 6));
            Upload upload= new Upload(toWrite.length, fNetwork.getRoot().getLibrary().getMedia(id));
            // The upload is registered before writing and removed in finally, so it appears in
            // getUploads only while it is in progress, even when a write throws. dispatchMessage
            // compares that count to MAX_CONCURRENT_UPLOADS.
            fNetwork.getRoot().addUpload(upload);
            try {
                int offset= 0;
                while (offset < toWrite.length) {
                    if (UPLOAD_SPEED <= 0) {
                        int bytesToWrite= Math.min(toWrite.length-offset, 16384);
                        stream.write(toWrite, offset, bytesToWrite);
                        stream.flush();
                        offset+= bytesToWrite;
                        upload.transfered(bytesToWrite);
                    } else {
                        long start= System.currentTimeMillis();
                        // Throttled round: UPLOAD_SPEED writes of up to 1024 bytes, then a sleep
                        // for the rest of the second. With UPLOAD_SPEED 4 and a 10000-byte
                        // message, three rounds send 4096, 4096 and 1808 bytes; in the last round
                        // the leftover iterations write nothing, but the sleep still happens.
                        for (int i= 0; i < UPLOAD_SPEED; ++i) {
                            int bytesToWrite= Math.min(toWrite.length-offset, 1024);
                            if (bytesToWrite > 0) {
                                stream.write(toWrite, offset, bytesToWrite);
                                stream.flush();
                                offset+= bytesToWrite;
                                upload.transfered(bytesToWrite);
                            }
                        }
                        long stop= System.currentTimeMillis();
                        // throttle to UPLOAD_SPEED kilobytes per second
                        try {
                            Thread.sleep(Math.max(1000-(stop-start), 0));
                        } catch (InterruptedException e) {
                            // ignore
                        }

                    }
                }
            } finally {
                fNetwork.getRoot().removeUpload(upload);
            }
        } else {
            stream.write(toWrite);
            stream.flush();
        }
    }

    protected void configureSocket(Socket socket) {
        try {
            // Blocking reads on this socket give up after 60 seconds with a
            // SocketTimeoutException.
            socket.setSoTimeout(60000);
        } catch (SocketException e) {
            CorePlugin.log(e);
        }
    }

    
    protected ReadThread createReader(Socket socket, InputStream inputStream, Network network) {
        // The reader is labelled with the peer's host address and port, joined by a colon.
        return new DownloadReadThread(inputStream, network, this, socket.getInetAddress().getHostAddress()+":"+socket.getPort());
    }

    /**
     * Decodes four bytes as a big-endian int, so 0x00, 0x00, 0x01, 0x02 gives 258. Masking each
     * byte with 0xFF stops negative bytes from sign-extending into the higher bits.
     */
    private static int readInteger(byte[] bytes, int pos) {
        int result= bytes[pos] & 0xFF;
        result<<= 8;
        result|= bytes[pos+1] & 0xFF;
        result<<= 8;
        result |= bytes[pos+2] & 0xFF;
        result<<= 8;
        result |= bytes[pos+3] & 0xFF;
        return result;
    }

}
