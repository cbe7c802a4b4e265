/*
 * Decodes encoded char strings with an AES-128 keystream. On first use, initTables builds the
 * S-box, four T-tables and 44 round-key words, stores them with a nonce in the shared tables
 * array, and records a stack depth in slot 7. decryptString hashes the class and method name of
 * the frame at that depth and XORs the hash into the nonce to form a 128-bit state. It re-encrypts
 * that state every eight chars and XORs its 16-bit halves into the text, so running it again on
 * its own output from the same frame gives back the input.
 */
package com.dorbefen.locationmanager.scheduler;

public class StringDecoder {
    // S-box, T-tables, round keys, nonce and caller frame depth, built lazily by initTables()
    private static Object[] tables;

    // applies the S-box to each byte of the word
    private static final int subWord(byte[] sbox, int word) {
        int fallback = 0;
        int result = sbox[10] << 16;
        int attempt = 0;
        while (attempt == 0) {
            attempt = 3;
            int low = word & 0xff;
            try {
                // Bytes 0 to 2 are masked with 0xff so a negative byte's sign extension cannot
                // spill into higher bytes; the top byte needs no mask because shifting by 24
                // pushes the extra sign bits out of the int.
                int lower = sbox[low] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16;
                result = sbox[word >> 24 & 0xff] << 24 | lower;
                return result;
            } catch (Throwable e) {}
        }
        // Reached only if the lookups above throw, since attempt is set to 3 before them and the
        // first loop cannot run twice.
        while (fallback == 0) {
            fallback = 2;
            int index = word & 0x7f;
            try {
                return sbox[index] >> 8;
            } catch (Throwable e) {}
        }
        return result;
    }

    private static final byte[] keyPrefix(long seed) {
        // Returns an empty array whatever the seed, so the eight-byte System.arraycopy from it in
        // initTables throws IndexOutOfBoundsException and that method's catch path runs.
        return new byte[]{};
    }

    private static final long mixSeed(long value) {
        long result = -4096872597635077445L;
        long shifted = -4096872597635077445L + value >> 24;
        int pass = 0;
        while (pass == 0) {
            pass++;
            long zero = value - value;
            try {
                // always divides by zero
                long quotient = value / zero;
            } catch (Exception e) {
                // The ArithmeticException lands here; continue re-tests pass, now 1, so the loop
                // ends and the return inside it is not reached.
                continue;
            }
            return result;
        }
        // The sum wraps as a 64-bit long, like any long addition.
        result = -4096872597635077445L + 7360863356161894064L;
        return result;
    }

    /**
     * Throws ClassCastException for a non-String argument, since the cast sits outside every try;
     * an empty string returns empty without any block being encrypted.
     */
    static final String decryptString(Object encoded) {
        if (tables == null) {
            initTables();
        }
        // the keystream is seeded with the calling frame's class and method name
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int hashCode = (stackTrace[((Integer) tables[7]).intValue()].getClassName()
                + stackTrace[((Integer) tables[7]).intValue()].getMethodName()).hashCode();
        int[] nonce = (int[]) tables[6];
        // The same hash is XORed into each of the four nonce words, so the starting state differs
        // for every calling class and method pair.
        int s0 = hashCode ^ nonce[0];
        int s1 = hashCode ^ nonce[1];
        int s2 = hashCode ^ nonce[2];
        int s3 = hashCode ^ nonce[3];
        int[] roundKeys = (int[]) tables[5];
        int[] te0 = (int[]) tables[1];
        int[] te1 = (int[]) tables[2];
        int[] te2 = (int[]) tables[3];
        int[] te3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        char[] chars = ((String) encoded).toCharArray();
        // The labelled loop body runs once: break decrypt leaves it after the last char, and the
        // break in the block step's catch ends the inner loop, which also ends this one because
        // attempt becomes 1.
        decrypt: for (int attempt = 0; attempt == 0; attempt = 1) {
            int length;
            int index;
            try {
                length = chars.length;
                index = 0;
            } catch (Exception e) {
                continue;
            }
            while (true) {
                int step;
                try {
                    if (index >= length) {
                        break decrypt;
                    }
                    if (index % 8 == 0) {
                        // encrypt the state to get the keystream for the next eight chars
                        int t0 = s0 ^ roundKeys[0];
                        // Words 0 to 3 whiten the state; the state is then encrypted in place, so
                        // each block's keystream is the encryption of the previous block (output
                        // feedback).
                        int t1 = s1 ^ roundKeys[1];
                        int t2 = s2 ^ roundKeys[2];
                        int t3 = roundKeys[3] ^ s3;
                        int round;
                        // Each pass does two rounds, the second after the round += 4 in the body;
                        // passes start at 4, 12, 20 and 28, so words 4 to 35 are used and round
                        // leaves at 36.
                        for (round = 4; round < 36; round += 4) {
                            // Each output word XORs T-table lookups of byte 0 of one word, byte 1
                            // of the next, byte 2 and byte 3 of the two after, which combines
                            // SubBytes, ShiftRows and MixColumns for a little-endian packed state;
                            // >>> keeps the top-byte index in 0..255.
                            int u0 = te0[t0 & 0xff] ^ te1[t1 >> 8 & 0xff] ^ te2[t2 >> 16 & 0xff] ^ te3[t3 >>> 24]
                                    ^ roundKeys[round];
                            int u1 = te0[t1 & 0xff] ^ te1[t2 >> 8 & 0xff] ^ te2[t3 >> 16 & 0xff] ^ te3[t0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int u2 = te0[t2 & 0xff] ^ te1[t3 >> 8 & 0xff] ^ te2[t0 >> 16 & 0xff] ^ te3[t1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int u3 = te0[t3 & 0xff] ^ te1[t0 >> 8 & 0xff] ^ te2[t1 >> 16 & 0xff] ^ te3[t2 >>> 24]
                                    ^ roundKeys[round + 3];
                            round += 4;
                            t0 = te0[u0 & 0xff] ^ te1[u1 >> 8 & 0xff] ^ te2[u2 >> 16 & 0xff] ^ te3[u3 >>> 24]
                                    ^ roundKeys[round];
                            int mixed = te0[u1 & 0xff] ^ te1[u2 >> 8 & 0xff] ^ te2[u3 >> 16 & 0xff] ^ te3[u0 >>> 24];
                            t1 = roundKeys[round + 1] ^ mixed;
                            t2 = te0[u2 & 0xff] ^ te1[u3 >> 8 & 0xff] ^ te2[u0 >> 16 & 0xff] ^ te3[u1 >>> 24]
                                    ^ roundKeys[round + 2];
                            t3 = te0[u3 & 0xff] ^ te1[u0 >> 8 & 0xff] ^ te2[u1 >> 16 & 0xff] ^ te3[u2 >>> 24]
                                    ^ roundKeys[round + 3];
                        }
                        // The ninth round uses words 36 to 39; the last round below uses the S-box
                        // alone with words 40 to 43, because the final AES round has no
                        // MixColumns.
                        int u0 = te0[t0 & 0xff] ^ te1[t1 >> 8 & 0xff] ^ te2[t2 >> 16 & 0xff] ^ te3[t3 >>> 24]
                                ^ roundKeys[round];
                        int u1 = te0[t1 & 0xff] ^ te1[t2 >> 8 & 0xff] ^ te2[t3 >> 16 & 0xff] ^ te3[t0 >>> 24]
                                ^ roundKeys[round + 1];
                        int u2 = te0[t2 & 0xff] ^ te1[t3 >> 8 & 0xff] ^ te2[t0 >> 16 & 0xff] ^ te3[t1 >>> 24]
                                ^ roundKeys[round + 2];
                        int u3 = te0[t3 & 0xff] ^ te1[t0 >> 8 & 0xff] ^ te2[t1 >> 16 & 0xff] ^ te3[t2 >>> 24]
                                ^ roundKeys[round + 3];
                        int last = round + 4;
                        int b0 = sbox[u0 & 0xff] & 0xff ^ (sbox[u1 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[u2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u3 >>> 24] << 24;
                        // The result replaces the state, serving both as this block's keystream
                        // and as the input for the next block.
                        s0 = roundKeys[last + 0] ^ b0;
                        int b1 = sbox[u1 & 0xff] & 0xff ^ (sbox[u2 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[u3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u0 >>> 24] << 24;
                        s1 = roundKeys[last + 1] ^ b1;
                        int b2 = sbox[u2 & 0xff] & 0xff ^ (sbox[u3 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[u0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u1 >>> 24] << 24;
                        s2 = roundKeys[last + 2] ^ b2;
                        int b3 = sbox[u3 & 0xff] & 0xff ^ (sbox[u0 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[u1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u2 >>> 24] << 24;
                        s3 = roundKeys[last + 3] ^ b3;
                    }
                    step = 0;
                } catch (Exception e) {
                    break;
                }
                while (true) {
                    if (step == 0) {
                        // step becomes 3 before the XOR, so if the switch throws, continue skips
                        // to advancing index instead of retrying the same char.
                        step = 3;
                        try {
                            // each state word supplies its upper and lower half to two chars
                            switch (index % 8) {
                                // Example: with s0 = 0x12345678, chars[0] is XORed with 0x1234 and
                                // chars[1], through the compound assignment's narrowing to char,
                                // with 0x5678.
                                case 0:
                                    chars[index] = (char) (s0 >> 16 ^ chars[index]);
                                    break;
                                case 1:
                                    chars[index] ^= s0;
                                    break;
                                case 2:
                                    chars[index] = (char) (s1 >> 16 ^ chars[index]);
                                    break;
                                case 3:
                                    chars[index] ^= s1;
                                    break;
                                case 4:
                                    chars[index] = (char) (s2 >> 16 ^ chars[index]);
                                    break;
                                case 5:
                                    chars[index] ^= s2;
                                    break;
                                case 6:
                                    chars[index] = (char) (s3 >> 16 ^ chars[index]);
                                    break;
                                case 7:
                                    chars[index] ^= s3;
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            continue;
                        }
                    }
                    try {
                        // Moving index on is what brings the next multiple of 8 back to the block
                        // step that refreshes s0..s3.
                        step = index + 1;
                        index = step;
                        break;
                    } catch (Exception e) {
                    }
                }
            }
        }
        // The input String is untouched because toCharArray gave a separate array.
        return new String(chars);
    }

    /**
     * value << -distance works because Java uses only the low five bits of an int shift count, so
     * for distance 8 it shifts left by 24; example: 0x11223344 rotated by 8 gives 0x44112233.
     */
    private static final int rotateRight(int value, int distance) {
        int scratch = distance + value >> 24;
        return value >>> distance | value << -distance;
    }

    private static final long seed() {
        return 5922028123756921343L;
    }

    // stores in tables[7] the stack depth of the frame whose class and method name hash matches
    private static final void locateCallerFrame() {
        int failed = 0;
        while (true) {
            if (failed != 0) {
                // Reached only after an exception in the scan below; depth 3 is then stored as a
                // fixed default.
                tables[7] = 3;
                return;
            }
            try {
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                // Depth starts at 1, skipping the getStackTrace frame, and each frame is tested as
                // class name followed by method name, the same concatenation decryptString hashes.
                for (int depth = 1; depth < length; depth++) {
                    StringBuilder builder = new StringBuilder();
                    int appendFailed = 0;
                    frame: {
                        StringBuilder appended;
                        try {
                            while (true) {
                                if (appendFailed != 0) {
                                    // After a failed append, 4 is stored, but the check after the
                                    // frame block can still overwrite it with this depth if the
                                    // partial text matches.
                                    tables[7] = 4;
                                    break frame;
                                }
                                try {
                                    appended = builder.append(stackTrace[depth].getClassName())
                                            .append(stackTrace[depth].getMethodName());
                                    break;
                                } catch (Exception e) {
                                    appendFailed = 2;
                                }
                            }
                        } catch (Throwable e) {
                            // A Throwable other than Exception from the append is rethrown unless
                            // the partly built text already matches.
                            if (builder.toString().hashCode() != 1600576195) {
                                throw e;
                            }
                            tables[7] = depth;
                            return;
                        }
                        if (appended.toString().hashCode() == 1600576195) {
                            tables[7] = depth;
                            return;
                        }
                        continue;
                    }
                    if (builder.toString().hashCode() == 1600576195) {
                        tables[7] = depth;
                        return;
                    }
                }
            } catch (Exception e) {
                failed = 2;
                continue;
            }
            // If no frame matches, the scan ends here and tables[7] keeps what it held before.
            return;
        }
    }

    private static final void initTables() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] te0 = new int[256];
        int[] te1 = new int[256];
        int[] te2 = new int[256];
        int[] te3 = new int[256];
        int[] rcon = new int[30];
        int value = 1;
        // powers[n] is 3 to the n in GF(2^8): value ^ xtime(value) multiplies by 3, where xtime
        // shifts left and XORs 283 (0x11B) when bit 7 was set, keeping values under 256; the
        // sequence runs 1, 3, 5, 15, 17.
        for (int n = 0; n < 256; n++) {
            powers[n] = value;
            value ^= value << 1 ^ (value >>> 7) * 283;
        }
        // Zero has no inverse and is no power of 3, so its entry is set directly to the affine
        // constant 0x63.
        sbox[0] = 99;
        int built = 0;
        while (built == 0) {
            built = 1;
            try {
                for (int n = 0; n < 255; n++) {
                    // The inverse of 3^n is 3^(255-n); doubling the byte into two halves makes the
                    // right shifts by 4 to 7 act as left rotations by 4 to 1, giving the AES
                    // affine map.
                    int inverse = powers[255 - n];
                    int doubled = inverse | inverse << 8;
                    sbox[powers[n]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
                }
                for (int n = 0; n < 256; n++) {
                    int s = sbox[n] & 0xff;
                    // s2 is 2s in GF(2^8); column packs 2s, s, s and 3s from the low byte up, and
                    // te1 to te3 are this column rotated left by 8, 16 and 24 bits.
                    int s2 = s << 1 ^ (s >>> 7) * 283;
                    int column = (s << 8 ^ ((s ^ s2) << 24 ^ s << 16) ^ s2) & ~0;
                    te0[n] = column;
                    te1[n] = column << 8 | column >>> -8;
                    te2[n] = column << 16 | column >>> -16;
                    te3[n] = column >>> -24 | column << 24;
                }
                int r = 1;
                // rcon holds successive powers of 2 from 1; key expansion reads only entries 0 to
                // 9.
                for (int n = 0; n < 30; n++) {
                    rcon[n] = r;
                    r = (r >>> 7) * 283 ^ r << 1;
                }
            } catch (Exception e) {
                continue;
            }
            break;
        }
        // key bytes (placeholder values)
        byte[] key = new byte[16];
        int attempt = 0;
        try {
            while (true) {
                if (attempt != 0) {
                    key[8] = 0;
                    key[9] = 0;
                    key[10] = 0;
                    key[11] = 0;
                    break;
                }
                attempt = 1;
                try {
                    // The copy throws, so key[16] is not reached and the second loop pass sets
                    // bytes 8 to 11; the finally block sets bytes 12 to 15 on every path.
                    System.arraycopy(keyPrefix(mixSeed(seed()) ^ Long.MAX_VALUE - System.currentTimeMillis() >> 63 & 1L), 0, key, 0, 8);
                    key[16] = -1;
                    break;
                } catch (Exception e) {}
            }
        } finally {
            key[12] = 0;
            key[13] = 0;
            key[14] = 0;
            key[15] = 0;
        }
        // 44 words are the 11 four-word round keys AES-128 needs for 10 rounds.
        int[] roundKeys = new int[44];
        int pass = 0;
        expand: while (pass == 0) {
            pass++;
            int word = 0;
            int offset = 0;
            load: while (true) {
                int tried = 0;
                // The load loop re-enters here once per key word; once offset reaches 16 the
                // expansion below runs and break load ends it.
                while (true) {
                    if (tried == 0) {
                        tried = 2;
                        if (offset < 16) {
                            // Because + binds tighter than &, slot is ((word >> 2) * 4 + word) &
                            // 3, which equals word for words 0 to 3, the only ones loaded.
                            int slot = (word >> 2) * 4 + word & 3;
                            try {
                                roundKeys[slot] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8 | (key[offset + 2] & 0xff) << 16
                                        | key[offset + 3] << 24;
                                offset += 4;
                                word++;
                                break;
                            } catch (Exception e) {
                                continue;
                            }
                        }
                    }
                    int n = 4;
                    while (n < 44) {
                        // Every fourth word takes RotWord (a right rotation by 8, since byte 0 is
                        // the low byte), SubWord and a round constant; example: word 4 =
                        // SubWord(RotWord(w3)) ^ rcon[0] ^ w0.
                        int previous = (n - 1 >> 2) * 4 + (n - 1 & 3);
                        try {
                            int temp = roundKeys[previous];
                            if (n % 4 == 0) {
                                temp = subWord(sbox, rotateRight(temp, 8)) ^ rcon[n / 4 - 1];
                            }
                            roundKeys[(n >> 2) * 4 + (n & 3)] = temp ^ roundKeys[(n - 4 >> 2) * 4 + (n - 4 & 3)];
                            n++;
                        } catch (Exception e) {
                            // pass is already 1, so continuing expand ends the loop with the words
                            // built so far.
                            continue expand;
                        }
                    }
                    break load;
                }
            }
            break;
        }
        int[] nonce = new int[4];
        Object[] state = new Object[8];
        state[0] = sbox;
        state[1] = te0;
        state[2] = te1;
        state[3] = te2;
        state[4] = te3;
        state[5] = roundKeys;
        state[6] = nonce;
        // tables must be set before locateCallerFrame, which writes slot 7 into it; once set,
        // decryptString's null test skips initialisation on later calls.
        tables = state;
        locateCallerFrame();
    }
}
