/*
 * Fetches a playlist source into a private app file, decoding it with the given charset and
 * writing it out as UTF-8, and reports percent progress to the listener passed at construction.
 * download picks the charset and the target name from a PlaylistConfig and turns an IOException
 * into a false result, while downloadToFile does the transfer. A source that names an existing
 * local file is opened directly, an ftp URL goes through an Apache Commons Net FTPClient, and
 * anything else goes through URLConnection with redirects handled by hand. The two user-agent
 * patterns are compiled on first use and kept for later downloads on the same instance.
 */
package com.valsano.perfectplayer.channel;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.ProgressListener;
import com.valsano.perfectplayer.util.ProgressReporter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class PlaylistDownloader {
    private static final String TAG = PlaylistDownloader.class.getSimpleName();

    private ProgressListener listener = null;
    /**
     * Compiled lazily inside downloadToFile and reused afterwards.
     */
    private Pattern userAgentQuotedPattern = null;
    private Pattern userAgentPattern = null;

    public PlaylistDownloader(ProgressListener aListener) {
        listener = aListener;
    }

    /**
     * Produces a reader from one of three sources, copies it in 1024-char chunks into the private
     * file, and reports progress after each chunk. Any IOException propagates to the caller after
     * the finally block has closed the streams and the FTP session.
     */
    private void downloadToFile(String file, String url, String charsetName) throws IOException {
        long contentLength = 0;
        InputStreamReader reader = null;
        OutputStreamWriter writer = null;
        FTPClient ftpClient = null;
        URLConnection connection = null;
        URL urlEx = null;
        String basicAuth = null;

        try {
            // A path to an existing regular file is read from disk with the same timeouts, but
            // without request options, credentials or redirects.
            File localFile = new File(url);

            if (localFile.isFile()) {
                connection = localFile.toURI().toURL().openConnection();
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
            }
            else {
                String userAgent = null;
                String tmpUrl = url;
                int redirects = 0;
                // Follows 301, 302, 303, 307 and 308 redirects by hand, at most 20, since automatic
                // following is turned off. Any other status ends the loop.
                while (true) {
                    // Options are stripped only on the first pass, because userAgent is non-null
                    // from then on. A redirect target that contains '|' is therefore used
                    // unchanged.
                    if (userAgent == null && tmpUrl.contains("|")) {
                        // Request options follow the '|' separator
                        if (userAgentQuotedPattern == null) {
                            userAgentQuotedPattern = Pattern.compile("user-agent\\s*=\\s*\".*?\"", Pattern.CASE_INSENSITIVE);
                        }
                        if (userAgentPattern == null) {
                            userAgentPattern = Pattern.compile("user-agent\\s*=\\s*[^\"\\s,]+", Pattern.CASE_INSENSITIVE);
                        }
                        userAgent = ProgressReporter.matchGroup(tmpUrl, userAgentQuotedPattern);
                        if (userAgent == null) {
                            // user-agent=... without quotes
                            userAgent = ProgressReporter.matchGroup(tmpUrl, userAgentPattern);
                        }
                        tmpUrl = tmpUrl.substring(0, tmpUrl.indexOf("|")).trim();
                    }

                    if (userAgent == null) {
                        userAgent = "";
                    }

                    urlEx = new URL(tmpUrl);
                    // The URL's user info, such as "user:pass", is sent as Basic auth for HTTP
                    // only when it contains ':'. For FTP it is split into login credentials
                    // further down.
                    basicAuth = urlEx.getUserInfo();

                    if ("ftp".equalsIgnoreCase(urlEx.getProtocol())) {
                        ftpClient = new FTPClient();
                        // An FTP URL leaves the loop at once; the FTP connection and login happen
                        // after it.
                        break;
                    }

                    connection = urlEx.openConnection();
                    if (basicAuth != null && basicAuth.contains(":")) {
                        // NO_WRAP keeps the encoded credentials on one header line; getBytes uses
                        // the platform default charset.
                        connection.setRequestProperty("Authorization", "Basic " +
                                new String(Base64.encode(basicAuth.getBytes(), Base64.NO_WRAP)));
                    }
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);

                    if (connection instanceof HttpURLConnection) {
                        ((HttpURLConnection) connection).setInstanceFollowRedirects(false);
                        if (!TextUtils.isEmpty(userAgent)) {
                            connection.setRequestProperty("User-Agent", userAgent);
                        }

                        // getResponseCode sends the request, so the User-Agent and Authorization
                        // headers must be set before this point.
                        switch (((HttpURLConnection) connection).getResponseCode()) {
                            case HttpURLConnection.HTTP_MOVED_PERM:
                            case HttpURLConnection.HTTP_MOVED_TEMP:
                            case HttpURLConnection.HTTP_SEE_OTHER:
                            case 307:
                            case 308:
                                // The 21st redirect in a row throws, which ends the download.
                                if (++redirects > 20) {
                                    throw new IOException("Too many redirects");
                                }
                                tmpUrl = new URL(new URL(tmpUrl), connection.getHeaderField("Location")).toExternalForm();
                                ((HttpURLConnection) connection).disconnect();
                                continue;
                        }
                    }

                    // Any other status leaves the loop. For an HTTP error status, getInputStream
                    // later throws an IOException.
                    break;
                }
            }

            if (ftpClient != null) {
                ftpClient.setConnectTimeout(8000);
                ftpClient.setDataTimeout(8000);

                int port = urlEx.getPort();
                // getPort returns -1 when the URL has no port, and the standard FTP port is used
                // in that case.
                ftpClient.connect(urlEx.getHost(), port > 0 ? port : FTP.DEFAULT_PORT);
                if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {
                    ftpClient.disconnect();
                    throw new IOException("FTP connection failed: " + ftpClient.getReplyString());
                }

                String username = null;
                String password = null;

                // For example, "bob:pw" gives user bob and password pw, and "bob:" gives user bob
                // with a null password. ":pw" has its colon at index 0, so the username stays null
                // and the login below uses "anonymous".
                if (!TextUtils.isEmpty(basicAuth)) {
                    int idx1 = basicAuth.indexOf(":");

                    if (idx1 > 0) {
                        username = basicAuth.substring(0, idx1);

                        if (idx1 + 1 < basicAuth.length()) {
                            password = basicAuth.substring(idx1 + 1);
                        }
                    } else {
                        username = basicAuth;
                    }
                }

                if (!ftpClient.login(username == null ? "anonymous" : username, password)) {
                    throw new IOException("FTP login failed: " + ftpClient.getReplyString());
                }

                // Binary type passes the bytes through unchanged, so the charset decoding below
                // sees the file as stored.
                ftpClient.enterLocalPassiveMode();
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

                // The size is taken only when the listing returns exactly one regular file;
                // otherwise contentLength stays 0 and the fallback below applies.
                FTPFile[] ftpFiles = ftpClient.listFiles(urlEx.getPath());
                if (ftpFiles.length == 1 && ftpFiles[0].isFile()) {
                    contentLength = ftpFiles[0].getSize();
                }

                InputStream inputStream = ftpClient.retrieveFileStream(urlEx.getPath());
                if (inputStream == null) {
                    throw new IOException("Retrieve FTP stream failed: " + ftpClient.getReplyString());
                }

                reader = new InputStreamReader(inputStream, charsetName);
            }

            if (connection != null) {
                // getContentLength returns -1 when the server sends no length.
                contentLength = connection.getContentLength();
                reader = new InputStreamReader(connection.getInputStream(), charsetName);
            }

            if (contentLength <= 0) {
                // An unknown size is taken as 1 MiB, so progress is an estimate, and values above
                // 100 are passed on for larger sources.
                contentLength = 1024 * 1024;
            }
            long totalRead = 0;

            // MODE_PRIVATE replaces any existing file of that name, so a new download overwrites
            // the previous copy.
            writer = new OutputStreamWriter(MainActivity.appContext.openFileOutput(file, Context.MODE_PRIVATE), "UTF8");

            char[] buff = new char[1024];
            int readSize;

            while ((readSize = reader.read(buff, 0, 1024)) != -1) {
                writer.write(buff, 0, readSize);
                // totalRead counts decoded chars while contentLength counts bytes, so multibyte
                // text moves the percentage slower than the real transfer.
                totalRead += readSize;
                ProgressReporter.reportProgress((float) totalRead * 100 / (float) contentLength, true, listener);
            }
        }
        finally {
            // The nested finally closes the writer even when closing the reader or logging out of
            // FTP throws.
            try {
                // The reader closes the FTP data stream too; the FTP session is then logged out
                // and disconnected.
                if (reader != null) {
                    reader.close();
                }
                if (ftpClient != null) {
                    if (ftpClient.isConnected()) {
                        ftpClient.logout();
                        ftpClient.disconnect();
                    }
                }
            }
            finally {
                if (writer != null) {
                    writer.close();
                }
            }
        }
        // The final 100 % report is reached only after a successful copy; an exception skips it.
        ProgressReporter.reportProgress(100, true, listener);
    }

    /**
     * Returns true only when downloadToFile finishes. MalformedURLException and IOException are
     * logged and give false; no other exception type is caught here.
     */
    public boolean download(PlaylistConfig playlist) {
        boolean result = false;

        try {
            // A null or blank charset falls back to UTF8; any other value is trimmed before use.
            String charset = playlist.charset == null || playlist.charset.trim().length() == 0 ? "UTF8" : playlist.charset.trim();
            // Passing false keeps the extension that matches the playlist's format.
            String file = playlist.getFileName(false);

            downloadToFile(file, playlist.url.trim(), charset);

            result = true;
        }
        catch (MalformedURLException e) {
            Log.e(TAG, "Bad URL", e);
        }
        catch (IOException e) {
            Log.e(TAG, "Error: " + e.getMessage(), e);
        }

        return result;
    }
}
