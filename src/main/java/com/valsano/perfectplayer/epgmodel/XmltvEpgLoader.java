/*
 * Loads one XMLTV programme-guide file into the EPG database, replacing whatever that source
 * stored before. parseXmltv opens the downloaded file, picks a decoder from its first bytes (gzip,
 * optionally with tar inside, ZIP, XZ or plain) and passes the stream to the inner XmltvReader.
 * The reader walks the XML with a pull parser, writes each channel and programme to the database
 * and reports progress from the raw file position. All work runs inside one database transaction,
 * which parseXmltv begins, commits and ends after the reader finishes.
 */
package com.valsano.perfectplayer.epgmodel;

import android.util.Log;
import android.util.Xml;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.ProgressListener;
import com.valsano.perfectplayer.util.ProgressReporter;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmltvEpgLoader {
    private static final String TAG = XmltvEpgLoader.class.getSimpleName();

    /**
     * Receives progress updates, both during parsing and the final 100% report.
     */
    private ProgressListener host = null;
    /**
     * Kept as a field so the inner reader can report progress from the compressed file's position
     * while it parses the decompressed stream.
     */
    private FileInputStream fileStream = null;
    /**
     * Total size of the file on disk, used as the 100% mark for progress.
     */
    private long fileSize;

    public XmltvEpgLoader(ProgressListener hostActivity) {
        host = hostActivity;
        EpgCustoms.loadFromFile();
    }

    /**
     * Returns the number of channels read, -2 if the XML could not be parsed, or -3 if the file
     * could not be read. The count is added only after parse() returns, so any failure reports the
     * error code rather than a partial count.
     */
    public int parseXmltv(final EpgSource src) {
        int count = 0;
        // Only sources whose path contains this marker get the extra &quot;/&apos; replacement in
        // programme text.
        boolean unescape = (src.path != null) && src.path.toLowerCase().contains("torrent-tv");
        ProgressListener.epgDatabase.db.beginTransaction();
        // Old rows for this source are removed inside the same transaction as the new inserts.
        ProgressListener.epgDatabase.deleteSourceData(src.id);
        XmltvReader reader = null;
        int error = 0;
        final int PLAIN = 0;
        final int GZIP = 1;
        final int XZ = 2;
        final int ZIP = 3;
        int archive = -1;

        try {
            final String fileName = src.getFileName();
            fileStream = MainActivity.appContext.openFileInput(fileName);
            fileSize = fileStream.getChannel().size();

            // A file shorter than the six-byte header check leaves archive at -1, which the switch
            // treats as GZIP.
            if (fileSize < 6) {
                archive = -1;
            } else {
                byte[] archiveType = new byte[6];
                int read = fileStream.read(archiveType);

                if (read == 6) {
                    // Reading the header advanced the shared file position, so it is rewound
                    // before any decoder wraps the stream.
                    fileStream.getChannel().position(0);

                    // These branches test the standard magic bytes: two for gzip, the four-byte
                    // local-file header for ZIP and the six-byte XZ header. Anything else is read
                    // as plain XML.
                    if ((archiveType[0] == 0x1f) && (archiveType[1] == (byte)0x8b)) {
                        archive = GZIP;
                    } else if ((archiveType[0] == 'P') && (archiveType[1] == 'K')
                            && (archiveType[2] == 0x03) && (archiveType[3] == 0x04)) {
                        archive = ZIP;
                    } else if ((archiveType[0] == (byte) 0xfd) && (archiveType[1] == 0x37)
                            && (archiveType[2] == 0x7a) && (archiveType[3] == 0x58)
                            && (archiveType[4] == 0x5a) && (archiveType[5] == 0x00)) {
                        archive = XZ;
                    } else {
                        archive = PLAIN;
                    }
                } else {
                    archive = -1;
                }
            }

            switch (archive) {
                case GZIP:
                default:
                    // Files too short to identify are also read as GZIP
                    InputStream unpackedStream = new GZIPInputStream(fileStream);
                    // A .tar in the path means the gzip data may hold a tar archive. The first
                    // non-directory entry is used, and tarArchive itself becomes the stream,
                    // positioned at that entry's data.
                    if (src.path != null && src.path.toLowerCase().contains(".tar")) {
                        boolean badTar = true;
                        try {
                            TarArchiveInputStream tarArchive = new TarArchiveInputStream(unpackedStream);
                            TarArchiveEntry entry;

                            while ((entry = tarArchive.getNextTarEntry()) != null) {
                                if (entry.isDirectory()) {
                                    continue;
                                }
                                badTar = false;
                                unpackedStream = tarArchive;
                                break;
                            }
                        } catch (IOException not_tar_or_corrupted_tar) {
                            Log.w(TAG, "Error reading TARed EPG XMLTV file: " + src.getFileName());
                            badTar = true;
                        }
                        // This branch is taken when no regular entry was found or the tar header
                        // could not be read. The file is rewound and gzip-decoded again from the
                        // start as plain XML.
                        if (badTar) {
                            // Fall back to reading the plain GZIP content from the start
                            fileStream.getChannel().position(0);
                            unpackedStream = new GZIPInputStream(fileStream);
                        }
                    }
                    reader = new XmltvReader(unpackedStream, src.id, unescape);
                    break;
                case PLAIN:
                    reader = new XmltvReader(fileStream, src.id, unescape);
                    break;
                case XZ:
                    reader = new XmltvReader(new XZCompressorInputStream(fileStream), src.id, unescape);
                    break;
                case ZIP:
                    // getNextEntry positions zipStream at the first entry's data, so the reader
                    // sees only that entry.
                    ZipInputStream zipStream = new ZipInputStream(fileStream);
                    if (zipStream.getNextEntry() == null) {
                        // Only the first ZIP entry is read.
                        throw new IOException("Empty ZIP file");
                    }
                    reader = new XmltvReader(zipStream, src.id, unescape);
                    break;
            }
            // Records are written to the database while parsing runs. count only reflects channels
            // that were defined in the file.
            reader.parse();
            count += reader.channels.size();
        } catch (XmlPullParserException parseError) {
            Log.w(TAG, "Error parsing EPG XMLTV file: " + src.getFileName(), parseError);
            error = -2;
        } catch (IOException readError) {
            Log.w(TAG, "Error reading EPG XMLTV file: " + src.getFileName());
            error = -3;
        } finally {
            if (reader != null) {
                // The map only lived for lookups during this parse and is emptied whatever the
                // outcome.
                reader.channels.clear();
            }
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException err) {
                    Log.e(TAG, "Exception", err);
                }
            }
        }
        // Progress is forced to 100% after success or failure alike.
        ProgressReporter.reportProgress(100.0f, true, host);
        // The commit and the closing of the database and its statements also run after an error.
        // Only the return value distinguishes the outcomes.
        ProgressListener.epgDatabase.db.setTransactionSuccessful();
        ProgressListener.epgDatabase.db.endTransaction();
        ProgressListener.epgDatabase.close();
        ProgressListener.epgDatabase.closeChannelStatement();
        ProgressListener.epgDatabase.closeProgrammeStatement();
        Log.i(TAG, "EPG XMLTV parsed with " + count + " channels");
        return (error != 0) ? error : count;
    }

    /**
     * Holds the parse state. channel and program hold the element currently open, and channels
     * maps each tvg id to its stored channel so that later programme elements can find its
     * database id.
     */
    private class XmltvReader {
        private InputStream input = null;
        private EpgChannel channel = null;
        private EpgProgram program = null;
        private HashMap<String, EpgChannel> channels = new HashMap<>();
        /**
         * The 14 timestamp digits are read as UTC. parseTime then subtracts the zone offset
         * itself.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        private long sourceId = 0;
        private boolean unescapeEntities = false;

        public XmltvReader(InputStream input, long sourceId, boolean unescape) {
            this.input = input;
            this.sourceId = sourceId;
            this.unescapeEntities = unescape;
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            channels.clear();
        }

        /**
         * Returns epoch milliseconds, or 0 when the text is null or cannot be parsed. A value of 0
         * makes the caller drop the programme. For a " +0300" suffix, substring(16, 18) gives 3,
         * so the offset is 180 minutes and three hours are subtracted.
         */
        private long parseTime(String stringTime) {
            if (stringTime != null) {
                try {
                    int offset = 0;

                    // Offset hours follow the 14-digit timestamp, e.g. " +0300" or " -0500"
                    if (stringTime.length() >= 18) {
                        // With '+' the sign character is skipped. With '-' it is kept inside
                        // substring(15, 18), so " -0500" parses as -5 hours, giving -300 minutes.
                        int offsetSign = (stringTime.charAt(15) == '+') ? 1 : 0;
                        int offsetHour = Integer.parseInt(stringTime.substring(15 + offsetSign, 18));
                        offset += 60 * offsetHour;
                    }

                    // Offset minutes, when present, take the offset's sign: " -0130" gives -90.
                    if (stringTime.length() >= 19) {
                        int offsetMinute = Integer.parseInt(stringTime.substring(18));
                        offset += (stringTime.charAt(15) == '-') ? -offsetMinute : offsetMinute;
                    }

                    return dateFormat.parse(stringTime.substring(0, 14)).getTime() - offset * 60 * 1000;
                } catch (Exception err) {
                    Log.e(TAG, "Exception", err);
                }
            }
            return 0;
        }

        /**
         * The input must list each channel element before any programme that refers to it, because
         * a programme is kept only if its channel id is already in the map.
         */
        public void parse() throws IOException, XmlPullParserException {
            XmlPullParser xmlParser = Xml.newPullParser();
            // Relaxed mode makes the parser lenient toward XMLTV files that are not strictly
            // well-formed. A null encoding lets it detect the encoding from the document.
            xmlParser.setFeature(Xml.FEATURE_RELAXED, true);
            xmlParser.setInput(input, null);
            int eventType = xmlParser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                String tag = xmlParser.getName();
                String attr;

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("channel".equalsIgnoreCase(tag)) {
                            attr = xmlParser.getAttributeValue(null, "id");
                            // A channel id seen before does not start a new channel, so its
                            // repeated definition is not stored again.
                            if (attr != null && !channels.containsKey(attr)) {
                                channel = new EpgChannel();
                                channel.tvgId = attr;
                            }
                        } else if ("programme".equalsIgnoreCase(tag)) {
                            final String channelId = xmlParser.getAttributeValue(null, "channel");
                            if (channels.containsKey(channelId)) {
                                program = new EpgProgram();
                                channel = channels.get(channelId);
                                program.start = parseTime(xmlParser.getAttributeValue(null, "start"));
                                program.stop = parseTime(xmlParser.getAttributeValue(null, "stop"));
                                // Clearing channel makes the nested tags and the closing programme
                                // tag be ignored, so a programme with a missing or bad start or
                                // stop time is never inserted.
                                if (program.start == 0 || program.stop == 0) {
                                    channel = null;
                                }
                            } else {
                                channel = null;
                            }
                        } else if (channel != null) {
                            if ("display-name".equalsIgnoreCase(tag)) {
                                // nextText leaves the parser on this element's end tag, which the
                                // loop's next() then steps past. END_TAG handling and progress
                                // reporting therefore never see display-name, title, desc or
                                // category ends.
                                channel.tvgName = xmlParser.nextText();
                                // Names are stored with spaces turned into underscores and in
                                // upper case. For example, "news one" becomes "NEWS_ONE".
                                channel.tvgName = channel.tvgName.replace(' ', '_');
                                channel.tvgName = channel.tvgName.toUpperCase();
                            } else if (program != null) {
                                if ("title".equalsIgnoreCase(tag)) {
                                    program.title = xmlParser.nextText();
                                    // Text from these sources can still hold &quot; and &apos;
                                    // after XML decoding. Only those two are turned back into
                                    // characters.
                                    if (unescapeEntities && program.title != null) {
                                        program.title = program.title.replace("&quot;", "\"");
                                        program.title = program.title.replace("&apos;", "'");
                                    }
                                }
                                if ("desc".equalsIgnoreCase(tag)) {
                                    program.description = xmlParser.nextText();
                                    if (unescapeEntities && program.description != null) {
                                        program.description = program.description.replace("&quot;", "\"");
                                        program.description = program.description.replace("&apos;", "'");
                                    }
                                }
                                if ("category".equalsIgnoreCase(tag)) {
                                    program.category = xmlParser.nextText();
                                    if (unescapeEntities && program.category != null) {
                                        program.category = program.category.replace("&quot;", "\"");
                                        program.category = program.category.replace("&apos;", "'");
                                    }
                                }
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (channel != null) {
                            if (tag.equalsIgnoreCase("channel")) {
                                // A channel is written at its closing tag, after its display-name
                                // has been collected. The returned database id is kept so that
                                // programme rows can reference it.
                                channel.dbId = ProgressListener.epgDatabase.insertChannel(sourceId, channel);
                                channels.put(channel.tvgId, channel);
                                channel = null;
                            } else if ("programme".equalsIgnoreCase(tag)) {
                                if (program != null) {
                                    // The programme row is linked through the channel's database
                                    // id, not its tvg id.
                                    ProgressListener.epgDatabase.insertProgramme(channel.dbId, sourceId, program);
                                    program = null;
                                }
                                channel = null;
                            }
                        }
                        // Progress is measured by how far the raw file stream has been read, so it
                        // also works for compressed input.
                        ProgressReporter.reportProgress(fileStream, fileSize, 100.0f, host);
                        break;
                }
                try {
                    eventType = xmlParser.next();
                } catch (XmlPullParserException err) {
                    // The error is logged and rethrown, and parseXmltv turns it into the -2
                    // result.
                    Log.e(TAG, err.getLocalizedMessage(), err);
                    throw err;
                }
            }
        }
    }

}
