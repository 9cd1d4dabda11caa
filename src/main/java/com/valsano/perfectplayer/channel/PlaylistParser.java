/*
 * Reads a downloaded M3U playlist, stored as UTF-8 in app files, into Channel objects appended to
 * a caller's list, and reports progress to a listener. parseFile opens the file and hands it to
 * parseStream, which walks the lines in order. The #EXTM3U header sets the EPG URL, a logo base
 * URL, a time shift and a default catchup. #EXTGRP and #EXTCTRL set a group and a control value
 * for the next channel, #EXTINF starts a channel, and the following stream-URL line completes and
 * stores it. Attribute values come from pairs of quoted and unquoted patterns, compiled once in
 * the constructor, with the quoted form tried first. The header's EPG URL is kept in instance
 * state and read through getEpgUrl after a parse.
 */
package com.valsano.perfectplayer.channel;

import android.text.TextUtils;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.ProgressListener;
import com.valsano.perfectplayer.catchup.CatchupConfig;
import com.valsano.perfectplayer.util.ProgressReporter;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class PlaylistParser {
    // url-tvg="..."
    private Pattern tvgUrlQuotedPattern = null;
    private Pattern tvgUrlPattern = null;
    // url-logos="..."
    private Pattern logosUrlQuotedPattern = null;
    private Pattern logosUrlPattern = null;
    // group-title="..."
    private Pattern groupTitleQuotedPattern = null;
    private Pattern groupTitlePattern = null;
    // tvg-id="..."
    private Pattern tvgIdQuotedPattern = null;
    private Pattern tvgIdPattern = null;
    // tvg-name="..."
    private Pattern tvgNameQuotedPattern = null;
    private Pattern tvgNamePattern = null;
    // tvg-shift="..."
    private Pattern tvgShiftPattern = null;
    // tvg-logo="..."
    private Pattern tvgLogoQuotedPattern = null;
    private Pattern tvgLogoPattern = null;
    // radio="..."
    private Pattern radioPattern = null;
    // description="..."
    private Pattern descriptionPattern = null;
    // user-agent="..."
    private Pattern userAgentQuotedPattern = null;
    private Pattern userAgentPattern = null;
    // x-forwarded-for="..."
    private Pattern forwardedForQuotedPattern = null;
    private Pattern forwardedForPattern = null;
    // catchup="..."
    private Pattern catchupQuotedPattern = null;
    private Pattern catchupPattern = null;
    // catchup-source="..."
    private Pattern catchupSourceQuotedPattern = null;
    private Pattern catchupSourcePattern = null;
    // catchup-days="..."
    private Pattern catchupDaysPattern = null;
    // Color tag
    private String colorTagRegex = null;

    // EPG URL
    private String epgUrl = null;

    /**
     * Compiles every pattern once, so one parser can be reused across files.
     */
    public PlaylistParser() {
        tvgUrlQuotedPattern = Pattern.compile("url-tvg\\s*=\\s*\".*?\"", Pattern.CASE_INSENSITIVE);
        tvgUrlPattern = Pattern.compile("url-tvg\\s*=\\s*[^\"\\s,]+", Pattern.CASE_INSENSITIVE);
        logosUrlQuotedPattern = Pattern.compile("url-logos\\s*=\\s*\".*?\"", Pattern.CASE_INSENSITIVE);
        logosUrlPattern = Pattern.compile("url-logos\\s*=\\s*[^\"\\s,]+", Pattern.CASE_INSENSITIVE);
        groupTitleQuotedPattern = Pattern.compile("group-title\\s*=\\s*\".*?\"", Pattern.CASE_INSENSITIVE);
        groupTitlePattern = Pattern.compile("group-title\\s*=\\s*[^\"\\s,]+", Pattern.CASE_INSENSITIVE);
        tvgIdQuotedPattern = Pattern.compile("tvg-id\\s*=\\s*\".*?\"", Pattern.CASE_INSENSITIVE);
        tvgIdPattern = Pattern.compile("tvg-id\\s*=\\s*[^\"\\s,]+", Pattern.CASE_INSENSITIVE);
        tvgNameQuotedPattern = Pattern.compile("tvg-name\\s*=\\s*\".*?\"", Pattern.CASE_INSENSITIVE);
        tvgNamePattern = Pattern.compile("tvg-name\\s*=\\s*[^\"\\s,]+", Pattern.CASE_INSENSITIVE);
        // Quotes and a sign are optional within this single pattern, so values such as
        // tvg-shift=-2 and tvg-shift=" +3 " both match.
        tvgShiftPattern = Pattern.compile("tvg-shift\\s*=\\s*\"?\\s*[+-]?\\d+\\s*\"?", Pattern.CASE_INSENSITIVE);
        tvgLogoQuotedPattern = Pattern.compile("tvg-logo\\s*=\\s*\".*?\"", Pattern.CASE_INSENSITIVE);
        tvgLogoPattern = Pattern.compile("tvg-logo\\s*=\\s*[^\"\\s,]+", Pattern.CASE_INSENSITIVE);
        // Requires a quote, space or comma after the value, so radio=yes followed by ",Name"
        // matches but a bare radio=yes at the very end of a line does not.
        radioPattern = Pattern.compile("radio\\s*=\\s*\"?.+?[\"\\s,]", Pattern.CASE_INSENSITIVE);
        descriptionPattern = Pattern.compile("description\\s*=\\s*\".*?\"", Pattern.CASE_INSENSITIVE);
        userAgentQuotedPattern = Pattern.compile("user-agent\\s*=\\s*\".*?\"", Pattern.CASE_INSENSITIVE);
        userAgentPattern = Pattern.compile("user-agent\\s*=\\s*[^\"\\s,]+", Pattern.CASE_INSENSITIVE);
        forwardedForQuotedPattern = Pattern.compile("x-forwarded-for\\s*=\\s*\".*?\"", Pattern.CASE_INSENSITIVE);
        forwardedForPattern = Pattern.compile("x-forwarded-for\\s*=\\s*[^\"\\s,]+", Pattern.CASE_INSENSITIVE);
        catchupQuotedPattern = Pattern.compile("catchup\\s*=\\s*\".*?\"", Pattern.CASE_INSENSITIVE);
        catchupPattern = Pattern.compile("catchup\\s*=\\s*[^\"\\s,]+", Pattern.CASE_INSENSITIVE);
        catchupSourceQuotedPattern = Pattern.compile("catchup-source\\s*=\\s*\".*?\"", Pattern.CASE_INSENSITIVE);
        catchupSourcePattern = Pattern.compile("catchup-source\\s*=\\s*[^\"\\s,]+", Pattern.CASE_INSENSITIVE);
        // Quotes are optional here too, and only unsigned digits are accepted.
        catchupDaysPattern = Pattern.compile("catchup-days\\s*=\\s*\"?\\s*\\d+\\s*\"?", Pattern.CASE_INSENSITIVE);
        // Removes colour tags case-insensitively from channel names, so "[COLOR red]News[/COLOR]"
        // becomes "News".
        colorTagRegex = "(?i)" + Pattern.quote("[") + "/?" + Pattern.quote("color") + ".*?" + Pattern.quote("]");
    }

    /**
     * Walks the lines while keeping pending state (group, control, current channel) that carries
     * from directive lines to the stream-URL line which stores a channel. Returns -3 for null
     * inputs, -2 if reading throws, and 0 otherwise. The given stream is closed in every path.
     */
    private int parseStream(FileInputStream fileInputStream, PlaylistConfig playlist, ArrayList<Channel> channels,
                            boolean ignoreLogos, boolean keepOriginalGroupName, ProgressListener listener) {
        if (fileInputStream == null || channels == null) {
            return -3;
        }

        int result = -2;
        BufferedReader reader = null;
        CatchupConfig catchup = null;
        // Cleared first so that a file without a header does not report the EPG URL of the
        // previous parse.
        epgUrl = null;

        try {
            reader = new BufferedReader(new InputStreamReader(fileInputStream, "UTF8"));

            String currentLine;
            String extGroup = null;
            String extGroupController = null;
            String logosUrl = null;
            String lastGroup = null;
            long streamLength = 0;
            Channel currentChannel = null;
            boolean firstLine = true;
            int shift = 0;

            try {
                // The size is taken from the file's channel for progress; if that fails it stays
                // 0.
                streamLength = fileInputStream.getChannel().size();
            } catch (Exception ignored) {
            }

            ProgressReporter.reportProgress(0, true, listener);

            // Catchup options in the playlist URL take priority; the header's catchup is used only
            // when the URL gives none. EPG-only playlists get no default catchup.
            if (playlist != null && !playlist.epgOnly && !TextUtils.isEmpty(playlist.url)) {
                int optionsStart = playlist.url.indexOf('|');
                if (optionsStart >= 0) {
                    // Catchup options after '|' in the playlist URL are the default for all channels.
                    catchup = parseCatchup(playlist.url.substring(optionsStart));
                }
            }

            while ((currentLine = reader.readLine()) != null) {
                currentLine = currentLine.trim();

                // The #EXTM3U header is only read before any #EXTGRP, #EXTCTRL or #EXTINF line.
                if (firstLine && currentLine.contains("#EXTM3U")) {
                    firstLine = false;
                    epgUrl = ProgressReporter.matchGroup(currentLine, tvgUrlQuotedPattern);
                    if (epgUrl == null) {
                        // url-tvg=... without quotes
                        epgUrl = ProgressReporter.matchGroup(currentLine, tvgUrlPattern);
                    }
                    logosUrl = ProgressReporter.matchGroup(currentLine, logosUrlQuotedPattern);
                    if (logosUrl == null) {
                        // url-logos=... without quotes
                        logosUrl = ProgressReporter.matchGroup(currentLine, logosUrlPattern);
                    }
                    if (logosUrl != null && logosUrl.length() == 0) {
                        logosUrl = null;
                    }
                    if (logosUrl != null && !logosUrl.endsWith("/")) {
                        logosUrl = logosUrl + "/";
                    }

                    // If the value is missing or cannot be parsed, the exception is swallowed and
                    // the header shift stays 0.
                    try {
                        shift = Integer.parseInt(ProgressReporter.matchGroup(currentLine, tvgShiftPattern));
                    }
                    catch (Exception ignored) {
                    }

                    if (playlist != null && !playlist.epgOnly) {
                        if (catchup == null) {
                            // EXTM3U catchup="..."
                            catchup = parseCatchup(currentLine);
                        }
                    }
                } else {
                    // "#EXTGRP:" is 8 characters long, so the group name starts at index 8. A bare
                    // or blank directive clears the pending group.
                    if (currentLine.indexOf("#EXTGRP:") == 0) {
                        firstLine = false;
                        if (currentLine.length() > 8) {
                            extGroup = currentLine.substring(8).trim();
                            if (extGroup.length() == 0) {
                                extGroup = null;
                            } else if (currentChannel != null && currentChannel.group == null) {
                                // #EXTGRP: is after #EXTINF: and no GROUP-TITLE defined
                                currentChannel.group = extGroup;
                            }
                        } else {
                            extGroup = null;
                        }
                    } else if (currentLine.indexOf("#EXTCTRL:") == 0) {
                        // "#EXTCTRL:" is 9 characters long; a bare or blank directive clears the
                        // pending control value.
                        firstLine = false;
                        if (currentLine.length() > 9) {
                            extGroupController = currentLine.substring(9).trim();
                            if (extGroupController.length() == 0) {
                                extGroupController = null;
                            }
                        } else {
                            extGroupController = null;
                        }
                    } else if (currentLine.indexOf("#EXTINF:") == 0) {
                        firstLine = false;
                        // The name follows the last comma, or the first space if there is no
                        // comma. For example, "#EXTINF:-1 tvg-id=\"a\",News HD" gives "News HD",
                        // while "#EXTINF:-1,Hello, World" gives "World".
                        int idx = currentLine.lastIndexOf(",");
                        if (idx == -1) {
                            idx = currentLine.indexOf(" ");
                        }
                        if (idx != -1 && idx < currentLine.length() - 1) {
                            // EXTINF:...,ChannelName
                            currentChannel = new Channel();
                            currentChannel.name = currentLine.substring(idx + 1).replaceAll(colorTagRegex, "").trim();
                            currentChannel.extInf = currentLine;
                            currentChannel.tvgId = ProgressReporter.matchGroup(currentLine, tvgIdQuotedPattern);
                            if (currentChannel.tvgId == null) {
                                // tvg-id=... without quotes
                                currentChannel.tvgId = ProgressReporter.matchGroup(currentLine, tvgIdPattern);
                            }
                            currentChannel.tvgName = ProgressReporter.matchGroup(currentLine, tvgNameQuotedPattern);
                            if (currentChannel.tvgName == null) {
                                // tvg-name=... without quotes
                                currentChannel.tvgName = ProgressReporter.matchGroup(currentLine, tvgNamePattern);
                            }
                            // Without a tvg-name, the cleaned channel name is used, so "News HD"
                            // becomes "NEWS_HD" after the replacement below.
                            if (currentChannel.tvgName == null) {
                                currentChannel.tvgName = currentChannel.name;
                            }
                            if (currentChannel.tvgName != null) {
                                currentChannel.tvgName = currentChannel.tvgName.replace(' ', '_').toUpperCase();
                            }
                            currentChannel.logo = ProgressReporter.matchGroup(currentLine, tvgLogoQuotedPattern);
                            if (currentChannel.logo == null) {
                                // tvg-logo=... without quotes
                                currentChannel.logo = ProgressReporter.matchGroup(currentLine, tvgLogoPattern);
                            }

                            // With ignoreLogos set, any tvg-logo value is kept as found, with no
                            // default name, no added extension and no logoUrl.
                            if (!ignoreLogos) {
                                if (currentChannel.logo == null) {
                                    // Original Channel Logo not found in EXTINF
                                    currentChannel.logo = currentChannel.name + ".png";
                                } else {
                                    String logoLower = currentChannel.logo.toLowerCase();
                                    if (!(logoLower.endsWith(".png") || logoLower.endsWith(".jpeg") ||
                                            logoLower.endsWith(".jpg") || logoLower.endsWith(".gif") ||
                                            logoLower.endsWith(".bmp"))) {
                                        currentChannel.logo = currentChannel.logo + ".png";
                                    }

                                    if (currentChannel.logo.contains("/")) {
                                        if (!currentChannel.logo.endsWith("/")) {
                                            currentChannel.logoUrl = currentChannel.logo;
                                            currentChannel.logo = currentChannel.logoUrl.substring(
                                                    currentChannel.logoUrl.lastIndexOf('/') + 1);
                                        }
                                    } else if (logosUrl != null) {
                                        // original Channel Logo is just a NAME => we'll use url-logos from EXTM3U header:
                                        currentChannel.logoUrl = logosUrl + currentChannel.logo;
                                    }
                                }
                            }

                            // A missing or unparsable value gives 0.
                            try {
                                currentChannel.shift = Integer.parseInt(ProgressReporter.matchGroup(currentLine, tvgShiftPattern));
                            }
                            catch (Exception ignored) {
                                currentChannel.shift = 0;
                            }

                            // An explicit tvg-shift of 0 is treated the same way, so it cannot
                            // cancel a non-zero header shift.
                            if (currentChannel.shift == 0) {
                                // Channel's shift is not defined, use the shift from the EXTM3U header.
                                currentChannel.shift = shift;
                            }

                            // Precedence is group-title first, then a pending #EXTGRP, then the
                            // previous channel's group. Any group that is found becomes the new
                            // inherited one.
                            currentChannel.group = ProgressReporter.matchGroup(currentLine, groupTitleQuotedPattern);
                            if (currentChannel.group == null) {
                                // group-title=... without quotes
                                currentChannel.group = ProgressReporter.matchGroup(currentLine, groupTitlePattern);
                            }
                            if (currentChannel.group == null && extGroup != null) {
                                currentChannel.group = extGroup;
                            }
                            if (currentChannel.group == null) {
                                // No group given: inherit the group of the previous channel
                                currentChannel.group = lastGroup;
                            } else {
                                lastGroup = currentChannel.group;
                            }

                            // Only a value equal to "true" or "yes", ignoring case, marks a radio
                            // channel.
                            String tmpRadio = ProgressReporter.matchGroup(currentLine, radioPattern);
                            currentChannel.radio = (tmpRadio != null && (tmpRadio.equalsIgnoreCase("true") ||
                                    tmpRadio.equalsIgnoreCase("yes")));

                            // Channels from an EPG-only playlist take a description and no
                            // catchup. Other channels use their own catchup attributes, or else
                            // the playlist default.
                            if (playlist != null) {
                                if (playlist.epgOnly) {
                                    currentChannel.description = ProgressReporter.matchGroup(currentLine, descriptionPattern);
                                } else {
                                    currentChannel.catchupConfig = parseCatchup(currentLine);
                                    if (currentChannel.catchupConfig == null) {
                                        currentChannel.catchupConfig = catchup;
                                    }
                                }
                            }
                        } else {
                            // An #EXTINF line with no separator, or with nothing after it, drops
                            // any pending channel, so a stream URL that follows is ignored.
                            currentChannel = null;
                            continue;
                        }
                    } else if (currentChannel != null) {
                        // Only lines that start with one of these schemes complete a pending
                        // channel. Other lines, such as unknown # directives, are skipped and
                        // leave the channel pending.
                        String upperLine = currentLine.toUpperCase();
                        if (upperLine.indexOf("UDP:") == 0 || upperLine.indexOf("HTTP:") == 0 ||
                                upperLine.indexOf("HTTPS:") == 0 || upperLine.indexOf("RTP:") == 0 ||
                                upperLine.indexOf("RTSP:") == 0 || upperLine.indexOf("RTMP:") == 0 ||
                                upperLine.indexOf("RTMPE:") == 0 ||
                                upperLine.indexOf("MMS:") == 0 || upperLine.indexOf("MMSH:") == 0) {
                            currentChannel.url = currentLine.trim();

                            // user-agent and x-forwarded-for are taken from the options after '|'.
                            // The options are then cut from the stored URL.
                            if (currentChannel.url.contains("|")) {
                                // Request options follow the '|' separator

                                currentChannel.userAgent = ProgressReporter.matchGroup(currentLine, userAgentQuotedPattern);
                                if (currentChannel.userAgent == null) {
                                    // user-agent=... without quotes
                                    currentChannel.userAgent = ProgressReporter.matchGroup(currentLine, userAgentPattern);
                                }

                                currentChannel.forwardedFor = ProgressReporter.matchGroup(currentLine, forwardedForQuotedPattern);
                                if (currentChannel.forwardedFor == null) {
                                    // x-forwarded-for=... without quotes
                                    currentChannel.forwardedFor = ProgressReporter.matchGroup(currentLine, forwardedForPattern);
                                }

                                currentChannel.url = currentChannel.url.substring(0, currentChannel.url.indexOf("|")).trim();
                            }

                            // playlist is set before the ChannelOverrides calls, since they
                            // receive the whole channel.
                            currentChannel.playlist = playlist;
                            currentChannel.catchupUrl = ChannelOverrides.resolveUrl(currentChannel);
                            currentChannel.catchupSource = ChannelOverrides.resolveSource(currentChannel);

                            String tmpGroup = ChannelOverrides.resolveGroup(currentChannel);
                            if (!TextUtils.isEmpty(tmpGroup)) {
                                // With keepOriginalGroupName set, the replaced group is kept in
                                // previousGroup, as an empty string when the channel had none.
                                if (keepOriginalGroupName) {
                                    currentChannel.previousGroup = currentChannel.group == null ? "" : currentChannel.group;
                                }

                                currentChannel.group = tmpGroup;
                            }

                            int tmpOffset = ChannelOverrides.resolveOffset(currentChannel);
                            if (tmpOffset != 0) {
                                // The override offset is added to the resolved shift, so a shift
                                // of 2 with an offset of -1 gives 1.
                                currentChannel.shift += tmpOffset;
                            }

                            if (extGroupController != null) {
                                currentChannel.control = extGroupController;
                            }

                            channels.add(currentChannel);

                            // The pending group and control value are cleared once a channel is
                            // stored, so each applies to one channel only.
                            extGroup = null;
                            extGroupController = null;
                            currentChannel = null;
                        }
                    }
                }

                // Progress is reported after every line against the size found above.
                ProgressReporter.reportProgress(fileInputStream, streamLength, 100, listener);
            }

            result = 0; // success
        }
        catch (IOException ignored) {
        }
        finally {
            // Closing the reader also closes the wrapped stream. The direct close covers the case
            // where the reader was never created.
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (IOException ignored) {
                }
            } else if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException ignored) {
                }
            }

            // The final 100 % report is sent whether the parse succeeded or failed.
            ProgressReporter.reportProgress(100, true, listener);
        }

        return result;
    }

    /**
     * Returns null unless the text holds a non-empty catchup type; catchup-source becomes the
     * template.
     */
    private CatchupConfig parseCatchup(String text) {
        if (text == null) {
            return null;
        }

        String type = ProgressReporter.matchGroup(text, catchupQuotedPattern);
        if (type == null) {
            // catchup=... without quotes
            type = ProgressReporter.matchGroup(text, catchupPattern);
        }
        if (TextUtils.isEmpty(type)) {
            return null;
        }

        CatchupConfig config = new CatchupConfig(type);
        config.template = ProgressReporter.matchGroup(text, catchupSourceQuotedPattern);
        if (config.template == null) {
            // catchup-source=... without quotes
            config.template = ProgressReporter.matchGroup(text, catchupSourcePattern);
        }
        try {
            // The 24L keeps the arithmetic in long. For example, 3 days gives 259,200,000 ms, and
            // 25 days gives 2,160,000,000 ms, which is above the int maximum of 2,147,483,647. A
            // missing or unparsable day count leaves windowMs as the constructor set it.
            config.windowMs = 24L * 60 * 60 * 1000 * Integer.parseInt(
                    ProgressReporter.matchGroup(text, catchupDaysPattern));
        }
        catch (Exception ignored) {
        }
        return config.normalize();
    }

    /**
     * Parse playlist or EPG stream file
     *
     * @return 0 => file parsed;
     * -1 => channels file-stream not found;
     * -2 => file read IO exception;
     * -3 => playlist or channels are null
     */

    public int parseFile(PlaylistConfig playlist, ArrayList<Channel> channels,
                         boolean ignoreLogos, boolean keepOriginalGroupName, ProgressListener listener) {
        // Starts at -1 so that a FileNotFoundException from openFileInput falls through to that
        // result.
        int result = -1;

        try {
            if (playlist == null || channels == null) {
                result = -3;
            } else {
                // getFileName(true) always opens the ".m3u" file name, whatever format the config
                // holds. parseStream takes ownership of the stream and closes it.
                result = parseStream(MainActivity.appContext.openFileInput(playlist.getFileName(true)),
                        playlist, channels, ignoreLogos, keepOriginalGroupName, listener);
            }
        }
        catch (FileNotFoundException ignored) {
        }

        return result;
    }

    /**
     * Holds the header's url-tvg from the most recent parse. It is null before any parse, or when
     * the last file had no such attribute.
     */
    public String getEpgUrl() {
        return epgUrl;
    }
}
