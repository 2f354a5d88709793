/*
 * Looks up single typed values in an XML file whose path is fixed at construction, with one
 * pull-parse pass per call. Each getter scans start tags for an element of its own kind (boolean,
 * int or string) whose name attribute equals the key, takes the first match and stops. If nothing
 * matches or anything throws, the caller's fallback comes back. No parsed state is kept between
 * calls, so edits to the file show on the next call.
 */
package net.melvinor.tomato;

import android.util.Xml;

import java.io.FileInputStream;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

public class PreferencesParser {

    public PreferencesParser(String xmlFilePath) {
        xml = xmlFilePath;
    }

    public boolean getBoolean(String attrName, boolean orgvalue) {
        boolean res = orgvalue;
        try (InputStream is = new FileInputStream(xml)) {
            // Reads the whole file on every call; any failure to open, parse or convert returns
            // orgvalue unchanged, and the stream is closed either way.
            final XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(is, "UTF-8");
            int eventType = xmlPullParser.getEventType();
            // マッチするタグを捜す
            do {
                // A tag of the right kind without a name attribute makes getAttributeValue return
                // null and the equals call throw, so the search ends with orgvalue even if a later
                // tag would match.
                if ( eventType == XmlPullParser.START_TAG &&
                     xmlPullParser.getName().equals("boolean") &&
                     xmlPullParser.getAttributeValue(null, "name").equals(attrName) ) {
                    // parseBoolean gives true only for "true" in any letter case; a missing or
                    // other value gives false, not orgvalue.
                    res = Boolean.parseBoolean(xmlPullParser.getAttributeValue(null, "value"));
                    break;
                }
                eventType = xmlPullParser.next();
            } while ( eventType != XmlPullParser.END_DOCUMENT );
        } catch ( Exception exception ) {
        }
        return res;
    }

    public int getInt(String attrName, int orgvalue) {
        int res = orgvalue;
        try (InputStream is = new FileInputStream(xml)) {
            final XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(is, "UTF-8");
            int eventType = xmlPullParser.getEventType();
            // マッチするタグを捜す
            do {
                if ( eventType == XmlPullParser.START_TAG &&
                     xmlPullParser.getName().equals("int") &&
                     xmlPullParser.getAttributeValue(null, "name").equals(attrName) ) {
                    // A missing or non-numeric value, such as "12a", throws NumberFormatException,
                    // which is caught, so orgvalue is returned.
                    res = Integer.parseInt(xmlPullParser.getAttributeValue(null, "value"));
                    break;
                }
                eventType = xmlPullParser.next();
            } while ( eventType != XmlPullParser.END_DOCUMENT );
        } catch ( Exception exception ) {
        }
        return res;
    }

    public String getString(String attrName, String orgvalue) {
        String res = orgvalue;
        try (InputStream is = new FileInputStream(xml)) {
            final XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(is, "UTF-8");
            int eventType = xmlPullParser.getEventType();
            // マッチするタグを捜す
            do {
                if ( eventType == XmlPullParser.START_TAG &&
                     xmlPullParser.getName().equals("string") &&
                     xmlPullParser.getAttributeValue(null, "name").equals(attrName) ) {
                    // The element's text is the value, not a value attribute; an empty element
                    // yields an empty string, and a child tag inside makes nextText throw, which
                    // returns orgvalue.
                    res = xmlPullParser.nextText();
                    break;
                }
                eventType = xmlPullParser.next();
            } while ( eventType != XmlPullParser.END_DOCUMENT );
        } catch ( Exception exception ) {
        }
        return res;
    }

    private String xml;
}
