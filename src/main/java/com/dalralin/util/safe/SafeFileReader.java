/*
 * Reads and checks a license record from a byte range: an outer header gives a length-prefixed
 * ciphertext, which is decrypted with a bundled public key, then parsed field by field from the
 * plaintext. A shared cursor (offset, remaining) is advanced by parse, checkMagic, readEntries and
 * readFeatures in a fixed order, and each field in the plaintext is preceded by its own 4-byte
 * marker. The record ends with a 20-byte digest that must match a fresh digest of everything
 * before it, with no bytes left over. All parsing happens in the constructor, so the getters and
 * toString hold values only for an object whose construction succeeded; unknown feature kinds are
 * collected in errors instead of rejecting the record.
 */
package com.dalralin.util.safe;

import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.util.CDP3Feature;
import com.dalralin.util.Util;
import com.dalralin.util.UtilException;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.crypto.Cipher;

import org.apache.log4j.Logger;

public final class SafeFileReader
    implements LicenseHolder
{

    /**
     * Assigned last in the static initializer and shared by all instances for the warnings written
     * by logError.
     */
    static Logger logger;
    public static final String primaryKeyName;
    public static final String secondaryKeyName;
    public static final String unknownCodePrefix;
    /**
     * Both keys are decoded in the constructor before parse runs; parse tries primaryKey first and
     * falls back to secondaryKey.
     */
    private PublicKey primaryKey;
    private PublicKey secondaryKey;
    private UUID uuid;
    private long count;
    private long type;
    private long expiry;
    private List<CDP3Feature> features;
    private List<LicenseKey> entries;
    /**
     * Cursor pair: every read first checks remaining, then advances offset and lowers remaining by
     * the same count. During the outer header they index the caller's array; after decryption they
     * are reset to index plainData.
     */
    private int offset;
    private int remaining;
    private byte plainData[];
    /**
     * Non-fatal problems found while parsing, currently only unknown feature kinds; getErrors
     * hands out this same list.
     */
    private List<String> errors;
    public static int counter = 0;
    /**
     * Forty decoded messages and names filled by the static initializer; code refers to them only
     * by index.
     */
    private static final String strings[];

    /**
     * Keys are loaded before parse because decryption needs them; any failure propagates as an
     * exception, so no half-parsed instance reaches the caller.
     */
    public SafeFileReader(byte data[], int offset, int length)
        throws LicenseException, CryptoException
    {
        errors = new Vector<String>();
        loadPrimaryKey();
        loadSecondaryKey();
        parse(data, offset, length);
    }

    /**
     * Reads from plainData only, so it is valid only after decryption; the cursor moves past the 4
     * bytes even when the value mismatches, and the exception reports the value actually found.
     */
    private void checkMagic(long magic)
        throws LicenseException, UtilException
    {
        long actualMagic = 0L;
        if(remaining < 4)
            throw new LicenseException(strings[29]);
        actualMagic = Util.readUnsigned32(plainData, offset);
        offset += 4;
        remaining -= 4;
        if(actualMagic != magic)
            throw new LicenseException(strings[30] + actualMagic + strings[2]);
        else
            return;
    }

    private void validateCount()
        throws LicenseException
    {
        if(count < 0L)
            throw new LicenseException(strings[19]);
        else
            return;
    }

    private void validateExpiry()
        throws LicenseException
    {
        if(expiry < 0L)
            throw new LicenseException(strings[17]);
        else
            return;
    }

    /**
     * Linear search of validTypes, which is inherited from LicenseHolder; a miss is fatal and the
     * message starts with unknownCodePrefix.
     */
    private void validateType()
        throws LicenseException
    {
        boolean found = false;
        for(int i = 0; i < validTypes.length; i++)
            if(validTypes[i] == type)
            {
                found = true;
                break;
            }

        if(!found)
            throw new LicenseException(unknownCodePrefix + type + strings[2]);
        else
            return;
    }

    /**
     * Unlike feature kinds, an unknown entry kind aborts the whole parse.
     */
    private void validateEntryKind(long kind)
        throws LicenseException
    {
        boolean found = false;
        for(int i = 0; i < validEntryKinds.length; i++)
            if(validEntryKinds[i] == kind)
            {
                found = true;
                break;
            }

        if(!found)
            throw new LicenseException(strings[18] + kind + strings[2]);
        else
            return;
    }

    /**
     * An unknown feature kind is only reported, so readFeatures still stores the feature and
     * parsing continues; the kind appears in upper-case hex, for example 0x1ab as "1AB".
     */
    private void validateFeatureKind(long kind)
        throws LicenseException
    {
        boolean found = false;
        for(int i = 0; i < validFeatureKinds.length; i++)
            if(validFeatureKinds[i] == kind)
            {
                found = true;
                break;
            }

        if(!found)
            reportError(strings[3] + Long.toHexString(kind).toUpperCase() + strings[2]);
    }

    /**
     * Layout after the marker: an unsigned 16-bit count, then per entry a 32-bit kind, a 16-bit
     * byte length and that many string bytes. An entry holding a 5-byte string consumes 4 + 2 + 5
     * = 11 bytes.
     */
    private void readEntries()
        throws LicenseException, UtilException
    {
        int i = 0;
        checkMagic(3974882815L);
        if(remaining < 2)
            throw new LicenseException(strings[1]);
        int size = Util.readUnsigned16(plainData, offset);
        offset += 2;
        remaining -= 2;
        entries = new Vector<LicenseKey>(size);
        for(i = 0; i < size; i++)
        {
            if(remaining < 4)
                throw new LicenseException(strings[1]);
            long kindValue = Util.readUnsigned32(plainData, offset);
            offset += 4;
            remaining -= 4;
            validateEntryKind(kindValue);
            if(remaining < 2)
                throw new LicenseException(strings[1]);
            int dataSize1 = Util.readUnsigned16(plainData, offset);
            offset += 2;
            remaining -= 2;
            // The 1024-byte cap bounds the array allocated for each entry, whatever length the
            // record claims.
            if(dataSize1 < 0 || dataSize1 > 1024)
                throw new LicenseException(strings[32] + dataSize1 + strings[2]);
            if(remaining < dataSize1)
                throw new LicenseException(strings[1]);
            byte dataBytes1[] = new byte[dataSize1];
            System.arraycopy(plainData, offset, dataBytes1, 0, dataSize1);
            offset += dataSize1;
            remaining -= dataSize1;
            String data1 = null;
            try
            {
                // The charset name comes from strings[33]; an unsupported charset is turned into a
                // LicenseException.
                data1 = new String(dataBytes1, strings[33]);
            }
            catch(UnsupportedEncodingException e)
            {
                throw new LicenseException(strings[31], e);
            }
            LicenseKey lk = new LicenseKey(kindValue, data1);
            entries.add(lk);
        }

    }

    /**
     * Layout after the marker: an unsigned 16-bit count, then 8 bytes per feature (32-bit kind,
     * 32-bit value). Three features consume 4 + 2 + 3 * 8 = 30 bytes.
     */
    private void readFeatures()
        throws LicenseException, UtilException
    {
        int i = 0;
        checkMagic(3974882817L);
        if(remaining < 2)
            throw new LicenseException(strings[1]);
        int size = Util.readUnsigned16(plainData, offset);
        offset += 2;
        remaining -= 2;
        if(size < 0)
            throw new LicenseException(strings[0]);
        features = new Vector<CDP3Feature>(size);
        for(i = 0; i < size; i++)
        {
            if(remaining < 4)
                throw new LicenseException(strings[1]);
            long kind1 = Util.readUnsigned32(plainData, offset);
            offset += 4;
            remaining -= 4;
            validateFeatureKind(kind1);
            if(remaining < 4)
                throw new LicenseException(strings[1]);
            long value1 = Util.readUnsigned32(plainData, offset);
            offset += 4;
            remaining -= 4;
            CDP3Feature feature = new CDP3Feature(kind1, value1);
            features.add(feature);
        }

    }

    /**
     * Reads at the instance cursor in plainData and leaves the cursor where it was; the arguments
     * are not consulted.
     */
    protected long readLong(byte data[], int offset)
        throws UtilException
    {
        return Util.readUnsigned32(plainData, this.offset);
    }

    /**
     * Outer layout: a 4-byte marker, a 4-byte value that must equal 65792, an unsigned 16-bit
     * ciphertext length, then the ciphertext. The plaintext then holds uuid, count, type, expiry,
     * entries, features and the 20-byte digest, in that order.
     */
    private void parse(byte data[], int offset, int length)
        throws LicenseException, CryptoException
    {
        MessageDigest md = null;
        byte digest2[] = null;
        this.offset = offset;
        remaining = length;
        try
        {
            if(remaining < 4)
                throw new LicenseException(strings[6]);
            long magic1 = Util.readUnsigned32(data, this.offset);
            this.offset += 4;
            remaining -= 4;
            if(magic1 != 3974882809L)
                throw new LicenseException(strings[13] + magic1 + strings[2]);
            if(remaining < 4)
                throw new LicenseException(strings[6]);
            long value1 = Util.readUnsigned32(data, this.offset);
            this.offset += 4;
            remaining -= 4;
            if(value1 != 65792L)
                throw new LicenseException(strings[4] + value1 + strings[2]);
            if(remaining < 2)
                throw new LicenseException(strings[6]);
            int encByteCount1 = Util.readUnsigned16(data, this.offset);
            this.offset += 2;
            remaining -= 2;
            // Guarantees that the range given to doFinal lies inside the caller's length.
            if(remaining < encByteCount1)
                throw new LicenseException(strings[14]);
            try
            {
                // The digest object is created before decryption, so a missing algorithm fails the
                // parse before any key is tried.
                md = MessageDigest.getInstance(strings[10]);
            }
            catch(GeneralSecurityException e)
            {
                throw new CryptoException(strings[16], e);
            }
            try
            {
                Cipher cipher = Cipher.getInstance(strings[7]);
                // Mode 2 is Cipher.DECRYPT_MODE. Any GeneralSecurityException from the primary key
                // leads to a second attempt with secondaryKey, and only that second failure is
                // thrown.
                cipher.init(2, primaryKey);
                plainData = cipher.doFinal(data, this.offset, encByteCount1);
            }
            catch(GeneralSecurityException gs1)
            {
                try
                {
                    Cipher cipher = Cipher.getInstance(strings[7]);
                    cipher.init(2, secondaryKey);
                    plainData = cipher.doFinal(data, this.offset, encByteCount1);
                }
                catch(GeneralSecurityException gs2)
                {
                    throw new CryptoException(strings[16], gs2);
                }
            }
            // From here on the cursor walks the decrypted bytes from their start, and the outer
            // offset is no longer used.
            remaining = plainData.length;
            this.offset = 0;
            checkMagic(3974882810L);
            if(remaining < 8)
                throw new LicenseException(strings[15]);
            // The first 64-bit value read becomes the second UUID constructor argument, and the
            // next one becomes the first.
            long numeric1 = Util.readUnsigned64(plainData, this.offset);
            this.offset += 8;
            remaining -= 8;
            checkMagic(3974882811L);
            if(remaining < 8)
                throw new LicenseException(strings[15]);
            long numeric0 = Util.readUnsigned64(plainData, this.offset);
            this.offset += 8;
            remaining -= 8;
            uuid = new UUID(numeric0, numeric1);
            checkMagic(3974882812L);
            if(remaining < 4)
                throw new LicenseException(strings[15]);
            count = Util.readUnsigned32(plainData, this.offset);
            this.offset += 4;
            remaining -= 4;
            validateCount();
            checkMagic(3974882813L);
            if(remaining < 4)
                throw new LicenseException(strings[15]);
            type = Util.readUnsigned32(plainData, this.offset);
            this.offset += 4;
            remaining -= 4;
            validateType();
            checkMagic(3974882814L);
            if(remaining < 4)
                throw new LicenseException(strings[15]);
            expiry = Util.readUnsigned32(plainData, this.offset);
            this.offset += 4;
            remaining -= 4;
            validateExpiry();
            readEntries();
            readFeatures();
        }
        catch(UtilException e)
        {
            // Read errors from Util, such as a failed 32- or 64-bit read, are reported as a
            // LicenseException.
            throw new LicenseException(strings[16], e);
        }
        // The trailer is the digest itself; after taking it, remaining must be exactly zero, so 3
        // stray bytes fail with 3 in the message.
        if(remaining < 20)
            throw new LicenseException(strings[9]);
        byte digest1[] = new byte[20];
        System.arraycopy(plainData, this.offset, digest1, 0, 20);
        this.offset += 20;
        remaining -= 20;
        if(remaining != 0)
            throw new LicenseException(strings[5] + remaining + strings[12]);
        // Because remaining is zero here, offset - 20 is plainData.length - 20: the hash covers
        // every plaintext byte except the stored digest.
        md.update(plainData, 0, this.offset - 20);
        digest2 = md.digest();
        // The computed digest is shown first, then the stored one, both in hex.
        if(!Arrays.equals(digest1, digest2))
            throw new CryptoException(strings[11] + Util.toHex(digest2) + strings[8] + Util.toHex(digest1) + strings[2]);
        else
            return;
    }

    private void loadPrimaryKey()
        throws CryptoException
    {
        // The key text comes from a decoded constant, and decodePublicKeyPem turns it into the
        // PublicKey used in parse.
        primaryKey = RsaKeyUtil.decodePublicKeyPem(primaryKeyName);
    }

    private void loadSecondaryKey()
        throws CryptoException
    {
        secondaryKey = RsaKeyUtil.decodePublicKeyPem(secondaryKeyName);
    }

    private void reportError(String s)
    {
        logError(s, null);
    }

    /**
     * Logs the message at warn level and also keeps it, so callers can inspect problems after
     * construction without reading the log.
     */
    private void logError(String s, Throwable e)
    {
        logger.warn(s, e);
        errors.add(s);
    }

    /**
     * Returns -1 for any name not listed; a null name throws NullPointerException because equals
     * is called on it.
     */
    public static long nameToCode(String symbolicName)
    {
        if(symbolicName.equals(strings[28]))
            return 3974885627L;
        if(symbolicName.equals(strings[21]))
            return 3974885629L;
        if(symbolicName.equals(strings[23]))
            return 15873123L;
        if(symbolicName.equals(strings[24]))
            return 15873124L;
        if(symbolicName.equals(strings[26]))
            return 15873120L;
        if(symbolicName.equals(strings[27]))
            return 15873113L;
        if(symbolicName.equals(strings[25]))
            return 13L;
        if(symbolicName.equals(strings[22]))
            return 131L;
        if(symbolicName.equals(strings[20]))
            return 132L;
        else
            return -1L;
    }

    /**
     * The reverse of nameToCode for the same nine codes; any other code is returned in decimal, so
     * 42 gives "42".
     */
    public static String codeToName(long code)
    {
        if(code == 3974885627L)
            return strings[28];
        if(code == 3974885629L)
            return strings[21];
        if(code == 15873123L)
            return strings[23];
        if(code == 15873124L)
            return strings[24];
        if(code == 15873113L)
            return strings[27];
        if(code == 15873120L)
            return strings[26];
        if(code == 13L)
            return strings[25];
        if(code == 131L)
            return strings[22];
        if(code == 132L)
            return strings[20];
        else
            return (new Long(code)).toString();
    }

    /**
     * Lower-case hex without padding or prefix, for example 255 gives "ff".
     */
    public static String toHex(long value)
    {
        return Long.toHexString(value);
    }

    @Override
    public String toString()
    {
        // Needs a parsed instance, since uuid, entries and features are dereferenced; expiry is
        // printed in hex and type by name where known.
        StringBuffer buf = new StringBuffer();
        buf.append(strings[35] + uuid.toString() + "\n");
        buf.append(strings[39] + count + "\n");
        buf.append(strings[36] + codeToName(type) + "\n");
        buf.append(strings[38] + toHex(expiry) + "\n");
        buf.append(strings[34]);
        for(Iterator<LicenseKey> i = entries.iterator(); i.hasNext();)
        {
            LicenseKey entry = i.next();
            buf.append("\t" + entry + "\n");
        }

        buf.append(strings[37]);
        for(Iterator<CDP3Feature> i = features.iterator(); i.hasNext();)
        {
            CDP3Feature feature = i.next();
            buf.append("\t" + feature + "\n");
        }

        return buf.toString();
    }

    /**
     * Returns the internal list itself, so changes made by a caller are visible to this object.
     */
    public List<LicenseKey> getEntries()
    {
        return entries;
    }

    public List<CDP3Feature> getFeatures()
    {
        return features;
    }

    public UUID getUuid()
    {
        return uuid;
    }

    public long getExpiry()
    {
        return expiry;
    }

    public long getType()
    {
        return type;
    }

    public long getCount()
    {
        return count;
    }

    public List<String> getErrors()
    {
        return errors;
    }

    // XOR-decodes an obfuscated string literal with a repeating 5-value key.
    private static String decode(String s)
    {
        // The key cycles by position, so characters 0, 5, 10 and so on share the value 51.
        char ac[] = s.toCharArray();
        for(int j = 0; j < ac.length; j++)
        {
            int key;
            switch(j % 5)
            {
            case 0:
                key = 51;
                break;
            case 1:
                key = 118;
                break;
            case 2:
                key = 127;
                break;
            case 3:
                key = 75;
                break;
            default:
                key = 22;
                break;
            }
            ac[j] = (char)(ac[j] ^ key);
        }
        // Interning lets equal decoded results share one String instance.
        return (new String(ac)).intern();
    }

    static 
    {
        // Runs once at class load and fills the three named constants and all 40 message slots
        // before any instance can use them.
        primaryKeyName = decode("");
        unknownCodePrefix = decode("");
        secondaryKeyName = decode("");
        String as[] = new String[40];
        for(int i = 0; i < as.length; i++)
            as[i] = decode("");
        strings = as;
        logger = Logger.getLogger(SafeFileReader.class.getName());
    }
}
