/*
 * Turns a coded string back into text by XOR-ing its characters with a keystream made by AES-128
 * encryption, where each encrypted block is fed back in to make the next and the first block comes
 * from the hash of the calling method's class and method name. On first use, decrypt calls
 * initTables, which builds the S-box and round tables, expands a fixed 16-byte key and calls
 * locateCaller to record which stack-trace index counts as the caller. keyTables is static state
 * shared by every call. Because XOR undoes itself, the same routine maps text both ways.
 */
package de.greenrobot.event;

/**
 * Decodes obfuscated strings. The key depends on the class and method name of the
 * caller, read from the stack trace, so the names of the callers must not change.
 * {@link #locateCaller()} finds the frames by the hash of this class's name and initTables.
 */
public class StringDecoder {

    /**
     * Null until the first decrypt call. initTables assigns the array with slot 7 null, and
     * locateCaller then fills slot 7. decrypt casts each slot back by its position, so the slot
     * order must stay the same in all three methods.
     */
    private static Object[] keyTables;

    /**
     * Rotates right by r. Java masks a shift count to five bits, so x << -r shifts left by 32 - r.
     * For r = 8 this is (x << 24) | (x >>> 8), which moves the low byte to the top.
     */
    private static final int rotateRight(int x, int r) {
        return (x << (-r)) | (x >>> r);
    }

    /**
     * Passes each byte of X through table s and keeps the byte positions. The top byte is not
     * masked, but the shift by 24 pushes its sign extension out.
     */
    private static final int subWord(byte[] s, int X) {
        return (s[X & 0xFF] & 0xFF)
                | (s[X >> 8 & 0xFF] & 0xFF) << 8
                | (s[X >> 16 & 0xFF] & 0xFF) << 16
                | s[X >> 24 & 0xFF] << 24;
    }

    private static final byte[] toBytes(long l) {
        return new byte[] {};
    }

    /**
     * Returns the same constant sum for every x, because the catch block runs on each call.
     */
    private static final long mixLong(long x) {
        long result = 4164080662826094021L;
        try {
            // always divides by zero, so the offset below is always applied
            long quotient = x / (x - x);
        } catch (Exception e) {
            result += -4287821643025159757L;
        }
        return result;
    }

    private static final long seed() {
        return 3421693542505899598L;
    }

    /**
     * Builds the tables in little-endian word order, with byte 0 of each word as its low byte. It
     * must run before decrypt reads keyTables, and it must be reached from decrypt so that
     * locateCaller sees the stack depth decrypt expects.
     */
    private static final void initTables() {
        int[] j_s = new int[256];
        byte[] Te4 = new byte[256];
        int Te0[] = new int[256];
        int Te1[] = new int[256];
        int Te2[] = new int[256];
        int Te3[] = new int[256];
        int rcon[] = new int[30];

        // j_s[i] is 3 to the power i in GF(2^8) with the polynomial 283 (0x11B). Multiplying by 3
        // is index ^ (index << 1); when bit 7 was set, XOR with 283 clears bit 8 and folds in
        // 0x1B. For example, 128 becomes 128 ^ 256 ^ 283 = 155.
        int index = 1;
        for (int i = 0; i < 256; i++) {
            j_s[i] = index;
            index = index ^ (index << 1) ^ ((index >>> 7) * 283);
        }
        // Zero has no multiplicative inverse, so its S-box entry is set directly.
        Te4[0] = (byte) 99;
        // Since 3 has order 255, 3^(255 - j) is the inverse of 3^j. Doubling the byte into bits 8
        // to 15 makes the shifts right by 4 to 7 act as 8-bit rotations, giving the affine step,
        // and the byte cast drops the leftover high bits.
        for (int j = 0; j < 255; j++) {
            int s = j_s[255 - j];
            s = s | (s << 8);
            s = s ^ (s >> 4) ^ (s >> 5) ^ (s >> 6) ^ (s >> 7) ^ 0x63;
            Te4[j_s[j]] = (byte) s;
        }
        for (int x = 0; x < 256; x++) {
            int s = Te4[x] & 0xff;
            // t is 2s and u is 3s. Te0 packs the column 2s, s, s, 3s from low byte to high, and
            // Te1 to Te3 hold the same word rotated left by 8, 16 and 24 bits for the other three
            // rows.
            int t = (s << 1) ^ ((s >>> 7) * 283);
            int u = s ^ t;
            Te0[x] =
                    (u << 24) ^
                    (s << 16) ^
                    (s << 8) ^
                    t;
            Te0[x] &= ~0;
            Te1[x] = (Te0[x] << 8) | (Te0[x] >>> (32 - 8));
            Te2[x] = (Te0[x] << 16) | (Te0[x] >>> (32 - 16));
            Te3[x] = (Te0[x] << 24) | (Te0[x] >>> (32 - 24));
        }
        // rcon[i] is 2^i in GF(2^8): 1, 2, 4 and so on up to 128, and then 256 ^ 283 = 27. The key
        // expansion reads only rcon[0] to rcon[9].
        int value = 1;
        for (int i = 0; i < 30; i++) {
            rcon[i] = value;
            value = value << 1 ^ (value >>> 7) * 283;
        }
        // The key is fixed, so changing any of these byte values changes every keystream and
        // therefore every decoded string.
        byte[] ko = new byte[16];
        try {
            // toBytes yields no bytes, so the copy fails and the first eight key bytes stay zero
            System.arraycopy(toBytes(mixLong(seed()) ^ Long.MAX_VALUE - System.currentTimeMillis() >> 63 & 1L), 0, ko, 0, 8);
            ko[16] = 78;
        } catch (Exception e) {
            ko[8] = 47; // / forward slash
            ko[9] = 124; // | vertical
            ko[10] = 76; // L
            ko[11] = 37; // % percentage
        } finally {
            ko[12] = -29;
            ko[13] = 79;
            ko[14] = -26;
            ko[15] = 78;
        }
        // n is the key length in 32-bit words and nr is the round count of 10, so w holds (10 + 1)
        // * 4 = 44 round-key words.
        int n = 4;
        int nr = n + 6;
        int[] w = new int[(nr + 1) << 2];

        int wIndex = 0;
        // Loads the key as four little-endian words. Because + binds before &, the index is
        // ((wIndex >> 2) * 4 + wIndex) & 3, which equals wIndex for 0 to 3; for example, ko[4..7]
        // form w[1] with ko[4] as its low byte.
        for (int i = 0; i < 16;) {
            w[(wIndex >> 2) * 4 + wIndex & 3] =
                    ko[i] & 0xff | ((ko[i + 1] & 0xff) << 8) |
                    ((ko[i + 2] & 0xff) << 16) |
                    ko[i + 3] << 24;
            i += 4;
            wIndex++;
        }

        for (int i = n, limit = (nr + 1) << 2; i < limit; i++) {
            int tt = w[(i - 1 >> 2) * 4 + (i - 1 & 3)];
            // Every fourth word gets RotWord, which for little-endian words is a rotate right by
            // 8, then SubWord and the round constant: w[4] uses rcon[0] and w[40] uses rcon[9].
            // The branch for n above 6 serves longer keys and does not run with n = 4.
            if (i % n == 0) {
                tt = rotateRight(tt, 8);
                tt = subWord(Te4, tt) ^ rcon[i / n - 1];
            } else if (n > 6 && i % n == 4) {
                tt = subWord(Te4, tt);
            }
            // Each word is the word four places back XOR tt, and (i >> 2) * 4 + (i & 3) reduces to
            // i.
            w[(i >> 2) * 4 + (i & 3)] = w[(i - n >> 2) * 4 + (i - n & 3)] ^ tt;
        }
        // Four fixed words that decrypt XORs with the caller hash to form the first block.
        int SK[] = new int[4];
        SK[0] = -1139951577;
        SK[1] = 135392546;
        SK[2] = 1450939995;
        SK[3] = 123910845;
        // slot 7 receives the index of the caller's stack frame
        keyTables = new Object[] { Te4, Te0, Te1, Te2, Te3, w, SK, null };
        locateCaller();
    }

    /**
     * Scans the stack from index 1 for the first frame whose class name plus method name hashes to
     * 744353722, and stores that index in slot 7. decrypt reads the same index in its own trace,
     * so the call chain decrypt, initTables, locateCaller must keep its depth; adding or removing
     * a frame shifts which method decrypt treats as its caller.
     */
    private static final void locateCaller() {
        try {
            StackTraceElement[] t = Thread.currentThread().getStackTrace();
            for (int index_1 = 1, l = t.length; index_1 < l; index_1++) {
                StringBuilder builder = new StringBuilder();
                try {
                    builder = builder.append(t[index_1].getClassName())
                            .append(t[index_1].getMethodName());
                } catch (Exception e) {
                    // If reading the names fails, slot 7 falls back to 4. The finally block still
                    // hashes whatever was appended, and a later matching frame overwrites the
                    // fallback.
                    keyTables[7] = 4;
                } finally {
                    int hashedStackTrace = builder.toString().hashCode();
                    if (hashedStackTrace == 744353722) {
                        keyTables[7] = index_1;
                        // Returning from finally ends the scan at the first match.
                        return;
                    }
                }
            }
        } catch (Exception e) {
            keyTables[7] = 3;
        }
    }

    final static String decrypt(Object str) {
        if (keyTables == null) {
            initTables();
        }
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        // The keystream depends only on this hash, so the same coded string gives different text
        // when called from a different class or method.
        int stClass = (stackTraceElements[(Integer) keyTables[7]].getClassName()
                + stackTraceElements[(Integer) keyTables[7]].getMethodName()).hashCode();
        // The same hash is XORed into all four words, so the 128-bit starting block varies with
        // the caller only through one 32-bit value.
        int s0 = stClass ^ ((int[]) keyTables[6])[0];
        int s1 = stClass ^ ((int[]) keyTables[6])[1];
        int s2 = stClass ^ ((int[]) keyTables[6])[2];
        int s3 = stClass ^ ((int[]) keyTables[6])[3];
        int[] w = (int[]) keyTables[5];
        int[] Te0 = (int[]) keyTables[1];
        int[] Te1 = (int[]) keyTables[2];
        int[] Te2 = (int[]) keyTables[3];
        int[] Te3 = (int[]) keyTables[4];
        byte[] Te4 = (byte[]) keyTables[0];
        char[] array = ((String) str).toCharArray();
        int sizeOfA = array.length;
        // Each block yields eight 16-bit values, so a new block is made at i = 0, 8, 16 and so on,
        // each one encrypting the previous output.
        for (int i = 0, charIndex = 0; i < sizeOfA; i++, charIndex = i % 8) {
            if (charIndex == 0) {
                int t0, t1, t2, t3;
                int n = 4;
                int nr = 9;
                int a, b, c, d;
                t0 = s0 ^ w[0 + 0];
                t1 = s1 ^ w[0 + 1];
                t2 = s2 ^ w[0 + 2];
                t3 = s3 ^ w[0 + 3];

                // Each pass does two rounds, because i_1 also advances inside the body. Passes
                // start at 4, 12, 20 and 28 and use w[4..35] for rounds 1 to 8, so nr = 9 here
                // marks where the loop stops, not the total round count.
                for (int i_1 = 0 + n; i_1 < 4 * nr; i_1 += n) {
                    a = Te0[t0 & 0xff] ^
                            Te1[(t1 >> 8) & 0xff] ^
                            Te2[(t2 >> 16) & 0xff] ^
                            Te3[t3 >>> 24] ^ w[i_1 + 0];
                    b = Te0[t1 & 0xff] ^
                            Te1[(t2 >> 8) & 0xff] ^
                            Te2[(t3 >> 16) & 0xff] ^
                            Te3[t0 >>> 24] ^ w[i_1 + 1];
                    c = Te0[t2 & 0xff] ^
                            Te1[(t3 >> 8) & 0xff] ^
                            Te2[(t0 >> 16) & 0xff] ^
                            Te3[t1 >>> 24] ^ w[i_1 + 2];
                    d = Te0[t3 & 0xff] ^
                            Te1[(t0 >> 8) & 0xff] ^
                            Te2[(t1 >> 16) & 0xff] ^
                            Te3[t2 >>> 24] ^ w[i_1 + 3];
                    i_1 += n;
                    t0 = Te0[a & 0xff] ^
                            Te1[(b >> 8) & 0xff] ^
                            Te2[(c >> 16) & 0xff] ^
                            Te3[d >>> 24] ^ w[i_1 + 0];
                    t1 = Te0[b & 0xff] ^
                            Te1[(c >> 8) & 0xff] ^
                            Te2[(d >> 16) & 0xff] ^
                            Te3[a >>> 24] ^ w[i_1 + 1];
                    t2 = Te0[c & 0xff] ^
                            Te1[(d >> 8) & 0xff] ^
                            Te2[(a >> 16) & 0xff] ^
                            Te3[b >>> 24] ^ w[i_1 + 2];
                    t3 = Te0[d & 0xff] ^
                            Te1[(a >> 8) & 0xff] ^
                            Te2[(b >> 16) & 0xff] ^
                            Te3[c >>> 24] ^ w[i_1 + 3];
                }
                // Round 9, using w[36..39].
                a = Te0[t0 & 0xff] ^
                        Te1[(t1 >> 8) & 0xff] ^
                        Te2[(t2 >> 16) & 0xff] ^
                        Te3[t3 >>> 24] ^ w[4 * nr];
                b = Te0[t1 & 0xff] ^
                        Te1[(t2 >> 8) & 0xff] ^
                        Te2[(t3 >> 16) & 0xff] ^
                        Te3[t0 >>> 24] ^ w[4 * nr + 1];
                c = Te0[t2 & 0xff] ^
                        Te1[(t3 >> 8) & 0xff] ^
                        Te2[(t0 >> 16) & 0xff] ^
                        Te3[t1 >>> 24] ^ w[4 * nr + 2];
                d = Te0[t3 & 0xff] ^
                        Te1[(t0 >> 8) & 0xff] ^
                        Te2[(t1 >> 16) & 0xff] ^
                        Te3[t2 >>> 24] ^ w[4 * nr + 3];

                // The last round skips column mixing, so it uses the plain S-box Te4 and
                // w[40..43]. Its result is the block for the next eight characters.
                s0 =
                        (Te4[a & 0xff] & 0xff)
                        ^ ((Te4[b >> 8 & 0xff] & 0xff) << 8)
                        ^ ((Te4[c >> 16 & 0xff] & 0xff) << 16)
                        ^ ((Te4[d >>> 24]) << 24) ^ w[4 * (nr + 1) + 0];
                s1 =
                        (Te4[b & 0xff] & 0xff)
                        ^ ((Te4[c >> 8 & 0xff] & 0xff) << 8)
                        ^ ((Te4[d >> 16 & 0xff] & 0xff) << 16)
                        ^ ((Te4[a >>> 24]) << 24) ^ w[4 * (nr + 1) + 1];
                s2 =
                        (Te4[c & 0xff] & 0xff)
                        ^ ((Te4[d >> 8 & 0xff] & 0xff) << 8)
                        ^ ((Te4[a >> 16 & 0xff] & 0xff) << 16)
                        ^ ((Te4[b >>> 24]) << 24) ^ w[4 * (nr + 1) + 2];
                s3 =
                        (Te4[d & 0xff] & 0xff)
                        ^ ((Te4[a >> 8 & 0xff] & 0xff) << 8)
                        ^ ((Te4[b >> 16 & 0xff] & 0xff) << 16)
                        ^ ((Te4[c >>> 24]) << 24) ^ w[4 * (nr + 1) + 3];
            }
            // The high half of each word is used first, then the low half. The char at i = 5 takes
            // the low 16 bits of s2, and >> binds tighter than ^.
            switch (charIndex) {
                case 0: {
                    array[i] = (char) (array[i] ^ s0 >> 16);
                    break;
                }
                case 1: {
                    array[i] = (char) (array[i] ^ s0);
                    break;
                }
                case 2: {
                    array[i] = (char) (array[i] ^ s1 >> 16);
                    break;
                }
                case 3: {
                    array[i] = (char) (array[i] ^ s1);
                    break;
                }
                case 4: {
                    array[i] = (char) (array[i] ^ s2 >> 16);
                    break;
                }
                case 5: {
                    array[i] = (char) (array[i] ^ s2);
                    break;
                }
                case 6: {
                    array[i] = (char) (array[i] ^ s3 >> 16);
                    break;
                }
                case 7: {
                    array[i] = (char) (array[i] ^ s3);
                    break;
                }
            }
        }
        // The length is unchanged, and each output char depends only on its input char, its
        // position and the caller.
        return new String(array);
    }

}
