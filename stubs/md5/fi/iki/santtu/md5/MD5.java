/*
 * Stand-in for the MD5 library that Prefs.setPwd calls, which no registry here serves: only the
 * constructor and asHex that Prefs uses, handing the digest on to the JDK's MessageDigest.
 */
package fi.iki.santtu.md5;

import java.security.MessageDigest;

public class MD5
{
    private final byte[] digest;

    /**
     * Digests the string's bytes in the platform's default encoding.
     */
    public MD5(String text)
    {
        try
        {
            digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
        }
        catch (java.security.NoSuchAlgorithmException e)
        {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * The digest as 32 lower-case hex digits.
     */
    public String asHex()
    {
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < digest.length; i++)
        {
            hex.append(Integer.toHexString((digest[i] >> 4) & 0x0F));
            hex.append(Integer.toHexString(digest[i] & 0x0F));
        }
        return hex.toString();
    }
}
