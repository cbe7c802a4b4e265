/*
 * Decodes strings with a keystream from a table-driven AES-128 cipher run in output-feedback
 * style. On the first decrypt call, init builds the S-box, four round tables, round constants and
 * a 44-word key schedule, and stores them with an IV array in the shared static tables array.
 * locateCallerFrame then stores a stack depth in slot 7. Each decrypt hashes the class and method
 * name found at that depth, XORs the hash into the IV words to form the first block, re-encrypts
 * the block every eight characters and XORs its halves into the characters. Since XOR undoes
 * itself, the same call from the same caller also encodes.
 */
package com.dorbefen.locationmanager.settings;

public class StringDecoder {
    // S-box, round tables, expanded key, IV words and caller stack depth.
    private static Object[] tables;

    private static final long key() {
        return 2661714591839907548L;
    }

    /**
     * Long division by zero always throws ArithmeticException, so the catch runs, attempt is
     * already 1 and the loop ends after one pass; the result is then the sum of the two constants,
     * whatever id is.
     */
    private static final long mix(long id) {
        long result = -9154566000558213997L;
        long shifted = -9154566000558213997L + id >> 24;
        int attempt = 0;
        while (attempt == 0) {
            attempt++;
            long zero = id - id;
            try {
                long quotient = id / zero;
            } catch (Exception e) {
                continue;
            }
            return result;
        }
        result = -9154566000558213997L + -636664124973730007L;
        return result;
    }

    // Stores in tables[7] the stack depth of the frame whose class and method name match the expected hash.
    private static final void locateCallerFrame() {
        // If an exception escapes the scan, failed is set and the next loop pass stores 3 in place
        // of a matched depth.
        int failed = 0;
        while (true) {
            if (failed != 0) {
                tables[7] = 3;
                return;
            }
            try {
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                // The scan starts at index 1, skipping the getStackTrace frame itself; class and
                // method name are joined with no separator, and the first match wins.
                for (int index = 1; index < length; index++) {
                    StringBuilder builder = new StringBuilder();
                    int appendFailed = 0;
                    frame: {
                        StringBuilder frameName;
                        try {
                            while (true) {
                                // If appending this frame's names threw, 4 is stored and the
                                // labelled block is left, so the hash test below runs on whatever
                                // was appended.
                                if (appendFailed != 0) {
                                    tables[7] = 4;
                                    break frame;
                                }
                                try {
                                    frameName = builder.append(stackTrace[index].getClassName())
                                            .append(stackTrace[index].getMethodName());
                                    break;
                                } catch (Exception e) {
                                    appendFailed = 2;
                                }
                            }
                        } catch (Throwable e) {
                            if (builder.toString().hashCode() != 2047369418) {
                                throw e;
                            }
                            tables[7] = index;
                            return;
                        }
                        if (frameName.toString().hashCode() == 2047369418) {
                            tables[7] = index;
                            return;
                        }
                        continue;
                    }
                    if (builder.toString().hashCode() == 2047369418) {
                        tables[7] = index;
                        return;
                    }
                }
            } catch (Exception e) {
                failed = 2;
                continue;
            }
            return;
        }
    }

    private static final byte[] emptyBytes(long seed) {
        return new byte[]{};
    }

    // Builds the S-box, the round tables and the expanded key.
    private static final void init() {
        // powers holds successive powers of 3 in the AES field: each step computes value ^
        // xtime(value), where (value >>> 7) * 283 XORs in 0x11B whenever bit 7 is set, keeping the
        // value within a byte.
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] te0 = new int[256];
        int[] te1 = new int[256];
        int[] te2 = new int[256];
        int[] te3 = new int[256];
        int[] rcon = new int[30];
        int value = 1;
        for (int index = 0; index < 256; index++) {
            powers[index] = value;
            value ^= value << 1 ^ (value >>> 7) * 283;
        }
        // Zero has no field inverse, so its entry is set directly to the affine constant 0x63.
        sbox[0] = 99;
        int attempt = 0;
        while (attempt == 0) {
            attempt = 1;
            try {
                for (int index = 0; index < 255; index++) {
                    // The inverse of 3^index is 3^(255 - index), so each pass maps an element to
                    // its inverse and then applies the affine step.
                    int x = powers[255 - index];
                    // Copying x into the next byte makes the right shifts by 4, 5, 6 and 7, cut to
                    // a byte by the cast, equal left rotations by 4, 3, 2 and 1, which is the AES
                    // affine transform.
                    int doubled = x | x << 8;
                    sbox[powers[index]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
                }
                for (int index = 0; index < 256; index++) {
                    int x = sbox[index] & 0xff;
                    int x2 = x << 1 ^ (x >>> 7) * 283;
                    // Each column packs bytes little-endian as 2x, x, x, 3x from low to high; x2
                    // is x doubled in the field and x ^ x2 is 3x.
                    int column = (x << 8 ^ ((x ^ x2) << 24 ^ x << 16) ^ x2) & ~0;
                    te0[index] = column;
                    // A shift by -8 uses only the low five bits and so equals >>> 24, making te1,
                    // te2 and te3 the column rotated left by 8, 16 and 24 bits.
                    te1[index] = column << 8 | column >>> -8;
                    te2[index] = column << 16 | column >>> -16;
                    te3[index] = column >>> -24 | column << 24;
                }
                int round = 1;
                for (int index = 0; index < 30; index++) {
                    rcon[index] = round;
                    // Each constant doubles the previous one in the field: 1, 2, 4 up to 0x80,
                    // then 0x100 ^ 283 gives 0x1B; key expansion reads only the first ten.
                    round = (round >>> 7) * 283 ^ round << 1;
                }
            } catch (Exception e) {
                continue;
            }
            break;
        }
        // emptyBytes returns a zero-length array, so copying 8 bytes from it throws
        // IndexOutOfBoundsException. The catch swallows it, and the loop's second pass, with retry
        // already 1, writes bytes 8 to 11 and leaves; the finally writes bytes 12 to 15 on exit.
        byte[] key = new byte[16];
        int retry = 0;
        try {
            while (true) {
                if (retry != 0) {
                    key[8] = 0;
                    key[9] = 0;
                    key[10] = 0;
                    key[11] = 0;
                    break;
                }
                retry = 1;
                try {
                    System.arraycopy(emptyBytes(mix(key()) ^ Long.MAX_VALUE - System.currentTimeMillis() >> 63 & 1L), 0, key, 0, 8);
                    key[16] = 0;
                    break;
                } catch (Exception e) {}
            }
        } finally {
            key[12] = 0;
            key[13] = 0;
            key[14] = 0;
            key[15] = 0;
        }
        int[] roundKeys = new int[44];
        int pass = 0;
        expansion: while (pass == 0) {
            pass++;
            int word = 0;
            int offset = 0;
            words: while (true) {
                int step = 0;
                while (true) {
                    if (step == 0) {
                        step = 2;
                        if (offset < 16) {
                            // Since + binds tighter than &, this is ((word >> 2) * 4 + word) & 3,
                            // which for the four words loaded here, 0 to 3, equals word.
                            int slot = (word >> 2) * 4 + word & 3;
                            try {
                                // Bytes are packed little-endian; the top byte needs no mask
                                // because its sign-extended bits shift out past bit 31.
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
                    // With the sixteen key bytes loaded as words 0 to 3, words 4 to 43 are
                    // derived, giving eleven four-word round keys for ten rounds.
                    int index = 4;
                    while (index < 44) {
                        int previous = (index - 1 >> 2) * 4 + (index - 1 & 3);
                        try {
                            int temp = roundKeys[previous];
                            // Every fourth word gets RotWord, which for little-endian words is a
                            // right rotation by 8, then SubWord and a round constant: index 4 uses
                            // rcon[0] = 1 and index 40 uses rcon[9]. Each word is then XORed with
                            // the word four places back.
                            if (index % 4 == 0) {
                                temp = subWord(sbox, rotateRight(temp, 8)) ^ rcon[index / 4 - 1];
                            }
                            roundKeys[(index >> 2) * 4 + (index & 3)] = temp ^ roundKeys[(index - 4 >> 2) * 4 + (index - 4 & 3)];
                            index++;
                        } catch (Exception e) {
                            // pass is already 1, so continuing the labelled loop ends the
                            // expansion rather than retrying it.
                            continue expansion;
                        }
                    }
                    break words;
                }
            }
            break;
        }
        int[] iv = new int[4];
        Object[] state = new Object[8];
        state[0] = sbox;
        state[1] = te0;
        state[2] = te1;
        state[3] = te2;
        state[4] = te3;
        state[5] = roundKeys;
        state[6] = iv;
        // tables is assigned before locateCallerFrame runs because that method writes its slot 7,
        // which is left unset here.
        tables = state;
        locateCallerFrame();
    }

    /**
     * Each byte of word goes through the S-box. Indices are masked to 0-255, so with the 256-byte
     * sbox from init the first try returns. The low three bytes are masked to undo sign extension,
     * while the top byte's sign bits shift out. Example: 0x00000001 maps byte 0 through sbox[1]
     * and the three zero bytes through sbox[0].
     */
    private static final int subWord(byte[] sbox, int word) {
        int fallback = 0;
        int result = sbox[10] << 16;
        int attempt = 0;
        while (attempt == 0) {
            attempt = 3;
            int low = word & 0xff;
            try {
                int lower = sbox[low] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16;
                result = sbox[word >> 24 & 0xff] << 24 | lower;
                return result;
            } catch (Throwable e) {}
        }
        while (fallback == 0) {
            fallback = 2;
            int masked = word & 0x7f;
            try {
                return sbox[masked] >> 8;
            } catch (Throwable e) {}
        }
        return result;
    }

    // Decodes a string with an AES-based keystream seeded from the calling class and method name.
    static final String decrypt(Object encoded) {
        // init runs only while tables is null, so the first call builds the tables and fixes the
        // caller depth for every later call.
        if (tables == null) {
            init();
        }
        // Because the block is seeded from the hash of class name plus method name at the stored
        // depth, the same encoded text gives different output from different call sites.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int callerHash = (stackTrace[((Integer) tables[7]).intValue()].getClassName()
                + stackTrace[((Integer) tables[7]).intValue()].getMethodName()).hashCode();
        int[] iv = (int[]) tables[6];
        int block0 = callerHash ^ iv[0];
        int block1 = callerHash ^ iv[1];
        int block2 = callerHash ^ iv[2];
        int block3 = callerHash ^ iv[3];
        int[] roundKeys = (int[]) tables[5];
        int[] te0 = (int[]) tables[1];
        int[] te1 = (int[]) tables[2];
        int[] te2 = (int[]) tables[3];
        int[] te3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        // toCharArray returns a fresh array, so the XOR works in place on a copy and the passed
        // string stays unchanged; a non-String argument throws ClassCastException.
        char[] chars = ((String) encoded).toCharArray();
        outer: for (int pass = 0; pass == 0; pass = 1) {
            int length;
            int position;
            Exception failure;
            try {
                length = chars.length;
                position = 0;
            } catch (Exception caught) {
                failure = caught;
                continue;
            }
            while (true) {
                int next;
                try {
                    if (position >= length) {
                        break outer;
                    }
                    // A new 128-bit keystream block is made before characters 0, 8, 16 and so on
                    // by encrypting the previous block, so the first block is the encrypted
                    // hash-and-IV block.
                    if (position % 8 == 0) {
                        int s0 = block0 ^ roundKeys[0];
                        int s1 = block1 ^ roundKeys[1];
                        int s2 = block2 ^ roundKeys[2];
                        int s3 = roundKeys[3] ^ block3;
                        int round;
                        // Each pass runs two rounds, t from s and then s from t, as round goes 4,
                        // 12, 20, 28 and leaves at 36 after eight rounds. With the whitening from
                        // keys 0 to 3 and the two rounds below, that makes ten.
                        for (round = 4; round < 36; round += 4) {
                            int t0 = te0[s0 & 0xff] ^ te1[s1 >> 8 & 0xff] ^ te2[s2 >> 16 & 0xff] ^ te3[s3 >>> 24]
                                    ^ roundKeys[round];
                            int t1 = te0[s1 & 0xff] ^ te1[s2 >> 8 & 0xff] ^ te2[s3 >> 16 & 0xff] ^ te3[s0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int t2 = te0[s2 & 0xff] ^ te1[s3 >> 8 & 0xff] ^ te2[s0 >> 16 & 0xff] ^ te3[s1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int t3 = te0[s3 & 0xff] ^ te1[s0 >> 8 & 0xff] ^ te2[s1 >> 16 & 0xff] ^ te3[s2 >>> 24]
                                    ^ roundKeys[round + 3];
                            round += 4;
                            s0 = te0[t0 & 0xff] ^ te1[t1 >> 8 & 0xff] ^ te2[t2 >> 16 & 0xff] ^ te3[t3 >>> 24]
                                    ^ roundKeys[round];
                            int mixed = te0[t1 & 0xff] ^ te1[t2 >> 8 & 0xff] ^ te2[t3 >> 16 & 0xff] ^ te3[t0 >>> 24];
                            s1 = roundKeys[round + 1] ^ mixed;
                            s2 = te0[t2 & 0xff] ^ te1[t3 >> 8 & 0xff] ^ te2[t0 >> 16 & 0xff] ^ te3[t1 >>> 24]
                                    ^ roundKeys[round + 2];
                            s3 = te0[t3 & 0xff] ^ te1[t0 >> 8 & 0xff] ^ te2[t1 >> 16 & 0xff] ^ te3[t2 >>> 24]
                                    ^ roundKeys[round + 3];
                        }
                        // The ninth round uses round keys 36 to 39; the tenth, at finalRound 40,
                        // uses only the S-box and byte shifting with no column mixing.
                        int t0 = te0[s0 & 0xff] ^ te1[s1 >> 8 & 0xff] ^ te2[s2 >> 16 & 0xff] ^ te3[s3 >>> 24]
                                ^ roundKeys[round];
                        int t1 = te0[s1 & 0xff] ^ te1[s2 >> 8 & 0xff] ^ te2[s3 >> 16 & 0xff] ^ te3[s0 >>> 24]
                                ^ roundKeys[round + 1];
                        int t2 = te0[s2 & 0xff] ^ te1[s3 >> 8 & 0xff] ^ te2[s0 >> 16 & 0xff] ^ te3[s1 >>> 24]
                                ^ roundKeys[round + 2];
                        int t3 = te0[s3 & 0xff] ^ te1[s0 >> 8 & 0xff] ^ te2[s1 >> 16 & 0xff] ^ te3[s2 >>> 24]
                                ^ roundKeys[round + 3];
                        int finalRound = round + 4;
                        // Lower bytes are masked after the S-box lookup, while the top byte's sign
                        // bits shift out of the int.
                        int sub0 = sbox[t0 & 0xff] & 0xff ^ (sbox[t1 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t3 >>> 24] << 24;
                        block0 = roundKeys[finalRound + 0] ^ sub0;
                        int sub1 = sbox[t1 & 0xff] & 0xff ^ (sbox[t2 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t0 >>> 24] << 24;
                        block1 = roundKeys[finalRound + 1] ^ sub1;
                        int sub2 = sbox[t2 & 0xff] & 0xff ^ (sbox[t3 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t1 >>> 24] << 24;
                        block2 = roundKeys[finalRound + 2] ^ sub2;
                        int sub3 = sbox[t3 & 0xff] & 0xff ^ (sbox[t0 >> 8 & 0xff] & 0xff) << 8
                                ^ (sbox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t2 >>> 24] << 24;
                        block3 = roundKeys[finalRound + 3] ^ sub3;
                    }
                    next = 0;
                } catch (Exception caught) {
                    failure = caught;
                    break;
                }
                while (true) {
                    Exception stepFailure;
                    if (next == 0) {
                        next = 3;
                        try {
                            // Each block word supplies two characters: the even slot takes its
                            // high 16 bits and the odd slot its low 16 bits, with the char cast or
                            // compound ^= dropping the rest. Example: position 9 is slot 1 of the
                            // second block and XORs in the low half of block0.
                            switch (position % 8) {
                                case 0:
                                    chars[position] = (char) (block0 >> 16 ^ chars[position]);
                                    break;
                                case 1:
                                    chars[position] ^= block0;
                                    break;
                                case 2:
                                    chars[position] = (char) (block1 >> 16 ^ chars[position]);
                                    break;
                                case 3:
                                    chars[position] ^= block1;
                                    break;
                                case 4:
                                    chars[position] = (char) (block2 >> 16 ^ chars[position]);
                                    break;
                                case 5:
                                    chars[position] ^= block2;
                                    break;
                                case 6:
                                    chars[position] = (char) (block3 >> 16 ^ chars[position]);
                                    break;
                                case 7:
                                    chars[position] ^= block3;
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception caught) {
                            stepFailure = caught;
                            continue;
                        }
                    }
                    try {
                        next = position + 1;
                        position = next;
                        break;
                    } catch (Exception caught) {
                        stepFailure = caught;
                    }
                }
            }
        }
        // Builds the result from the XORed copy, with one output character for each input
        // character.
        return new String(chars);
    }

    /**
     * A negative shift uses its low five bits, so value << -distance equals value << (32 -
     * distance); rotateRight(0x11223344, 8) gives 0x44112233.
     */
    private static final int rotateRight(int value, int distance) {
        int mixed = distance + value >> 24;
        return value >>> distance | value << -distance;
    }
}
