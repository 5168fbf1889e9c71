/*
 * Keeps the app's settings and the unsent post draft in one MIDP record store, with one string or
 * byte per fixed record id from 1 to 10. init must run first: it caches whether UTF-8 is available
 * and, when the store is empty or its version record does not read as 1, rebuilds all ten records
 * blank with the signature placed at the bottom. Every load and save opens the store, touches one
 * record and closes it again, and swallows any failure, so reads fall back to an empty string or
 * zero and writes are silently dropped. getSigText turns the stored signature choice and text into
 * plain or HTML form for a post.
 */
import fi.iki.santtu.md5.MD5;

import java.io.UnsupportedEncodingException;

import javax.microedition.rms.RecordStore;

public class Prefs
{

    // Debug settings
    public static final boolean optDEBUG = false;

    private static final String RECORDSTORE_NAME = "TinyLJ_Settings";

    /**
     * Record ids are RMS record ids, which start at 1; init creates records until the store holds
     * idLastRecord of them, so every id here can be written with setRecord.
     */
    private static final int idRMSVersion = 1;
    /**
     * Compared with the number parsed from record idRMSVersion; any other value, including the 0
     * returned for an unreadable record, makes init format the store.
     */
    private static final long currentRMSVersion = 1;
    private static final int idUID = 2;
    private static final int idPassword = 3;
    private static final int idSigDisplay = 4;
    private static final int idSigText = 5;
    private static final int idPostSubject = 6;
    private static final int idPostText = 7;
    private static final int idPostMood = 8;
    private static final int idVersionCheckDate = 9;
    private static final int idLastRecord = 10;
    // Just in case we need more settings, the user preferences for LiveJournal
    // need to be INDEXABLE!! Therefore sequentially placed integers are
    // used to identify these records so they can be resized
    // while still indexing the right items in the RecordStore 

    /*Record format: 
     *  record 1 - RMS version (compatibility stuff)
     *  record 2 - uid
     *  record 3 - password (hash)
     *  record 4 - send signature (byte: 0 - at subj field, 1 - at bottom, 2 - none)
     *  record 5 - signitire
     *  record 6 - last post subj
     *  record 7 - last post body
     *  record 8 - last post mood
     *  record 9 - Version check date
     *  records 10 -  reserved  
     */

    // URL to reference on the signature
    public static final String
            sTinyLJHomeURL = "http://app-home.example",
            sJadURL = "http://downloads.example/TinyLJ/TinyLJ.jad",
            sDefaultSigURL = "<a href=\"" + sTinyLJHomeURL + "\" target=\"_blank\">",
            sDefaultSigBottom = "via TinyLJ@" + System.getProperty("microedition.platform");

    /**
     * Cached by init from isUTF8Supported; false until init has run.
     */
    private static boolean bUtfSupport;
    /**
     * Kept only in memory: clearDraft sets it, TinyLJ clears it whenever an editor is opened or a
     * post starts, and on exit TinyLJ saves the draft only while it is false.
     */
    private static boolean bPostSuccess;

    /**
     * Values stored in record idSigDisplay; their order matches the choices At subject, At bottom,
     * None in PrefsMenu, which saves the selected index directly.
     */
    public static final byte
            nSigAtSubject = 0,
            nSigAtBottom = 1,
            nNoSig = 2;


    /**
     * Asking for bytes in the utf-8 encoding throws UnsupportedEncodingException when the platform
     * lacks it, which is the only case reported as false.
     */
    static boolean isUTF8Supported()
    {
        try
        {
            new String("ABC".getBytes("utf-8"));
            return true;
        }
        catch (UnsupportedEncodingException uee)
        {
            return false;
        }
    }

    /**
     * Any failure, such as a record id that does not exist, yields an empty string rather than
     * null, so callers can test length() without a null check.
     */
    private static String loadRecord(int index)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(RECORDSTORE_NAME, true);
            byte[] bRec = rs.getRecord(index);
            rs.closeRecordStore();
            return NetworkPost.getStringFromUTF(bRec);
        }
        catch (Exception e)
        {
            return "";
        }
    }

    /**
     * Returns the first byte of the record, or 0 on any failure including an empty record;
     * getSigText reads 0 as nSigAtSubject.
     */
    private static byte loadRecordByte(int index)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(RECORDSTORE_NAME, true);
            byte[] bRec = rs.getRecord(index);
            rs.closeRecordStore();
            return bRec[0];
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * Numbers are stored as decimal text; an empty or unparsable record gives 0, so a freshly
     * blanked version record reads as 0 and never matches currentRMSVersion.
     */
    private static long loadRecordLong(int index)
    {
        try
        {
            return Long.parseLong(loadRecord(index).trim());
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * A null text leaves the record untouched, while an empty string writes a zero-length record;
     * text is encoded through NetworkPost.getUtfBytes and nothing is written if that returns null.
     */
    private static void saveRecord(int index, String sText)
    {
        if (sText == null)
            return;
        try
        {
            RecordStore rs = RecordStore.openRecordStore(RECORDSTORE_NAME, true);
            byte[] bRec = NetworkPost.getUtfBytes(sText);
            if (bRec != null)
                rs.setRecord(index, bRec, 0, bRec.length);
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
        }

    }

    /**
     * Writes the text in the platform's default encoding instead of through getUtfBytes; setPwd
     * uses it for the hex digest, whose characters are plain ASCII.
     */
    private static void saveRecordRaw(int index, String sText)
    {
        if (sText == null)
            return;
        try
        {
            RecordStore rs = RecordStore.openRecordStore(RECORDSTORE_NAME, true);
            byte[] bRec = sText.getBytes();
            if (bRec != null)
                rs.setRecord(index, bRec, 0, bRec.length);
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
        }

    }


    private static void saveRecord(int index, byte bVal)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(RECORDSTORE_NAME, true);
            byte bRec[] = new byte[1];
            bRec[0] = bVal;
            rs.setRecord(index, bRec, 0, bRec.length);
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Stored as decimal text so loadRecordLong can parse it back, e.g. 1 becomes the one-character
     * record "1".
     */
    private static void saveRecord(int index, long nVal)
    {
        saveRecord(index, Long.toString(nVal));
    }




    /**
     * Returns true only when the store was formatted, which TinyLJ treats as a first run; errors
     * are swallowed and ret keeps whatever value it had when the failure happened.
     */
    public static boolean init()
    {
        bUtfSupport = isUTF8Supported();
        bPostSuccess = false;
        boolean ret = false;
        try
        {
            // The helpers called below open and close this same store themselves; MIDP counts
            // opens per store, so this handle stays usable until its own close.
            RecordStore rs = RecordStore.openRecordStore(RECORDSTORE_NAME, true);
            // Check RMS version and format it if nesessary
            if ((rs.getNumRecords() == 0) || (loadRecordLong(idRMSVersion) != currentRMSVersion))
            {
                ret = true;
                // Delete records beyond idLastRecord; the others stay, as a deleted id is never reused
                for (int i = rs.getNumRecords(); i > idLastRecord; --i)
                    rs.deleteRecord(i);


                // Pads the store with one-space records until it holds idLastRecord of them; on an
                // empty store this adds ids 1 to 10.
                String blank = " ";
                for (int i = rs.getNumRecords(); i < idLastRecord; ++i)
                    rs.addRecord(blank.getBytes(), 0, blank.length());

                // Every record, user name and password included, is then overwritten with zero
                // bytes, so after formatting the stored strings are all empty.
                blank = "";
                for (int i = 1; i <= idLastRecord; ++i)
                    rs.setRecord(i, blank.getBytes(), 0, blank.length());

                // Sign at bottom by default
                saveRecord(idSigDisplay, nSigAtBottom);
                // The version is written last; if an earlier step throws, the version record still
                // does not match and the next init formats again.
                saveRecord(idRMSVersion, currentRMSVersion);
            }
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
        }

        return ret;

    }

    /**
     * Marks the draft as posted and empties the mood, subject and text records, so TinyLJ's exit
     * handler will not write the editor contents back.
     */
    public static void clearDraft()
    {
        bPostSuccess = true;
        saveRecord(idPostMood, "");
        saveRecord(idPostSubject, "");
        saveRecord(idPostText, "");
    }

    public static String getUid()
    {
        return loadRecord(idUID);
    }

    /**
     * Returns the stored MD5 hex digest written by setPwd, not the typed password.
     */
    public static String getPwd()
    {
        return loadRecord(idPassword);
    }

    public static boolean getUtfSupport()
    {
        return bUtfSupport;
    }

    public static byte getSigDisplay()
    {
        return loadRecordByte(idSigDisplay);
    }

    /**
     * With bMakeUrl false the raw signature text is returned, for editing; with it true the text
     * is wrapped as HTML for the post. The none choice and any unknown byte give an empty string.
     */
    public static String getSigText(boolean bMakeUrl)
    {
        String sRet = "";
        switch (getSigDisplay())
        {
            case nSigAtBottom:
                // An empty bottom signature falls back to sDefaultSigBottom, even when bMakeUrl is
                // false.
                sRet = loadRecord(idSigText);
                if (sRet.length() == 0)
                    sRet = sDefaultSigBottom;
                else if (bMakeUrl)
                {
                    // Replaces the first case-insensitive occurrence of TinyLJ with a link, unless
                    // the text already holds the home address; e.g. "sent by tinylj" gives nLoc 8,
                    // six characters are removed and the anchor with label TinyLJ is inserted
                    // there.
                    int nLoc = sRet.toLowerCase().indexOf("TinyLJ".toLowerCase());
                    if (nLoc >= 0 && sRet.toLowerCase().indexOf("app-home.example") == -1)
                    {
                        StringBuffer sb = new StringBuffer(sRet);
                        sb.delete(nLoc, nLoc + "TinyLJ".length());
                        sb.insert(nLoc, "<a href=\"" + sTinyLJHomeURL + "\" target=\"_blank\">TinyLJ</a>");
                        sRet = sb.toString();
                    }
                }
                if (bMakeUrl)
                    sRet = "<br><font size=\"-2\">" + sRet + "</font>";

                break;
            // An empty subject signature becomes TinyLJ, and in HTML form the result is a
            // bracketed link to the home page.
            case nSigAtSubject:
                sRet = loadRecord(idSigText);
                if (sRet.length() == 0)
                    sRet = "TinyLJ";
                if (bMakeUrl)
                    sRet = "[" + sDefaultSigURL + sRet + "</a>]";
                break;
            case nNoSig:
            default:
                break;
        }
        return sRet;
    }

    public static String getPostSubject()
    {
        return loadRecord(idPostSubject);
    }

    public static String getPostText()
    {
        return loadRecord(idPostText);
    }

    public static String getPostMood()
    {
        return loadRecord(idPostMood);
    }

    public static long getCheckDate()
    {
        return loadRecordLong(idVersionCheckDate);
    }

    public static boolean getPostSuccess()
    {
        return bPostSuccess;
    }

    public static void setUid(String sNewUid)
    {
        saveRecord(idUID, sNewUid);
    }

    /**
     * Only the MD5 hex digest of the password is kept, written raw rather than through
     * getUtfBytes.
     */
    public static void setPwd(String sNewPwd)
    {
        saveRecordRaw(idPassword, new MD5(sNewPwd).asHex());
    }

    public static void setSigDisplay(byte nDisp)
    {
        saveRecord(idSigDisplay, nDisp);
    }

    public static void setPostSubject(String sSubject)
    {
        saveRecord(idPostSubject, sSubject);
    }

    public static void setPostText(String sText)
    {
        saveRecord(idPostText, sText);
    }

    public static void setPostMood(String sMood)
    {
        saveRecord(idPostMood, sMood);
    }

    public static void setSigText(String sSigText)
    {
        saveRecord(idSigText, sSigText);
    }

    /**
     * Stored as decimal text; it reads back as 0 when the record is missing or blank.
     */
    public static void setCheckDate(long nCheckDate)
    {
        saveRecord(idVersionCheckDate, nCheckDate);
    }

    public static void setPostSuccess(boolean bSuccess)
    {
        bPostSuccess = bSuccess;
    }


}
