/*
 * Stores EPG sources, channels and programmes in a local SQLite database with three tables,
 * epg_source, epg_channel and epg_programme, linked by id_epg_source and id_epg_channel. Callers
 * must call open() first, because every query and insert goes through the shared db field, which
 * stays null until then. Channel and programme rows are added through two prepared statements that
 * are compiled on first use and reused across calls, so bulk imports do not recompile SQL; the
 * close*Statement methods release them. Source rows keep format and download case as resource
 * strings, and loading maps them back to integer codes.
 */
package com.valsano.perfectplayer.epg;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.maxneti.tv.R;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.epgmodel.EpgChannel;
import com.valsano.perfectplayer.epgmodel.EpgProgram;
import com.valsano.perfectplayer.epgmodel.EpgSource;

import java.util.ArrayList;

public class EpgDatabase extends SQLiteOpenHelper
{
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored and new versions the next
     * time the database is opened.
     */
    static final private int DB_VERSION = 2;

    /**
     * Set by open() and cleared by close(); every method here except onCreate and onUpgrade uses
     * it, so they fail on a null reference if open() has not run.
     */
    public SQLiteDatabase db = null;

    /**
     * Compiled lazily by insertChannel and insertProgramme, then reused; null means the next
     * insert compiles a fresh statement.
     */
    private SQLiteStatement channelStatement = null;
    private SQLiteStatement programmeStatement = null;

    public EpgDatabase(Context context)
    {
        super(context, "epg.db", null, DB_VERSION);
    }

    public void open()
    {
        db = this.getWritableDatabase();
    }

    /**
     * Filters by num_pref: mode 1 keeps 0, mode 2 keeps positive values, mode 3 keeps zero or
     * positive, mode 4 keeps -1, and any other mode adds no filter. Rows come back sorted by
     * num_pref, then by the id_user text. An empty result gives an empty list, never null.
     */
    public ArrayList<EpgSource> loadSources(int retrieveMode)
    {
        String sql = "SELECT id, id_user, num_pref, url, format, download_case, shift FROM epg_source";

        if (retrieveMode == 2)
            sql += " WHERE num_pref>0";
        else if (retrieveMode == 1)
            sql += " WHERE num_pref=0";
        else if (retrieveMode == 3)
            sql += " WHERE num_pref>=0";
        else if (retrieveMode == 4)
            sql += " WHERE num_pref=-1";

        sql += " ORDER BY num_pref, id_user";
        
        ArrayList<EpgSource> sources = new ArrayList<EpgSource>();

        Cursor cursor = db.rawQuery(sql, null);

        if (!cursor.moveToFirst())
        {
            // Cursor is empty
            cursor.close();
        }
        else
        {
            do
            {
                EpgSource source = new EpgSource();
                source.id = cursor.getLong(0);
                source.idUser = cursor.getString(1);
                source.numPref = cursor.getInt(2);
                source.path = cursor.getString(3);

                // Format: 2 = JTV, 1 = XMLTV
                source.format = (MainActivity.appContext.getString(R.string.epg_format_value_jtv).equals(cursor.getString(4)) ? 2 : 1);
                // Download case: 2 = at each update, 3 = once a day, 4 = once a week, 1 = if no data
                source.download = (MainActivity.appContext.getString(R.string.epg_download_at_each_update_value).equals(cursor.getString(5)) ? 2 : 
                    MainActivity.appContext.getString(R.string.epg_download_once_a_day_value).equals(cursor.getString(5)) ? 3 :
                    MainActivity.appContext.getString(R.string.epg_download_once_a_week_value).equals(cursor.getString(5)) ? 4 :
                        1);

                source.shift = cursor.getInt(6);

                sources.add(source);
            } while(cursor.moveToNext());
            cursor.close();
        }

        return sources;
    }

    @Override
    public synchronized void close()
    {
        // The connection is closed before super.close() and the field is nulled, so any later call
        // made without a new open() fails on the null reference.
        db.close();
        db = null;
        super.close();
    }

    public void closeProgrammeStatement()
    {
        // The null check makes the call harmless when no programme was inserted or the statement
        // is already closed; nulling the field lets insertProgramme compile a new one later.
        if (programmeStatement != null)
        {
            programmeStatement.close();
            programmeStatement = null;
        }
    }

    public void closeChannelStatement()
    {
        if (channelStatement != null)
        {
            channelStatement.close();
            channelStatement = null;
        }
    }

    /**
     * Removes one source's programmes before its channels but keeps its epg_source row, so the
     * source can be filled again by a later download.
     */
    public void deleteSourceData(long sourceID)
    {
        db.delete("epg_programme", "id_epg_source=" + sourceID, null);
        db.delete("epg_channel", "id_epg_source=" + sourceID, null);
    }

    /**
     * Clears the source's data through deleteSourceData first, then deletes the epg_source row
     * itself.
     */
    public void deleteSource(long sourceID)
    {
        deleteSourceData(sourceID);
        db.delete("epg_source", "id="+sourceID, null);
    }

    /**
     * Moves sources stored in preferences under keys pref_key_epg_1, pref_key_epg_2 and so on into
     * epg_source, and stops at the first missing index, so a gap ends the import. Each value is
     * split on ';' with limit -1 so empty fields are kept: token 0 is the path, token 1 the format
     * and token 3 the shift in hours, while token 2 is not read. For "a;b;;5" the source gets path
     * "a" and shift 5. The index becomes both idUser and numPref, and download is not set here.
     */
    public void importLegacyPreferences()
    {
        int i = 1;

        while (true)
        {
            String key = "pref_key_epg_" + i;

            if (!MainActivity.prefs.contains(key))
                break;

            String value = MainActivity.prefs.getString(key, null);

            // A key that is present but has a null value is neither imported nor removed; the loop
            // just moves to the next index.
            if (value != null)
            {
                EpgSource source = new EpgSource();
                source.idUser = Integer.toString(i);
                source.numPref = i;

                String[] tokens = value.split(";", -1);

                if (tokens.length > 0)
                    source.path = tokens[0];

                if (tokens.length > 1)
                    source.format = (MainActivity.appContext.getString(R.string.epg_format_value_jtv).equals(tokens[1]) ? 2 : 1);

                if (tokens.length > 3)
                {
                    try
                    {
                        source.shift = Integer.parseInt(tokens[3]);
                    }
                    catch (Exception e)
                    {
                        // Keep the default shift
                    }
                }

                // The row is inserted before the key is removed, so a preference is deleted only
                // after its source exists in the table.
                insertSource(source);

                // Remove it
                SharedPreferences.Editor editor = MainActivity.prefs.edit();
                editor.remove(key);
                editor.apply();
            }

            ++i;
        }
    }

    public long insertSource(EpgSource source)
    {
        return saveSource(source, false);
    }

    public long updateSource(EpgSource source)
    {
        return saveSource(source, true);
    }

    /**
     * Maps the format and download codes to the same resource strings that loadSources compares
     * against, so a save followed by a load keeps the codes. Any format other than 2 is stored as
     * XMLTV, and any download other than 2, 3 or 4 is stored as if-no-data. An update matches on
     * source.id and returns the number of rows changed; an insert returns the new row id, or -1 on
     * failure.
     */
    private long saveSource(EpgSource source, boolean isUpdate)
    {
        ContentValues values = new ContentValues();

        values.put("id_user", source.idUser);
        values.put("num_pref", source.numPref);
        values.put("url", source.path);
        values.put("format", source.format == 2 ? MainActivity.appContext.getString(R.string.epg_format_value_jtv) : MainActivity.appContext.getString(R.string.epg_format_value_xmltv));
        values.put("download_case", source.download == 2 ? MainActivity.appContext.getString(R.string.epg_download_at_each_update_value) : 
            (source.download == 3 ? MainActivity.appContext.getString(R.string.epg_download_once_a_day_value) :
                (source.download == 4 ? MainActivity.appContext.getString(R.string.epg_download_once_a_week_value) : 
                     MainActivity.appContext.getString(R.string.epg_download_if_no_data_value))));

        values.put("shift", source.shift);

        return isUpdate ? db.update("epg_source", values, "id=" + source.id, null) : db.insert("epg_source", null, values);
    }

    /**
     * Takes the latest programme stop time for the source and counts the data as recent when it
     * lies after now minus shift hours. With shift 3 the cut-off is 3 * 60 * 60 * 1000 =
     * 10,800,000 ms before now; with shift 0 some programme must still be running or upcoming.
     */
    public boolean hasRecentData(EpgSource source)
    {
        boolean hasData = false;

        Cursor cursor = db.rawQuery("SELECT MAX(stop) FROM epg_programme WHERE id_epg_source=" + source.id, null);

        if (!cursor.moveToFirst())
        {
            // Cursor is empty
            cursor.close();
        }
        else
        {
            long lastRec = cursor.getLong(0);
            if (lastRec > System.currentTimeMillis() - source.shift * 60 * 60 * 1000)
                hasData = true;
            cursor.close();
        }

        return hasData;
    }

    /**
     * Binds nulls explicitly for missing tvg fields and clears the bindings after each insert, so
     * no value carries into the next row. Returns the new row id from executeInsert, which is -1
     * on failure.
     */
    public long insertChannel(long sourceID, EpgChannel channel)
    {
        if (channelStatement == null)
            channelStatement = db.compileStatement("INSERT INTO epg_channel (id_epg_source, tvg_id, tvg_name) VALUES(?, ?, ?)");

        channelStatement.bindLong(1, sourceID);

        if (channel.tvgId == null)
            channelStatement.bindNull(2);
        else
            channelStatement.bindString(2, channel.tvgId);

        if (channel.tvgName == null)
            channelStatement.bindNull(3);
        else
            channelStatement.bindString(3, channel.tvgName);

        long ret = channelStatement.executeInsert();
        channelStatement.clearBindings();
        return ret;
    }

    /**
     * Follows the same bind, insert and clear steps as insertChannel; start and stop are bound as
     * the millisecond times the schema expects.
     */
    public long insertProgramme(long channelID, long sourceID, EpgProgram programme)
    {
        if (programmeStatement == null)
            programmeStatement = db.compileStatement("INSERT INTO epg_programme (id_epg_channel, id_epg_source, title, start, stop, category, description) VALUES(?, ?, ?, ?, ?, ?, ?)");

        programmeStatement.bindLong(1, channelID);
        programmeStatement.bindLong(2, sourceID);
        if (programme.title == null)
            programmeStatement.bindNull(3);
        else
            programmeStatement.bindString(3, programme.title);
        programmeStatement.bindLong(4, programme.start);
        programmeStatement.bindLong(5, programme.stop);
        if (programme.category == null)
            programmeStatement.bindNull(6);
        else
            programmeStatement.bindString(6, programme.category);
        if (programme.description == null)
            programmeStatement.bindNull(7);
        else
            programmeStatement.bindString(7, programme.description);

        long ret = programmeStatement.executeInsert();
        programmeStatement.clearBindings();
        return ret;
    }

    /**
     * Runs only when the database file is first created; AUTOINCREMENT ids are not reused after
     * rows are deleted.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE epg_source"
                + "(id INTEGER PRIMARY KEY AUTOINCREMENT, id_user TEXT, num_pref INTEGER, url TEXT, format TEXT, download_case TEXT, shift INTEGER)");

        db.execSQL("CREATE TABLE epg_channel"
                + "(id INTEGER PRIMARY KEY AUTOINCREMENT, id_epg_source INTEGER, tvg_id TEXT, tvg_name TEXT)");

        // start and stop are times in milliseconds
        db.execSQL("CREATE TABLE epg_programme"
                + "(id INTEGER PRIMARY KEY AUTOINCREMENT, id_epg_channel INTEGER, id_epg_source INTEGER, title TEXT, start INTEGER, stop INTEGER, category TEXT, description TEXT)");

        // The tvg_id and tvg_name indexes serve channel lookups by either key, and the programme
        // index covers searches by channel and time range.
        db.execSQL("CREATE INDEX index_epg_channel_1 ON epg_channel(tvg_id)");
        db.execSQL("CREATE INDEX index_epg_channel_2 ON epg_channel(tvg_name)");
        db.execSQL("CREATE INDEX index_epg_programme_1 ON epg_programme(id_epg_channel, start, stop)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Only an upgrade from version 1 does anything: it rebuilds the programme index on
        // channel, start and stop and keeps all tables and data.
        if (oldVersion == 1 && newVersion > 1)
        {
            // Recreate the programme index
            db.execSQL("DROP INDEX IF EXISTS index_epg_programme_1");
            db.execSQL("CREATE INDEX index_epg_programme_1 ON epg_programme(id_epg_channel, start, stop)");
        }
    }
}
