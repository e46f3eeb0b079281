/*
 * Checks licence key text and keeps the outcome in instance state, builds a request code from a
 * day number, and checks a remote properties file for a newer release. validateKey clears the
 * decoded fields and first calls decodeKey with the request modulus and the marker "12345". Only
 * if that pass does not return 1 does it try a second modulus with the marker "99999". decodeKey
 * raises the hex key to an exponent modulo the modulus, reads the decimal digits before the last
 * marker as a packed long, and maps its type bits to a result code, also setting keyStatus and the
 * message strings. adoptLicenseValue copies the decoded number into expiryDay, which the expiry
 * check, getExpiryDate and buildRequestCode then use.
 */
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

public final class LicenseKey {
    /**
     * Both hold -1 until decodeKey unpacks a key, and validateKey puts them back to -1 before
     * every attempt.
     */
    private int keyType = -1;
    private int keyNumber = -1;
    long expiryDay = 0;        // days since the epoch, 0 when unset

    /**
     * Cleared at the start of each decodeKey call and filled only when a key for an earlier major
     * version is accepted.
     */
    public String keyMessage = null;
    public String keyDetail = null;
    public String keyWarning = null;

    /**
     * 0 when nothing was accepted; decodeKey sets 4 for types 0 and 1 and for older-version keys,
     * 3 for current type 2 or 3 keys, 2 for an out-of-date type 4 key and 1 for an in-date one.
     */
    private int keyStatus = 0;
    /**
     * buildRequestCode raises its value to requestExponent and validateKey's first pass raises key
     * text to publicExponent, both modulo requestModulus.
     */
    private static final BigInteger requestModulus = new BigInteger("106594868863188041305692260345701082939");
    private static final BigInteger publicExponent = new BigInteger("65537");
    private static final BigInteger requestExponent = new BigInteger("10033778568091414417617702995109297593");

    public static String getAppName() {
        return new StringBuilder().append("Datasqueeze 3.0.4").toString();
    }

    public static String getVersion() {
        return "3.0.4";
    }

    public static String getFullVersion() {
        // Built from the static fields that isNewerVersionAvailable fills, so it reads "-1.-1.-1"
        // until that method has loaded values.
        return new StringBuilder().append(majorVersion).append(".").append(minorVersion).append(".").append(subVersion).toString();
    }

    public static String getCopyright() {
        return "Copyright 2004-2015 Jane Example";
    }

    /**
     * Null text returns 0 with keyStatus 0. A first-pass result other than 1 is dropped and the
     * second pass's result, including -1, is returned, so the message fields reflect the last
     * pass.
     */
    public final int validateKey(String keyText) {
        keyNumber = -1;
        keyType = -1;

        if (keyText == null) {
            keyStatus = 0;
            return 0;
        }

        // Reset here because decodeKey's early -1 returns never touch keyStatus, so a rejected key
        // leaves 0.
        keyStatus = 0;

        final BigInteger modulus = new BigInteger("185439466855757869392778015301793397067");
        final BigInteger exponent = new BigInteger("65537");
        final String testPrefix = "99999";

        int rC = decodeKey(requestModulus, publicExponent, "12345", keyText);
        if (rC == 1) {
            return 1;
        }
        // if we didn't get it, go and validate it normally.
        return decodeKey(modulus, exponent, testPrefix, keyText);

    }

    /**
     * Returns -1 for text that is not hex, a decoded number with no marker or with the marker at
     * its start, data digits too long for a long, a set reserved bit or a type above 4; otherwise
     * 1 to 7 as chosen below.
     */
    private int decodeKey(BigInteger modulus, BigInteger exponent, String prefix, String keyText) {

        keyMessage = null;
        keyDetail = null;
        keyWarning = null;

        int lowerWordDecoded;
        int upperWordDecoded;
        try {
            // do some kind of RSA decryption here and extract data
            final BigInteger keyNumberParsed = new BigInteger(keyText, 16);
            final BigInteger decoded = keyNumberParsed.modPow(exponent, modulus);
            final String decString = decoded.toString();

            // lastIndexOf keeps any earlier copy of the marker digits inside the data. -1 means
            // the marker is absent and 0 means there are no data digits, so both are rejected.
            final int markerPos = decString.lastIndexOf(prefix);
            if (markerPos <= 0) {
                return -1;
            }

            // Example: with marker "12345", decString "13107412345" gives data 131074, which is
            // 0x20002, so the upper word (keyNumber) is 2 and the lower word is 2.
            final long dataLong = Long.parseLong(decString.substring(0, markerPos));
            // The cast binds before the mask, so the low 16 bits are taken from the truncated int.
            // Bits above 31 of the long are never used.
            lowerWordDecoded = (int) dataLong & 0xffff;
            upperWordDecoded = (int) ((dataLong >> 16) & 0xffff);

        } catch (NumberFormatException e) {
            return -1;
        } catch (StringIndexOutOfBoundsException e) {
            return -1;
        }

        // Lower word layout: bits 0 to 2 type, 3 to 6 update, 7 to 10 minor, 11 to 14 major, and
        // bit 15 reserved. Example: lower word 0x1002 gives major 2, minor 0, update 0 and type 2.
        final int keyMinor = (lowerWordDecoded >> 7) & 0x0f;
        final int keyMajor = (lowerWordDecoded >> 11) & 0x0f;
        final int keyUpdate = (lowerWordDecoded >> 3) & 0x0f;
        final int dumbyReserved = (lowerWordDecoded >> 15) & 0xffff;

        keyNumber = upperWordDecoded;
        keyType = lowerWordDecoded & 0x07;

        // Only bit 15 can reach this value because the lower word is already masked to 16 bits,
        // and it must be clear.
        if (dumbyReserved != 0) {
            return -1;
        }

        // Three type bits allow 0 to 7, so this rejects 5, 6 and 7.
        if ((keyType < 0) || (keyType > 4)) {
            return -1;
        }

        switch (keyType) {

            // Types 0 and 1 are accepted without any version or number check.
            case 0:
            case 1:
                keyStatus = 4;
                return 7;

            case 2:
            case 3:
                // The upper word is masked to 0..65535, so only numbers above 10000 fail here. The
                // result is 6 for type 2 and 4 for type 3, and keyStatus stays 0.
                if ((keyNumber < 0) || (keyNumber > 10000)) {
                    if (keyType == 2) {
                        return 6;
                    }
                    return 4;
                }
                // Exactly 3.0 with update 0 falls through to the current-key result. Major below 3
                // is accepted with messages and returns 7; major above 3, or 3 with a nonzero
                // minor or update, returns -1.
                if (((keyMajor != 3) | (keyMinor != 0)) || (keyUpdate != 0)) {
                    if ((keyMajor < 3) || ((keyMajor == 3) && (keyMinor < 0))) {
                        keyStatus = 4;
                        keyMessage = new StringBuilder().append("You have a valid key for Datasqueze ").append(keyMajor).append(".").append(keyMinor).toString();

                        final String p1 = "Version 3.0";
                        final String p2 = " is a free upgrade ";
                        final String p3 = "only ";
                        final String p4 = "for paid users of versions 3.0 and above";

                        if (keyMajor >= 3) {
                            keyDetail = new StringBuilder().append(p1).append(p2).append(p4).toString();
                            keyWarning = new StringBuilder().append("However, you must request an updated key from ").append("support@vendor.example ").toString();
                        } else {
                            keyDetail = new StringBuilder().append(p1).append(p2).append(p3).append(p4).toString();
                        }
                        return 7;
                    } else {
                        return -1;
                    }
                }

                // A current-version key gives status 3, with result 5 for type 2 and 3 for type 3.
                keyStatus = 3;
                return (keyType == 2) ? 5 : 3;

            case 4:
                // A set expiryDay, for example from adoptLicenseValue, takes priority over the
                // number decoded from this key; both are day counts.
                final long timeSource = (expiryDay > 0) ? expiryDay : keyNumber;

                // The day count must lie in 12500..30000 and be no earlier than today's day
                // number, which is the current milliseconds divided by 86,400,000. Example: 20000
                // passes while today's day number is 20000 or less.
                final boolean inDate = ((timeSource < 12500) || (timeSource > 30000)) ? false : (timeSource >= (Calendar.getInstance().getTime().getTime() / (1000 * 24 * 60 * 60)));

                if (!inDate) {
                    keyStatus = 2;
                    return 2;
                }

                keyStatus = 1;
                return 1;

            default:
                return -1;
        }

    }

    /**
     * expiryDay times the milliseconds in a day is used as epoch time in the default locale's date
     * style, so an unset 0 shows the epoch date. The Calendar only supplies a Date object to
     * overwrite.
     */
    public final String getExpiryDate() {
        final Date date = Calendar.getInstance().getTime();
        date.setTime(expiryDay * 24L * 60L * 60L * 1000L);
        return DateFormat.getDateInstance().format(date);
    }

    /**
     * The output hex has the same shape decodeKey expects for the "12345" marker: day number
     * shifted up 16 bits plus a fixed low value, decimal digits, then the marker digits.
     */
    public final String buildRequestCode() {
        // request code: day number shifted up 16 bits plus fixed flags, encoded with the request key
        final long dayOfExpiry;

        if (expiryDay > 0) {
            dayOfExpiry = expiryDay * 24L * 60L * 60L * 1000L;
        } else {
            dayOfExpiry = (Calendar.getInstance().getTime().getTime() + (1000L * 24L * 60L * 60L * 10L) // add 10 days
                    + (1000L * 12L * 60L * 60L)) // add 12 HOURS
                    ;
        }
        // Integer division drops the part day. Example: at 13:00 UTC on day N, adding 10 days and
        // 12 hours lands at 01:00 on day N+11, while at 06:00 it lands at 18:00 on day N+10.
        final int dayOfKey = (int) (dayOfExpiry / (1000L * 24L * 60L * 60L));
        // Casting to long before the shift keeps day numbers above 32767 from overflowing; for
        // example, 20000 << 16 is 1,310,720,000.
        final long keyFacilities = ((long) dayOfKey << 16) + 6148L;

        final String createKeyStr = new Long(keyFacilities).toString() + "12345";
        final BigInteger createKeyInt = new BigInteger(createKeyStr);
        final BigInteger encoded = createKeyInt.modPow(requestExponent, requestModulus);


        return encoded.toString(16);
    }

    /**
     * Copies the decoded state and expiry but not the three message strings, which stay null in
     * the copy.
     */
    public final LicenseKey copy() {
        final LicenseKey newKey = new LicenseKey();

        newKey.keyType = this.keyType;
        newKey.keyNumber = this.keyNumber;
        newKey.expiryDay = this.expiryDay;
        newKey.keyStatus = this.keyStatus;
        return newKey;
    }

    /**
     * After a type 4 key, keyNumber holds its day count. If nothing was decoded, expiryDay becomes
     * -1, which the > 0 checks treat as unset.
     */
    public final void adoptLicenseValue() {
        expiryDay = keyNumber;
    }
    /**
     * Static, so one remote check serves every instance for the life of the JVM.
     */
    private static boolean versionChecked = false;
    private static int majorVersion = -1;
    private static int minorVersion = -1;
    private static String versionComment = null;
    private static int subVersion = -1;

    /**
     * The first call fetches the file. Any exception, including a malformed number, resets the
     * parts to -1 and so gives false, and later calls reuse the cached values without retrying.
     * Example: 3.0.5 or 3.1.0 gives true, while 3.0.4 or 2.9.9 gives false.
     */
    public final boolean isNewerVersionAvailable() {
        if (!versionChecked) { // sets it once only
            versionChecked = true;
            try {
                final URLConnection props = new URL("http://www.vendor.example/version.txt").openConnection();
                // Without an answer within a few seconds the check fails, which counts as no newer
                // version.
                props.setConnectTimeout(5000);
                props.setReadTimeout(5000);
                final Properties Info = new Properties();
                Info.load(props.getInputStream());

                // A missing key falls back to "-1", which gives false below. Integer.decode also
                // accepts "0x" hex and leading-zero octal, so "010" reads as 8.
                majorVersion = Integer.decode(Info.getProperty("Major", "-1"));
                minorVersion = Integer.decode(Info.getProperty("Minor", "-1"));
                subVersion = Integer.decode(Info.getProperty("Sub", "-1"));
                versionComment = Info.getProperty("Comment", nullField);
            } catch (Exception e) {
                majorVersion = -1;
                minorVersion = -1;
                subVersion = -1;
                versionComment = nullField;
            }

        }
        if ((majorVersion < 0) || (minorVersion < 0) || (subVersion < 0)) {
            return false;
        }
        if (majorVersion > 3) {
            return true;
        } else {
            if ((majorVersion == 3) && (minorVersion > 0)) {
                return true;
            } else {
                if ((majorVersion == 3) && (minorVersion == 0) && (subVersion > 4)) {
                    return true;
                } else {
                    return false;
                }
            }
        }
    }
    private static final String nullField = null;

    /**
     * Null until isNewerVersionAvailable has loaded a Comment entry.
     */
    public static String getVersionComment() {

        return versionComment;
    }
}
