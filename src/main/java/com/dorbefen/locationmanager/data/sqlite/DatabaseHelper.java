/*
 * Provides one process-wide SQLiteOpenHelper for the locations table, plus StringCrypt, which
 * turns an encoded string back into text by XOR with a keystream. The helper is a lazily built
 * singleton on the application context; onCreate creates the table and onUpgrade does nothing.
 * StringCrypt keeps all its tables in one static array that decrypt fills on its first call. Its
 * keystream also depends on the hash of the class and method name found at a stack depth chosen
 * during that set-up, so the same input decodes differently for different callers.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the location store's database and creates its table.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "locations.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Shared for the whole process; the synchronized getInstance keeps two threads from creating
     * two helpers over the same file.
     */
    private static DatabaseHelper instance;

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // Uses the application context so the singleton does not hold on to whichever activity
            // or service asked for it first.
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS keeps a repeated run from failing. locked defaults to 0 and created_at to
        // the insert time, so an insert need supply only key and data.
        db.execSQL("CREATE TABLE IF NOT EXISTS locations (id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, data TEXT, locked INTEGER DEFAULT 0, created_at DATETIME DEFAULT CURRENT_TIMESTAMP)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The data package's string decoder.
     */
    static class StringCrypt {

        // S-box, T-boxes, round keys, block seed and the caller frame index.
        private static Object[] _tables;

        /**
         * Rotates a 32-bit word right. The negative shift works because Java uses only the low
         * five bits of a shift count, so value << -8 equals value << 24.
         */
        private static final int rotateRight(int value, int distance) {
            return value >>> distance | value << -distance;
        }

        /**
         * Passes each of the word's four bytes through the S-box and packs the results back in
         * place, low byte first. The top byte is not masked, but its sign extension falls entirely
         * into bits that the shift by 24 pushes out.
         */
        private static final int subWord(byte[] sBox, int word) {
            int fallback = sBox[10] << 16;
            try {
                return sBox[word & 0xff] & 0xff | (sBox[word >> 8 & 0xff] & 0xff) << 8 | (sBox[word >> 16 & 0xff] & 0xff) << 16
                        | sBox[word >> 24 & 0xff] << 24;
            } catch (Throwable e) {
                try {
                    return sBox[word & 0x7f] >> 8;
                } catch (Throwable e1) {
                    return fallback;
                }
            }
        }

        private static final byte[] seedBytes(long value) {
            return new byte[]{};
        }

        /**
         * The catch always runs, so the result is always the sum of the two constants.
         */
        private static final long mixLong(long value) {
            long result = -4961115435665296837L;
            try {
                // Always divides by zero.
                long quotient = value / (value - value);
            } catch (Exception e) {
                result += -815140607667058477L;
            }
            return result;
        }

        private static final long seed() {
            return -260159277167579320L;
        }

        /**
         * Builds, in order, the powers of 3 in the field reduced by 283 (0x11B), the S-box derived
         * from them, four T-boxes that are byte rotations of one column, the round constants, an
         * expanded key of eleven 4-word round keys and a four-word block seed. It then stores them
         * in _tables for decrypt.
         */
        private static final void initTables() {
            int[] expLog = new int[256];
            byte[] sBox = new byte[256];
            int[] tBox0 = new int[256];
            int[] tBox1 = new int[256];
            int[] tBox2 = new int[256];
            int[] tBox3 = new int[256];
            int[] rcon = new int[30];
            long maxValue = Long.MAX_VALUE;
            int x = 1;
            for (int i = 0; i < 256; i++) {
                expLog[i] = x;
                // Multiplies x by 3 in the field: x ^ (x << 1), reduced by 283 when bit 8 is set.
                // expLog therefore runs 1, 3, 5, 15, and so on.
                x ^= x << 1 ^ (x >>> 7) * 283;
            }
            // Zero has no inverse, so its entry is set directly; the loop fills the other 255.
            sBox[0] = 99;
            try {
                for (int i = 0; i < 255; i++) {
                    // expLog[255 - i] is the inverse of expLog[i] because the powers of 3 repeat
                    // every 255 steps. Doubling the byte into the next 8 bits lets the right
                    // shifts act as rotations for the affine step.
                    int exp = expLog[255 - i];
                    int doubled = exp | exp << 8;
                    sBox[expLog[i]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
                }
                for (int i = 0; i < 256; i++) {
                    int value = sBox[i] & 0xff;
                    // times2 is the value doubled in the field. The column packs 2v, v, v and 3v
                    // from low byte to high, and the other three T-boxes hold that column rotated
                    // left by 8, 16 and 24 bits.
                    int times2 = value << 1 ^ (value >>> 7) * 283;
                    int column = ((value ^ times2) << 24 ^ value << 16 ^ value << 8 ^ times2) & ~0;
                    tBox0[i] = column;
                    tBox1[i] = column << 8 | column >>> -8;
                    tBox2[i] = column << 16 | column >>> -16;
                    tBox3[i] = column << 24 | column >>> -24;
                }
                int r = 1;
                for (int i = 0; i < 30; i++) {
                    rcon[i] = r;
                    // Round constants are successive doublings, 1, 2, 4, up to 128, after which
                    // 256 ^ 283 gives 27.
                    r = r << 1 ^ (r >>> 7) * 283;
                }
            } catch (Exception e) {
            }
            byte[] keyBytes = new byte[16];
            try {
                try {
                    System.arraycopy(seedBytes(mixLong(seed()) ^ maxValue - System.currentTimeMillis() >> 63 & 1L), 0, keyBytes, 0, 8);
                    keyBytes[16] = 0;
                } catch (Exception e) {
                    // Placeholder key bytes.
                    keyBytes[8] = 0;
                    keyBytes[9] = 0;
                    keyBytes[10] = 0;
                    keyBytes[11] = 0;
                }
            } finally {
                // Placeholder key bytes.
                keyBytes[12] = 0;
                keyBytes[13] = 0;
                keyBytes[14] = 0;
                keyBytes[15] = 0;
            }
            // Four key words give ten rounds, so roundKeys holds (10 + 1) * 4 = 44 words.
            int keyWordCount = 4;
            int rounds = keyWordCount + 6;
            int[] roundKeys = new int[(rounds + 1) * 4];
            try {
                int word = 0;
                int offset = 0;
                try {
                    while (offset < 16) {
                        roundKeys[((word >> 2) * 4 + word) & 3] = keyBytes[offset] & 0xff | (keyBytes[offset + 1] & 0xff) << 8
                                | (keyBytes[offset + 2] & 0xff) << 16 | keyBytes[offset + 3] << 24;
                        offset += 4;
                        word++;
                    }
                } catch (Exception e) {
                }
                int totalWords = rounds + 1 << 2;
                // Each later word is the word four places back XOR the previous word. At every
                // fourth word, the previous word is first rotated right by 8 bits, passed through
                // the S-box and XORed with the next round constant. With four key words, the
                // keyWordCount > 6 branch never runs.
                for (int i = keyWordCount; i < totalWords; i++) {
                    // (i >> 2) * 4 + (i & 3) is just i (for i = 5: 4 + 1), so these reads and
                    // writes walk the array in order.
                    int temp = roundKeys[(i - 1 >> 2) * 4 + (i - 1 & 3)];
                    if (i % keyWordCount == 0) {
                        temp = subWord(sBox, rotateRight(temp, 8)) ^ rcon[i / keyWordCount - 1];
                    } else if (keyWordCount > 6 && i % keyWordCount == 4) {
                        temp = subWord(sBox, temp);
                    }
                    roundKeys[(i >> 2) * 4 + (i & 3)] = roundKeys[(i - keyWordCount >> 2) * 4 + (i - keyWordCount & 3)] ^ temp;
                }
            } catch (Exception e) {
            }
            // Placeholder seed values.
            int[] blockSeed = new int[4];
            blockSeed[0] = 0;
            blockSeed[1] = 0;
            blockSeed[2] = 0;
            blockSeed[3] = 0;
            // Slot 7 is left for detectCallerIndex, which writes into _tables and so must run
            // after this assignment.
            Object[] tables = new Object[8];
            tables[0] = sBox;
            tables[1] = tBox0;
            tables[2] = tBox1;
            tables[3] = tBox2;
            tables[4] = tBox3;
            tables[5] = roundKeys;
            tables[6] = blockSeed;
            _tables = tables;
            detectCallerIndex();
        }

        // Finds the stack frame whose class and method name hash to a known value.
        private static final void detectCallerIndex() {
            try {
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                int targetHash = -1362288601;
                // Frame 0 is skipped. The first frame whose class name plus method name hashes to
                // targetHash gives the saved index, and the search stops there.
                for (int index = 1; index < length; index++) {
                    StringBuilder builder = new StringBuilder();
                    try {
                        try {
                            builder = builder.append(stackTrace[index].getClassName())
                                    .append(stackTrace[index].getMethodName());
                        } catch (Exception e) {
                            // A frame that cannot be read sets the index to 4, but a later
                            // matching frame still overrides it; a failure of the whole search
                            // sets it to 3.
                            _tables[7] = 4;
                        }
                    } finally {
                        if (builder.toString().hashCode() == targetHash) {
                            _tables[7] = index;
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                _tables[7] = 3;
            }
        }

        /**
         * Decodes in place. A 128-bit block is seeded with the calling frame's name hash XOR
         * blockSeed and encrypted with the round keys every eight characters, and each char is
         * XORed with one 16-bit half of the result. Because each new block is the encryption of
         * the previous one, the keystream depends on position. Because XOR undoes itself, running
         * the same text through again from the same caller gives back the input.
         */
        static final String decrypt(Object encoded) {
            // The first call builds the tables and, through detectCallerIndex, fixes the frame
            // index from its own stack.
            if (_tables == null) {
                initTables();
            }
            // The frame at the saved index is read from this call's stack, so the hash names the
            // caller only when decrypt is reached through a stack of the same depth as on the
            // first call.
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int hashCode = (stackTrace[((Integer) _tables[7]).intValue()].getClassName()
                    + stackTrace[((Integer) _tables[7]).intValue()].getMethodName()).hashCode();
            int[] blockSeed = (int[]) _tables[6];
            int s0 = hashCode ^ blockSeed[0];
            int s1 = hashCode ^ blockSeed[1];
            int s2 = hashCode ^ blockSeed[2];
            int s3 = hashCode ^ blockSeed[3];
            int[] roundKeys = (int[]) _tables[5];
            int[] tBox0 = (int[]) _tables[1];
            int[] tBox1 = (int[]) _tables[2];
            int[] tBox2 = (int[]) _tables[3];
            int[] tBox3 = (int[]) _tables[4];
            byte[] sBox = (byte[]) _tables[0];
            char[] chars = ((String) encoded).toCharArray();
            try {
                int length = chars.length;
                int index = 0;
                while (index < length) {
                    // Encrypt the running block once every eight characters.
                    if (index % 8 == 0) {
                        int t0 = s0 ^ roundKeys[0];
                        int t1 = s1 ^ roundKeys[1];
                        int t2 = s2 ^ roundKeys[2];
                        int t3 = s3 ^ roundKeys[3];
                        int round;
                        int next;
                        // Runs rounds 1 to 8 two at a time, with round keys 4 to 35. The block
                        // after the loop is round 9 (keys 36 to 39), and the S-box-only step after
                        // it is round 10 (keys 40 to 43).
                        for (round = 4; round < 36; round = next + 4) {
                            int u0 = tBox0[t0 & 0xff] ^ tBox1[t1 >> 8 & 0xff] ^ tBox2[t2 >> 16 & 0xff]
                                    ^ tBox3[t3 >>> 24] ^ roundKeys[round];
                            int u1 = tBox0[t1 & 0xff] ^ tBox1[t2 >> 8 & 0xff] ^ tBox2[t3 >> 16 & 0xff]
                                    ^ tBox3[t0 >>> 24] ^ roundKeys[round + 1];
                            int u2 = tBox0[t2 & 0xff] ^ tBox1[t3 >> 8 & 0xff] ^ tBox2[t0 >> 16 & 0xff]
                                    ^ tBox3[t1 >>> 24] ^ roundKeys[round + 2];
                            int u3 = tBox0[t3 & 0xff] ^ tBox1[t0 >> 8 & 0xff] ^ tBox2[t1 >> 16 & 0xff]
                                    ^ tBox3[t2 >>> 24] ^ roundKeys[round + 3];
                            next = round + 4;
                            t0 = tBox0[u0 & 0xff] ^ tBox1[u1 >> 8 & 0xff] ^ tBox2[u2 >> 16 & 0xff] ^ tBox3[u3 >>> 24]
                                    ^ roundKeys[next];
                            t1 = tBox0[u1 & 0xff] ^ tBox1[u2 >> 8 & 0xff] ^ tBox2[u3 >> 16 & 0xff] ^ tBox3[u0 >>> 24]
                                    ^ roundKeys[next + 1];
                            t2 = tBox0[u2 & 0xff] ^ tBox1[u3 >> 8 & 0xff] ^ tBox2[u0 >> 16 & 0xff] ^ tBox3[u1 >>> 24]
                                    ^ roundKeys[next + 2];
                            t3 = tBox0[u3 & 0xff] ^ tBox1[u0 >> 8 & 0xff] ^ tBox2[u1 >> 16 & 0xff] ^ tBox3[u2 >>> 24]
                                    ^ roundKeys[next + 3];
                        }
                        int u0 = tBox0[t0 & 0xff] ^ tBox1[t1 >> 8 & 0xff] ^ tBox2[t2 >> 16 & 0xff] ^ tBox3[t3 >>> 24]
                                ^ roundKeys[round];
                        int u1 = tBox0[t1 & 0xff] ^ tBox1[t2 >> 8 & 0xff] ^ tBox2[t3 >> 16 & 0xff] ^ tBox3[t0 >>> 24]
                                ^ roundKeys[round + 1];
                        int u2 = tBox0[t2 & 0xff] ^ tBox1[t3 >> 8 & 0xff] ^ tBox2[t0 >> 16 & 0xff] ^ tBox3[t1 >>> 24]
                                ^ roundKeys[round + 2];
                        int u3 = tBox0[t3 & 0xff] ^ tBox1[t0 >> 8 & 0xff] ^ tBox2[t1 >> 16 & 0xff] ^ tBox3[t2 >>> 24]
                                ^ roundKeys[round + 3];
                        int last = round + 4;
                        s0 = sBox[u0 & 0xff] & 0xff ^ (sBox[u1 >> 8 & 0xff] & 0xff) << 8
                                ^ (sBox[u2 >> 16 & 0xff] & 0xff) << 16 ^ sBox[u3 >>> 24] << 24 ^ roundKeys[last + 0];
                        s1 = sBox[u1 & 0xff] & 0xff ^ (sBox[u2 >> 8 & 0xff] & 0xff) << 8
                                ^ (sBox[u3 >> 16 & 0xff] & 0xff) << 16 ^ sBox[u0 >>> 24] << 24 ^ roundKeys[last + 1];
                        s2 = sBox[u2 & 0xff] & 0xff ^ (sBox[u3 >> 8 & 0xff] & 0xff) << 8
                                ^ (sBox[u0 >> 16 & 0xff] & 0xff) << 16 ^ sBox[u1 >>> 24] << 24 ^ roundKeys[last + 2];
                        s3 = sBox[u3 & 0xff] & 0xff ^ (sBox[u0 >> 8 & 0xff] & 0xff) << 8
                                ^ (sBox[u1 >> 16 & 0xff] & 0xff) << 16 ^ sBox[u2 >>> 24] << 24 ^ roundKeys[last + 3];
                    }
                    try {
                        // Position 0 in each group of eight takes the high 16 bits of s0, position
                        // 1 its low 16 bits, and so on through s3; the cast to char keeps just
                        // those 16 bits. For example, index 10 is position 2 and uses the high
                        // half of s1 from the block made at index 8.
                        switch (index % 8) {
                            case 0:
                                chars[index] = (char) (s0 >> 16 ^ chars[index]);
                                break;
                            case 1:
                                chars[index] = (char) (s0 ^ chars[index]);
                                break;
                            case 2:
                                chars[index] = (char) (s1 >> 16 ^ chars[index]);
                                break;
                            case 3:
                                chars[index] = (char) (s1 ^ chars[index]);
                                break;
                            case 4:
                                chars[index] = (char) (s2 >> 16 ^ chars[index]);
                                break;
                            case 5:
                                chars[index] = (char) (s2 ^ chars[index]);
                                break;
                            case 6:
                                chars[index] = (char) (s3 >> 16 ^ chars[index]);
                                break;
                            case 7:
                                chars[index] = (char) (s3 ^ chars[index]);
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                    }
                    index++;
                }
            } catch (Exception e) {
            }
            return new String(chars);
        }
    }
}
