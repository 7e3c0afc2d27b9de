/*
 * Holds a license serial number together with its signature, which is stored as MIME Base64 text
 * and converted to and from raw bytes on demand. toString and getSerialString render the serial
 * through describeSerial, which maps specific serial values to their own labels and all others to
 * a default label. The labels come from the static labels array, filled once by the class
 * initializer through an XOR decode routine. Several results also depend on the static
 * RsaKeyUtil.flagEnabled.
 */
package com.dalralin.util.safe;


import java.util.Base64;

/**
 * A license key holding a serial number and a Base64-encoded signature.
 */
public class LicenseKey implements LicenseHolder {
    protected long serial;
    protected String signature;
    public static int defaultFlags;
    private static final String[] labels;

    public LicenseKey(long serial, String signature) {
        this.serial = serial;
        this.signature = signature;
    }

    public long getSerial() {
        return this.serial;
    }

    public void setSerial(long serial) {
        this.serial = serial;
    }

    public String getSignature() {
        return this.signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    /**
     * Stores the bytes as MIME Base64, whose output is split into lines of at most 76 characters
     * joined by CRLF, so getSignature may return multi-line text.
     */
    public void setSignatureBytes(byte[] bytes) {
        String encoded = encodeBase64(bytes);
        this.setSignature(encoded);
    }

    /**
     * Decodes with the MIME decoder, which skips line separators; text that is not valid Base64
     * yields an empty array instead of an exception.
     */
    public byte[] getSignatureBytes() {
        String encoded = this.getSignature();
        return decodeBase64(encoded);
    }

    @Override
    public String toString() {
        // The result is the serial label, then labels[0], then the raw signature text, including
        // any line breaks from the MIME encoding.
        StringBuffer buffer = new StringBuffer();
        String serialText = describeSerial(this.serial);
        buffer.append(serialText);
        String[] texts = labels;
        String separator = texts[0];
        buffer.append(separator).append(this.signature);
        return buffer.toString();
    }

    public String getSerialString() {
        return describeSerial(this.serial);
    }

    public static String encodeBase64(byte[] bytes) {
        Base64.Encoder encoder = Base64.getMimeEncoder();
        return encoder.encodeToString(bytes);
    }

    public static byte[] decodeBase64(String text) {
        Base64.Decoder decoder = Base64.getMimeDecoder();

        try {
            return decoder.decode(text);
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }

    /**
     * With RsaKeyUtil.flagEnabled false, 3974881762 returns labels[2], 3974881763 returns
     * labels[3], 3974881764 returns labels[4], and any other value, for example 5, returns
     * labels[1]. With the flag true only the first comparison counts, so 3974881762 returns
     * labels[4] and every other value returns labels[1].
     */
    public static String describeSerial(long serial) {
        boolean flag = RsaKeyUtil.flagEnabled;
        int comparison;
        if (serial < 3974881762L) {
            comparison = -1;
        } else if (serial == 3974881762L) {
            comparison = 0;
        } else {
            comparison = 1;
        }

        if (!flag) {
            if (comparison == 0) {
                return labels[2];
            }

            if (serial < 3974881763L) {
                comparison = -1;
            } else if (serial == 3974881763L) {
                comparison = 0;
            } else {
                comparison = 1;
            }
        }

        if (!flag) {
            if (comparison == 0) {
                return labels[3];
            }

            if (serial < 3974881764L) {
                comparison = -1;
            } else if (serial == 3974881764L) {
                comparison = 0;
            } else {
                comparison = 1;
            }
        }

        return comparison == 0 ? labels[4] : labels[1];
    }

    /**
     * With the flag false, this is a linear scan of knownSerials that returns true at the first
     * exact match and false after the last entry, so an empty array gives false.
     */
    public static boolean isSerialKnown(long serial) {
        boolean flag = RsaKeyUtil.flagEnabled;
        int index = 0;
        int comparison;

        while (index < knownSerials.length) {
            long known = knownSerials[index];
            if (serial < known) {
                comparison = -1;
            } else if (serial == known) {
                comparison = 0;
            } else {
                comparison = 1;
            }

            if (flag) {
                return (comparison & 1) != 0;
            }

            if (comparison == 0) {
                return true;
            }

            index++;
        }

        return false;
    }

    static {
        // Filled once at class load; toString uses labels[0] between the serial label and the
        // signature, and describeSerial uses labels[1] as its default.
        labels = new String[]{decode(""), decode(""), decode(""), decode(""), decode("")};
    }

    /**
     * Reverses the XOR masking applied to the string constants.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 70;
                    break;
                case 1:
                    key = 50;
                    break;
                case 2:
                    key = 25;
                    break;
                case 3:
                    key = 40;
                    break;
                default:
                    key = 18;
            }

            chars[index] = ((char) (chars[index] ^ key));
        }
        return (new String(chars)).intern();
    }
}
