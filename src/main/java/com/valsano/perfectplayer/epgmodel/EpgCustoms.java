/*
 * Keeps a process-wide map from channel name to an EpgMapping of tvg name and source id, persisted
 * in the app's private file epgCustoms.xml. loadFromFile clears the map and refills it from the
 * file, and saveToFile rewrites the whole file from the map. putCustom, getCustom and removeCustom
 * change only the in-memory map, so changes last across runs only after saveToFile is called.
 */
package com.valsano.perfectplayer.epgmodel;

import android.util.Log;
import android.util.Xml;

import com.valsano.perfectplayer.MainActivity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class EpgCustoms 
{
    private static final String TAG = EpgCustoms.class.getSimpleName();

    /**
     * Static, so all callers share one map; each key is whatever string was used when its entry
     * was stored.
     */
    private static HashMap<String, EpgMapping> customs = new HashMap<String, EpgMapping>();

    public static boolean loadFromFile()
    {
        // The map is cleared before the file is opened, so a missing or broken file leaves it
        // empty or holding only the entries parsed before the error.
        customs.clear();

        InputStream is;

        try 
        {
            is = MainActivity.appContext.openFileInput("epgCustoms.xml");
        } 
        catch (FileNotFoundException e) 
        {
            Log.w(TAG, "File 'epgCustoms.xml' not found");
            return false;
        }

        XmlPullParser parser = Xml.newPullParser();

        try 
        {
            // Auto-detect the encoding from the stream
            parser.setInput(is, null);     

            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                // These locals reset on every event, so an entry is stored only when a single
                // EPGCustom start tag carries all three attributes; other tags and events add
                // nothing.
                String name = null;
                String channelName = null;
                String tvgName = null;
                String epgIdUser = null;

                switch (eventType)
                {
                    case XmlPullParser.START_TAG:
                        name = parser.getName();

                        if (name.equals("EPGCustom"))
                        {
                            channelName = parser.getAttributeValue(null, "channelName");
                            tvgName = parser.getAttributeValue(null, "tvgName");
                            epgIdUser = parser.getAttributeValue(null, "epgIDUser");
                            // epgSourceNum is read only when epgIDUser is absent.
                            if (epgIdUser == null)
                                epgIdUser = parser.getAttributeValue(null, "epgSourceNum");
                        }
                        break;
                }

                if (channelName != null && tvgName != null && epgIdUser != null)
                    customs.put(channelName, new EpgMapping(tvgName, epgIdUser));

                eventType = parser.next();
            }
        }
        catch (XmlPullParserException ex)
        {
            Log.e(TAG, "Error parsing 'epgCustoms.xml'");
            return false;
        }
        catch (IOException ex)
        {
            Log.e(TAG, "Error reading 'epgCustoms.xml'");
            return false;
        }
        finally
        {
            if (is != null)
            {
                try 
                {
                    is.close();
                } 
                catch (IOException e) 
                {
                    Log.e(TAG, "Exception", e);
                }
            }
        }

        return true;
    }

    /**
     * Writes one EPGCustom element per map entry inside an EPGCustoms root, with line breaks
     * between elements. A null tvg name or id is left out, and loadFromFile then skips that
     * element. MODE_PRIVATE replaces any earlier file; errors are only logged, and the caller gets
     * no failure signal.
     */
    public static void saveToFile()
    {
        OutputStream os = null;

        try 
        {
            os = MainActivity.appContext.openFileOutput("epgCustoms.xml", android.content.Context.MODE_PRIVATE);
        } 
        catch (FileNotFoundException e1) 
        {
            Log.e(TAG, "Error creating 'epgCustoms.xml'");
            return;
        }

        try 
        {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(new OutputStreamWriter(os, "UTF-8"));

            String endLine = System.getProperty("line.separator");

            serializer.startDocument("UTF-8", null);
            serializer.text(endLine);
            serializer.startTag("", "EPGCustoms");
            serializer.text(endLine);

            Set<String> keys = customs.keySet();

            for (String key : keys)
            {
                serializer.startTag("", "EPGCustom");
                if (key != null)
                    serializer.attribute("", "channelName", key);
                String tvgName = customs.get(key).getTvgName();
                if (tvgName != null)
                    serializer.attribute("", "tvgName", tvgName);
                String epgIdUser = customs.get(key).getEpgIdUser();
                if (epgIdUser != null)
                    serializer.attribute("", "epgIDUser", epgIdUser);
                serializer.text(endLine);
                serializer.endTag("", "EPGCustom");
                serializer.text(endLine);
            }

            serializer.endTag("", "EPGCustoms");
            serializer.endDocument();
            // Flushing the serializer pushes the writer's buffered text into os before os is
            // flushed and closed; without it the file could be left incomplete.
            serializer.flush();

            os.flush();
        } 
        catch (UnsupportedEncodingException e) 
        {
            Log.e(TAG, "Error creating 'epgCustoms.xml' - unsupported encoding");
        } 
        catch (IOException e) 
        {
            Log.e(TAG, "Error creating 'epgCustoms.xml' - IO exception");
        }
        finally
        {
            if (os != null)
            {
                try 
                {
                    os.close();
                } 
                catch (IOException e) 
                {
                    Log.e(TAG, "Exception", e);
                }
            }
        }
    }

    /**
     * A null name or mapping is ignored, and a second put for the same lowercased name replaces
     * the first.
     */
    public static void putCustom(String channelName, EpgMapping mapping)
    {
        if (channelName != null && mapping != null)
            customs.put(channelName.toLowerCase(), mapping);
    }

    /**
     * Returns null when there is no entry; the name must not be null because it is lowercased
     * first.
     */
    public static EpgMapping getCustom(String channelName)
    {
        return customs.get(channelName.toLowerCase());
    }

    public static void removeCustom(String channelName)
    {
        if (channelName != null)
            customs.remove(channelName.toLowerCase());
    }
}
