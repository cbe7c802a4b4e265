/*
 * Decodes string constants by XORing their characters with a keystream from an AES-128-style block
 * cipher whose tables are all computed here. On the first decrypt call, initTables derives the
 * S-box, four round tables, the round constants and the 44-word key schedule. It stores them with
 * four seed words in the shared tables array, then initStackKey records in slot 7 the stack depth
 * from which decrypt later reads its caller. Each decrypt starts its block from the hash of the
 * calling class and method name XORed with the seed, so the same input decodes differently at
 * different call sites. Applying the transform twice from one call site restores the input.
 */
package com.dorbefen.locationmanager.geofence;

public class StringDecoder {
    /**
     * Filled by initTables. Slot 0 is the S-box, 1 to 4 the rotated round tables, 5 the round
     * keys, 6 the seed words and 7 the boxed frame index from initStackKey. It stays null until
     * the first decrypt call.
     */
    private static Object[] tables;

    /**
     * Rotates right: the first branch always runs, and the negative shift works because Java masks
     * int shift distances to five bits, so value << -8 equals value << 24. With words stored
     * little-endian, rotating right by 8 moves byte 1 into byte 0, the order the key schedule's
     * rotate step needs. Example: 0x11223344 becomes 0x44112233.
     */
    private static final int rotateRight(int value, int distance) {
        int unused = 0;
        int original = value;
        int result = distance;
        int mixed = result + original >> 24;
        if (0 == 0) {
            int flag = 3;
            result = value >>> distance | value << -distance;
        } else {
            Object placeholder = null;
            int flag = 0;
            if (flag == 0) {
                flag++;
                result = original + mixed;
            } else {
                Object other = null;
            }
        }
        return result;
    }

    /**
     * Substitutes each byte of the word through the S-box without moving it. The top byte needs no
     * 0xff mask because the shift by 24 pushes its sign-extended bits out of the int.
     */
    private static final int subWord(byte[] sBox, int word) {
        int unused = 0;
        int result = sBox[10] << 16;
        int attempt = 0;
        Throwable failure = null;
        while (true) {
            if (attempt != 0) {
                Throwable lastFailure = failure;
                int retry = 0;
                Throwable retryFailure = null;
                while (retry == 0) {
                    try {
                        retry = 2;
                        return sBox[word & 0x7f] >> 8;
                    } catch (Throwable caught) {
                        retryFailure = caught;
                    }
                }
                Throwable finalFailure = retryFailure;
                return result;
            }
            try {
                attempt = 3;
                result = sBox[word & 0xff] & 0xff | (sBox[word >> 8 & 0xff] & 0xff) << 8 | (sBox[word >> 16 & 0xff] & 0xff) << 16
                        | sBox[word >> 24 & 0xff] << 24;
                return result;
            } catch (Throwable caught) {
                failure = caught;
            }
        }
    }

    private static final byte[] longToBytes(long value) {
        return new byte[]{};
    }

    private static final long mixLong(long value) {
        int unused = 0;
        long copy = value;
        long result = -3491558408512642603L;
        long shifted = result + copy >> 24;
        int attempt = 0;
        Exception failure = null;
        while (true) {
            if (attempt != 0) {
                Exception lastFailure = failure;
                int step = 0;
                if (step == 0) {
                    step += 3;
                    result += 5538574864054781756L;
                } else {
                    Object placeholder = null;
                }
                return result;
            }
            try {
                attempt++;
                long quotient = value / (value - copy);
            } catch (Exception caught) {
                failure = caught;
                continue;
            }
            return result;
        }
    }

    private static final long seedConstant() {
        return 7237253407008397772L;
    }

    // Name is kept: initStackKey locates this frame by the hash of its class and method name.
    private static final void initTables() {
        int unused = 0;
        int spare = 0;
        // Powers of the generator 3 in GF(2^8), modulo the polynomial 0x11B (283), serve as a log
        // table: since 3 has order 255, powers[255 - i] is the multiplicative inverse of
        // powers[i].
        int[] powers = new int[256];
        byte[] sBox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        long maxValue = Long.MAX_VALUE;
        int power = 1;
        for (int index = 0; index < 256; index++) {
            powers[index] = power;
            // Multiplies by 3. The shift doubles the value, XORing (power >>> 7) * 283 clears bit
            // 8 and reduces when the top bit was set, and the outer XOR adds the original.
            // Example: 1, 3, 5, 15, 17.
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        // Zero has no inverse, so its entry is set directly to the affine constant 0x63.
        sBox[0] = 99;
        int attempt = 0;
        Exception failure = null;
        while (true) {
            if (attempt != 0) {
                Exception lastFailure = failure;
                break;
            }
            try {
                attempt = 1;
                for (int index = 0; index < 255; index++) {
                    int inverse = powers[255 - index];
                    // Copying the byte into bits 8 to 15 lets the right shifts by 7, 6, 5 and 4
                    // act as left rotations by 1 to 4 within the low byte, and the byte cast drops
                    // the high bits. Example: index 0 gives inverse 1 and doubled 0x0101, whose
                    // shifted terms XOR to 0x1E. Then 0x0101 ^ 0x1E ^ 0x63 truncates to 0x7C, so
                    // sBox[1] = 0x7C.
                    int doubled = inverse | inverse << 8;
                    sBox[powers[index]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
                }
                for (int index = 0; index < 256; index++) {
                    int substituted = sBox[index] & 0xff;
                    int times2 = substituted << 1 ^ (substituted >>> 7) * 283;
                    // Packs one MixColumns column little-endian: 2s in the low byte, then s, then
                    // s, and 3s (s ^ 2s) in the top byte.
                    int column = ((substituted ^ times2) << 24 ^ substituted << 16 ^ substituted << 8 ^ times2) & ~0;
                    table0[index] = column;
                    // The other tables are the same column rotated left by 8, 16 and 24 bits, so a
                    // single lookup per state byte covers every row position. The negative right
                    // shifts again rely on five-bit masking.
                    table1[index] = column << 8 | column >>> -8;
                    table2[index] = column << 16 | column >>> -16;
                    table3[index] = column << 24 | column >>> -24;
                }
                int roundConstant = 1;
                // Successive doublings in GF(2^8): 1, 2, 4 up to 0x80, then 0x1B and 0x36. The
                // ten-round schedule reads only the first ten.
                for (int index = 0; index < 30; index++) {
                    roundConstants[index] = roundConstant;
                    roundConstant = roundConstant << 1 ^ (roundConstant >>> 7) * 283;
                }
            } catch (Exception caught) {
                failure = caught;
                continue;
            }
            break;
        }
        // Filled in up to three parts. The first pass copies bytes 0 to 7, an exception there
        // leads to a second pass that writes bytes 8 to 11, and the finally block always writes
        // bytes 12 to 15.
        byte[] key = new byte[16];
        int keyAttempt = 0;
        Exception keyFailure = null;
        try {
            while (true) {
                if (keyAttempt != 0) {
                    Exception lastFailure = keyFailure;
                    Exception reported = lastFailure;
                    key[8] = 100;
                    key[9] = 111;
                    key[10] = -29;
                    key[11] = -95;
                    break;
                }
                try {
                    keyAttempt = 1;
                    System.arraycopy(longToBytes(mixLong(seedConstant()) ^ maxValue - System.currentTimeMillis() >> 63 & 1L), 0, key, 0, 8);
                    key[16] = -52;
                    break;
                } catch (Exception caught) {
                    keyFailure = caught;
                }
            }
        } finally {
            key[12] = 10;
            key[13] = 56;
            key[14] = -103;
            key[15] = -52;
        }
        // Four 32-bit key words give Nk + 6 = 10 rounds and 44 round-key words: four per round
        // plus the initial key.
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        int expandAttempt = 0;
        Exception expandFailure = null;
        expand: while (true) {
            if (expandAttempt != 0) {
                Exception lastFailure = expandFailure;
                break;
            }
            int wordIndex;
            int byteIndex;
            try {
                expandAttempt++;
                wordIndex = 0;
                byteIndex = 0;
            } catch (Exception caught) {
                expandFailure = caught;
                continue;
            }
            // Each pass of this loop copies four key bytes little-endian into the next word and
            // breaks out to run again. Once byteIndex reaches 16, the pass falls through to the
            // expansion below and then leaves the loop.
            fill: while (true) {
                int stage = 0;
                Exception stageFailure = null;
                try {
                    while (true) {
                        if (stage == 0) {
                            try {
                                stage = 2;
                                if (byteIndex < 16) {
                                    roundKeys[(wordIndex >> 2) * 4 + wordIndex & 3] = key[byteIndex] & 0xff | (key[byteIndex + 1] & 0xff) << 8
                                            | (key[byteIndex + 2] & 0xff) << 16 | key[byteIndex + 3] << 24;
                                    byteIndex += 4;
                                    wordIndex++;
                                    break;
                                }
                            } catch (Exception caught) {
                                stageFailure = caught;
                                continue;
                            }
                        } else {
                            Exception lastFailure = stageFailure;
                        }
                        int totalWords = rounds + 1 << 2;
                        // Each new word is the word four positions back XORed with the previous
                        // word. At every fourth position, the previous word is first rotated,
                        // substituted and XORed with the next round constant. (p >> 2) * 4 + (p &
                        // 3) equals p.
                        for (int position = keyWords; position < totalWords; position++) {
                            int temp = roundKeys[(position - 1 >> 2) * 4 + (position - 1 & 3)];
                            if (position % keyWords == 0) {
                                temp = subWord(sBox, rotateRight(temp, 8)) ^ roundConstants[position / keyWords - 1];
                            } else if (keyWords > 6 && position % keyWords == 4) {
                                temp = subWord(sBox, temp);
                            }
                            roundKeys[(position >> 2) * 4 + (position & 3)] = roundKeys[(position - keyWords >> 2) * 4 + (position - keyWords & 3)] ^ temp;
                        }
                        break fill;
                    }
                } catch (Exception caught) {
                    expandFailure = caught;
                    continue expand;
                }
            }
            break;
        }
        // Fixed words that, XORed with the caller's hash, form the first input block in decrypt.
        int[] seed = new int[4];
        seed[0] = 1419649997;
        seed[1] = 539699734;
        seed[2] = 592983583;
        seed[3] = 150752728;
        Object[] state = new Object[8];
        state[0] = sBox;
        state[1] = table0;
        state[2] = table1;
        state[3] = table2;
        state[4] = table3;
        state[5] = roundKeys;
        state[6] = seed;
        // Must be assigned before initStackKey runs, because that method writes slot 7 of this
        // array.
        tables = state;
        initStackKey();
    }

    /**
     * Walks this thread's stack from index 1, hashing each frame's class name followed by its
     * method name, and stores the index of the first frame whose hash equals the fixed target.
     * decrypt reads the frame at this same index from its own trace. Fallback values are 4 when
     * building a frame's name fails and 3 when the outer attempt fails.
     */
    private static final void initStackKey() {
        int unused = 0;
        int spare = 0;
        int attempt = 0;
        Exception failure = null;
        while (true) {
            if (attempt != 0) {
                Exception lastFailure = failure;
                tables[7] = 3;
                return;
            }
            try {
                attempt = 2;
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                int length = stackTrace.length;
                int targetHash = -814164948;
                for (int frame = 1; frame < length; frame++) {
                    StringBuilder builder = new StringBuilder();
                    int step = 0;
                    Exception stepFailure = null;
                    try {
                        while (true) {
                            if (step != 0) {
                                Exception lastFailure = stepFailure;
                                Exception reported = lastFailure;
                                tables[7] = 4;
                                break;
                            }
                            try {
                                step = 2;
                                builder = builder.append(stackTrace[frame].getClassName())
                                        .append(stackTrace[frame].getMethodName());
                                break;
                            } catch (Exception caught) {
                                stepFailure = caught;
                            }
                        }
                    } finally {
                        // Runs in finally, so the compared string is whatever was built even after
                        // a failed append. A match returns at once and leaves later frames
                        // unexamined.
                        if (builder.toString().hashCode() == targetHash) {
                            tables[7] = frame;
                            return;
                        }
                    }
                }
            } catch (Exception caught) {
                failure = caught;
                continue;
            }
            return;
        }
    }

    // Decodes a string constant; the key depends on the calling class and method.
    static final String decrypt(Object encoded) {
        int unused = 0;
        int spare = 0;
        // Tables are built on the first call; later calls reuse them.
        if (tables == null) {
            initTables();
        }
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // The per-call key is the hash of the class plus method name at the recorded depth, XORed
        // into every seed word. Example: a hash h gives the starting block h ^ seed[0], h ^
        // seed[1], h ^ seed[2], h ^ seed[3].
        int hashCode = (stackTrace[((Integer) tables[7]).intValue()].getClassName()
                + stackTrace[((Integer) tables[7]).intValue()].getMethodName()).hashCode();
        int[] seed = (int[]) tables[6];
        int block0 = hashCode ^ seed[0];
        int block1 = hashCode ^ seed[1];
        int block2 = hashCode ^ seed[2];
        int block3 = hashCode ^ seed[3];
        int[] roundKeys = (int[]) tables[5];
        int[] table0 = (int[]) tables[1];
        int[] table1 = (int[]) tables[2];
        int[] table2 = (int[]) tables[3];
        int[] table3 = (int[]) tables[4];
        byte[] sBox = (byte[]) tables[0];
        // toCharArray returns a fresh array, so the encoded String itself is left unchanged.
        char[] chars = ((String) encoded).toCharArray();
        int attempt = 0;
        Exception failure = null;
        while (true) {
            if (attempt == 0) {
                try {
                    attempt = 1;
                    int length = chars.length;
                    int index = 0;
                    while (index < length) {
                        // Every eight characters, the block is enciphered once and the output
                        // replaces it (output feedback). One 128-bit block thus covers eight
                        // 16-bit chars.
                        if (index % 8 == 0) {
                            int scratch0 = 0;
                            int scratch1 = 0;
                            int scratch2 = 0;
                            int scratch3 = 0;
                            int state0 = block0 ^ roundKeys[0];
                            int state1 = block1 ^ roundKeys[1];
                            int state2 = block2 ^ roundKeys[2];
                            int state3 = block3 ^ roundKeys[3];
                            int round;
                            int nextRound;
                            // Each pass performs two full rounds, using keys at round and at round
                            // + 4. round takes the values 4, 12, 20 and 28 for eight rounds and
                            // leaves the loop at 36.
                            for (round = 4; round < 36; round = nextRound + 4) {
                                int temp0 = table0[state0 & 0xff] ^ table1[state1 >> 8 & 0xff] ^ table2[state2 >> 16 & 0xff]
                                        ^ table3[state3 >>> 24] ^ roundKeys[round];
                                int temp1 = table0[state1 & 0xff] ^ table1[state2 >> 8 & 0xff] ^ table2[state3 >> 16 & 0xff]
                                        ^ table3[state0 >>> 24] ^ roundKeys[round + 1];
                                int temp2 = table0[state2 & 0xff] ^ table1[state3 >> 8 & 0xff] ^ table2[state0 >> 16 & 0xff]
                                        ^ table3[state1 >>> 24] ^ roundKeys[round + 2];
                                int temp3 = table0[state3 & 0xff] ^ table1[state0 >> 8 & 0xff] ^ table2[state1 >> 16 & 0xff]
                                        ^ table3[state2 >>> 24] ^ roundKeys[round + 3];
                                nextRound = round + 4;
                                state0 = table0[temp0 & 0xff] ^ table1[temp1 >> 8 & 0xff] ^ table2[temp2 >> 16 & 0xff] ^ table3[temp3 >>> 24]
                                        ^ roundKeys[nextRound];
                                state1 = table0[temp1 & 0xff] ^ table1[temp2 >> 8 & 0xff] ^ table2[temp3 >> 16 & 0xff] ^ table3[temp0 >>> 24]
                                        ^ roundKeys[nextRound + 1];
                                state2 = table0[temp2 & 0xff] ^ table1[temp3 >> 8 & 0xff] ^ table2[temp0 >> 16 & 0xff] ^ table3[temp1 >>> 24]
                                        ^ roundKeys[nextRound + 2];
                                state3 = table0[temp3 & 0xff] ^ table1[temp0 >> 8 & 0xff] ^ table2[temp1 >> 16 & 0xff] ^ table3[temp2 >>> 24]
                                        ^ roundKeys[nextRound + 3];
                            }
                            // Ninth round, with keys 36 to 39.
                            int temp0 = table0[state0 & 0xff] ^ table1[state1 >> 8 & 0xff] ^ table2[state2 >> 16 & 0xff] ^ table3[state3 >>> 24]
                                    ^ roundKeys[round];
                            int temp1 = table0[state1 & 0xff] ^ table1[state2 >> 8 & 0xff] ^ table2[state3 >> 16 & 0xff] ^ table3[state0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int temp2 = table0[state2 & 0xff] ^ table1[state3 >> 8 & 0xff] ^ table2[state0 >> 16 & 0xff] ^ table3[state1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int temp3 = table0[state3 & 0xff] ^ table1[state0 >> 8 & 0xff] ^ table2[state1 >> 16 & 0xff] ^ table3[state2 >>> 24]
                                    ^ roundKeys[round + 3];
                            int lastRound = round + 4;
                            // Final round: the plain S-box without MixColumns and keys 40 to 43,
                            // the last of the 44 words. Bytes come from shifted columns, as
                            // ShiftRows requires.
                            block0 = sBox[temp0 & 0xff] & 0xff ^ (sBox[temp1 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sBox[temp2 >> 16 & 0xff] & 0xff) << 16 ^ sBox[temp3 >>> 24] << 24 ^ roundKeys[lastRound + 0];
                            block1 = sBox[temp1 & 0xff] & 0xff ^ (sBox[temp2 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sBox[temp3 >> 16 & 0xff] & 0xff) << 16 ^ sBox[temp0 >>> 24] << 24 ^ roundKeys[lastRound + 1];
                            block2 = sBox[temp2 & 0xff] & 0xff ^ (sBox[temp3 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sBox[temp0 >> 16 & 0xff] & 0xff) << 16 ^ sBox[temp1 >>> 24] << 24 ^ roundKeys[lastRound + 2];
                            block3 = sBox[temp3 & 0xff] & 0xff ^ (sBox[temp0 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sBox[temp1 >> 16 & 0xff] & 0xff) << 16 ^ sBox[temp2 >>> 24] << 24 ^ roundKeys[lastRound + 3];
                        }
                        int step = 0;
                        Exception stepFailure = null;
                        while (true) {
                            if (step == 0) {
                                try {
                                    step = 3;
                                    // Each char is XORed with one 16-bit half of the block: the
                                    // high half at even offsets and the low half at odd offsets,
                                    // through block0 to block3. Example: in a ten-char string,
                                    // chars 8 and 9 use the high and low halves of block0 from the
                                    // second output block.
                                    switch (index % 8) {
                                        case 0:
                                            chars[index] = (char) (block0 >> 16 ^ chars[index]);
                                            break;
                                        case 1:
                                            chars[index] = (char) (block0 ^ chars[index]);
                                            break;
                                        case 2:
                                            chars[index] = (char) (block1 >> 16 ^ chars[index]);
                                            break;
                                        case 3:
                                            chars[index] = (char) (block1 ^ chars[index]);
                                            break;
                                        case 4:
                                            chars[index] = (char) (block2 >> 16 ^ chars[index]);
                                            break;
                                        case 5:
                                            chars[index] = (char) (block2 ^ chars[index]);
                                            break;
                                        case 6:
                                            chars[index] = (char) (block3 >> 16 ^ chars[index]);
                                            break;
                                        case 7:
                                            chars[index] = (char) (block3 ^ chars[index]);
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Exception caught) {
                                    stepFailure = caught;
                                    continue;
                                }
                            } else {
                                Exception lastFailure = stepFailure;
                            }
                            index++;
                            break;
                        }
                    }
                } catch (Exception caught) {
                    failure = caught;
                    continue;
                }
            } else {
                Exception lastFailure = failure;
            }
            return new String(chars);
        }
    }
}
