/*
 * Downloads an EPG file for a source from a local path, an HTTP(S) URL or an FTP URL into the
 * app's private storage, reporting progress to its owner as bytes arrive. tryUpdate wraps
 * download. download first uses the source's download case to decide whether a fresh copy is
 * needed: the EPG database answers for the if-no-data case, and the saved file's modification time
 * answers for the daily and weekly cases. Bytes go to a ".part" file that replaces the source's
 * file by rename only after the stream ends, so an interrupted transfer leaves the previous copy
 * in place.
 */
package com.valsano.perfectplayer.epgmodel;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.ProgressListener;
import com.valsano.perfectplayer.util.ProgressReporter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class EpgDownloader 
{
    private static final String TAG = EpgDownloader.class.getSimpleName();

    private ProgressListener owner = null;
    /**
     * Day-level pattern with a fixed locale, so two times format to the same string only when they
     * fall on the same calendar day.
     */
    private SimpleDateFormat dayFormat = null;

    public EpgDownloader(ProgressListener owner)
    {
        this.owner = owner;
        this.dayFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
    }

    /**
     * Returns true only when a new file was downloaded and saved. A skip returns false, and a bad
     * URL or I/O error is logged and also gives false. shouldUpdate forces the download regardless
     * of the schedule.
     */
    public boolean tryUpdate(EpgSource source, boolean shouldUpdate)
    {
        boolean needSave = false;

        try 
        {
            needSave = download(source, shouldUpdate);
        } 
        catch (MalformedURLException e) 
        {
            Log.e(TAG, "Bad URL", e);
        } 
        catch (IOException e) 
        {
            Log.e(TAG, "Error: " + e.getMessage(), e);
        }

        return needSave;
    }

    private boolean download(EpgSource source, boolean shouldUpdate) throws IOException
    {
        URLConnection urlc = null;
        FTPClient ftpc = null;

        // Built from the raw path so that a local file is recognised before the path is treated as
        // a URL.
        File file = new File(source.path);

        // Download case: 2 = at each update, 1 = if no data, 3 = once a day, 4 = once a week
        if (source.download != 2 && shouldUpdate == false && source.temp == false)
        {
            // The skip checks run only when the source is not set to download at each update, no
            // update is forced and source.temp is false; otherwise the download always goes ahead.
            if (source.download == 1)
            {
                if (ProgressListener.epgDatabase.hasRecentData(source)) 
                {
                    Log.i(TAG, "EPG " + (source.format == 2 ? "JTV" : "XMLTV") + " is up-to-date");
                    return false;
                }
            }
            else
            {
                // If no saved file exists yet, the checks fall through and the download runs.
                File savedFile = MainActivity.appContext.getFileStreamPath(source.getFileName());
                if (savedFile.exists())
                {
                    String lastFileUpdate, now;
                    // A weekly source compares week-of-year plus year, formatted in the device
                    // locale, which decides the day a week starts on; a daily source compares day,
                    // month and year. Equal strings mean the saved file is from the current
                    // period, so nothing is fetched.
                    if (source.download == 4)
                    {
                        Locale currentLocale;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) 
                            currentLocale = MainActivity.appContext.getResources().getConfiguration().getLocales().get(0);
                        else
                            currentLocale = MainActivity.appContext.getResources().getConfiguration().locale;
                        SimpleDateFormat f = new SimpleDateFormat("ww.yyyy", currentLocale);
                        lastFileUpdate = f.format(savedFile.lastModified());
                        now = f.format(System.currentTimeMillis());
                    }
                    else
                    {
                        lastFileUpdate = dayFormat.format(savedFile.lastModified());
                        now = dayFormat.format(System.currentTimeMillis());
                    }
                    if (now.equals(lastFileUpdate))
                    {
                        Log.i(TAG, "EPG " + (source.format == 2 ? "JTV" : "XMLTV") + " file is already downloaded on " + (source.download == 3 ? "today" : "this week"));
                        return false;
                    }
                }
            }
        }

        // Cleared once the checks are passed, so a temporary flag forces only this one download
        // and later calls go through the normal checks.
        source.temp = false;

        InputStream input = null;
        FileOutputStream output = null;

        try 
        {
            String path = source.path;

            long contentLength = 0;

            if (file.isFile())
            {
                urlc = file.toURI().toURL().openConnection();
                urlc.setConnectTimeout(8000);
                urlc.setReadTimeout(8000);
            }
            else
            {
                URL url = null;
                String userInfo = null;
                int redirects = 0;

                // HttpURLConnection does not follow redirects between protocols, so 301, 302, 303,
                // 307 and 308 are resolved here, at most 20. Location is resolved against the
                // current URL and the loop repeats.
                while (true)
                {
                    url = new URL(path);

                    userInfo = url.getUserInfo();

                    if ("ftp".equalsIgnoreCase(url.getProtocol()))
                    {
                        ftpc = new FTPClient();
                        break;
                    }

                    urlc = url.openConnection();

                    // Credentials in the URL in user:password form are sent as a Basic
                    // Authorization header; user info without a colon is not sent over HTTP.
                    if (userInfo != null && userInfo.contains(":"))
                        urlc.setRequestProperty("Authorization", "Basic " + new String(Base64.encode(userInfo.getBytes(), Base64.NO_WRAP)));

                    urlc.setConnectTimeout(8000);
                    urlc.setReadTimeout(8000);

                    // Connections that are not HTTP skip redirect handling and are read as
                    // returned.
                    if (!(urlc instanceof HttpURLConnection))
                    {
                        break;
                    }

                    HttpURLConnection httpConn = (HttpURLConnection)urlc;
                    httpConn.setInstanceFollowRedirects(false);
                    // Set before getResponseCode, which sends the request, so the header is part
                    // of it.
                    urlc.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:31.0) Gecko/20100101 Firefox/31.0");

                    switch (httpConn.getResponseCode())
                    {
                        case HttpURLConnection.HTTP_MOVED_PERM:
                        case HttpURLConnection.HTTP_MOVED_TEMP:
                        case HttpURLConnection.HTTP_SEE_OTHER:
                        case 307:
                        case 308:
                        if (++redirects > 20)
                            throw new IOException("Too many redirects");
                        // The Location is resolved against the current path, so a path-only value
                        // keeps the current scheme and host.
                        String newUrl = urlc.getHeaderField("Location");
                        URL base = new URL(path);
                        URL next = new URL(base, newUrl);
                        path = next.toExternalForm();
                        httpConn.disconnect();
                        continue;
                    } 

                    break;
                }

                if (ftpc != null)
                {
                    ftpc.setConnectTimeout(8000);
                    ftpc.setDataTimeout(8000);

                    // The default port is used when the URL has none.
                    int port = url.getPort();
                    ftpc.connect(url.getHost(), port > 0 ? port : FTP.DEFAULT_PORT);

                    int reply = ftpc.getReplyCode();

                    // A negative reply after connecting drops the connection before the error is
                    // thrown.
                    if (!FTPReply.isPositiveCompletion(reply))
                    {
                        ftpc.disconnect();

                        throw new IOException("FTP connection failed: " + ftpc.getReplyString());
                    }

                    String user = null;
                    String pass = null;

                    // "user:pass" gives a user and a password, and "user:" gives a user with a
                    // null password. A value with no colon, or one that starts with a colon, is
                    // taken whole as the user name. Without user info the login is anonymous with
                    // a null password.
                    if (!TextUtils.isEmpty(userInfo))
                    {
                        int ind = userInfo.indexOf(":");

                        if (ind > 0)
                        {
                            user = userInfo.substring(0, ind);

                            if (ind + 1 < userInfo.length())
                                pass = userInfo.substring(ind + 1);
                        }
                        else
                            user = userInfo;
                    }

                    if (user == null)
                        user = "anonymous";

                    if (!ftpc.login(user, pass))
                    {
                        throw new IOException("FTP login failed: " + ftpc.getReplyString());
                    }

                    // Passive mode makes the client open the data connection, and binary type
                    // keeps the file bytes unchanged.
                    ftpc.enterLocalPassiveMode();
                    ftpc.setFileType(FTP.BINARY_FILE_TYPE);

                    FTPFile[] ftps = ftpc.listFiles(url.getPath());

                    FTPFile f = null;

                    // The size is used only when the listing for the path returns exactly one
                    // entry and that entry is a file; otherwise contentLength stays 0.
                    if (ftps.length == 1 && (f = ftps[0]).isFile())
                        contentLength = f.getSize();

                    InputStream inputStream = ftpc.retrieveFileStream(url.getPath());

                    if (inputStream == null)
                        throw new IOException("Retrieve FTP stream failed: " + ftpc.getReplyString());

                    input = new BufferedInputStream(inputStream);
                }
            }

            // For local and HTTP sources the length comes from the connection, which gives -1 when
            // the server sends none.
            if (urlc != null)
            {
                contentLength = urlc.getContentLength();
                input = new BufferedInputStream(urlc.getInputStream());
            }

            // An unknown length falls back to 1 MiB so the progress calculation never divides by
            // zero; for larger files the reported percentage can then go past 100.
            if (contentLength <= 0)
                contentLength = 1024 * 1024;

            // Written beside the previous download, which it replaces only once complete. Its
            // modification time drives the daily and weekly checks.
            output = MainActivity.appContext.openFileOutput(source.getFileName() + ".part", android.content.Context.MODE_PRIVATE);

            byte[] buffer = new byte[1024];
            long total = 0;
            int count = 0;
            final float gain = 100;

            while (true) 
            {
                count = input.read(buffer, 0, buffer.length);
                if (count == -1)
                    break;

                output.write(buffer, 0, count);
                total += count;

                // Progress is bytes read over the expected length, times 100: with contentLength
                // 2,097,152 and 524,288 bytes read it reports 25.
                ProgressReporter.reportProgress(gain * total / contentLength, true, owner);
            }
        }
        finally 
        {
            // The finally blocks are nested so the .part output is closed even when closing the
            // input or logging out of FTP throws.
            try
            {
                // The input closes the FTP data stream too; the FTP session is then logged out
                // and disconnected.
                if (input != null) 
                {
                    input.close();
                }
                if (ftpc != null)
                {
                    if (ftpc.isConnected())
                    {
                        ftpc.logout();
                        ftpc.disconnect();
                    }
                }
            }
            finally
            {
                if (output != null)
                {
                    output.close();
                }
            }
        }

        // Only this rename replaces the saved file. If it fails, the previous copy stays, and the
        // IOException makes tryUpdate return false.
        if (!MainActivity.appContext.getFileStreamPath(source.getFileName() + ".part").renameTo(MainActivity.appContext.getFileStreamPath(source.getFileName())))
            throw new IOException("Cannot save " + source.getFileName());

        // This final report of 100 covers the case where the estimated length was wrong.
        ProgressReporter.reportProgress(100, true, owner);
        return true;
    }
}
