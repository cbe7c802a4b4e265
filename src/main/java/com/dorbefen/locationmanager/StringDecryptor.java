/*
 * Turns an encoded string back into text by XOR-ing each char with a keystream from a table-driven
 * AES-128 encryption. The first decrypt call builds the S-box, four T-tables and expanded key in
 * initAesTables and stores them, with fixed initial state words and a stack-frame index, in the
 * shared cache array; later calls reuse them. The keystream's starting state is the hash of the
 * class and method name found at that stack index, XORed with the fixed words, so the output
 * depends on which code calls decrypt. Each 128-bit block is encrypted from the previous block's
 * output and covers 8 chars.
 */
package com.dorbefen.locationmanager;

public class StringDecryptor {
    /**
     * Slot 0 holds the S-box, 1 to 4 the T-tables, 5 the 44 expanded key words, 6 the initial
     * state words and 7 a boxed stack index; it stays null until the first decrypt call.
     */
    private static Object[] cache;

    // AES Routines
    private static final int rotateRight(int value, int shift) {
        // Java masks int shift counts to 5 bits, so -shift acts as 32 - shift; rotateRight(x, 8)
        // moves the low byte to the top.
        return ((value >>> shift) | (value << -shift));
    }

    private static final int subWord(byte[] sbox, int word) {
        // Each byte is substituted in its own lane; the &0xff after each lookup stops a negative
        // byte from sign-extending into the higher lanes.
        return (sbox[ word & 0xff]&0xff) |
                ( (sbox[(word >>  8) & 0xff]&0xff) <<  8) |
                ( (sbox[(word >> 16) & 0xff]&0xff) << 16) |
                ( (sbox[(word >> 24) & 0xff]&0xff) << 24);
    }

    private static final byte[] longToBytes(long x) {
        // Ignores x and returns a zero-length array.
        return new byte[] {};
    }

    // Seed Provider Routines
    private static final long stupidHash(long y) {
        // The result never depends on y: y - y is zero, so the catch always adds the second
        // constant to the first.
        long result = -8472747822366565620L;
        try {
            // division by zero always ends up in the catch
            long quotient = y / (y - y);
        } catch (Exception e) {
            result += -2108980504390869423L;
        }
        return result;
    }

    private static final long seed() {
        return 3968774551252900647L;
    }

    /**
     * Builds every table in local arrays and publishes them only when cache is assigned near the
     * end.
     */
    private static final void initAesTables() {

        // Pre-compute the forward S-box and the forward T-tables
        final int[] pow = new int[256];
        final byte[] sbox    = new byte[256];
        final int[] AES_Te0  = new int[256];
        final int[] AES_Te1  = new int[256];
        final int[] AES_Te2  = new int[256];
        final int[] AES_Te3  = new int[256];
        final int[] rcons     = new int[30]; 

        int i = 0;
        int h = 1;
        while (i < 256) {
            pow[i] = h;
            // This multiplies h by 3 in GF(2^8): h ^ (h << 1) is h times (x + 1), and XOR with
            // 0x11b when bit 7 was set clears bit 8, keeping h in 0..255; for example h = 0x80
            // gives 0x80 ^ 0x100 ^ 0x11b = 0x9b.
            h ^= (h << 1) ^ (((h >>> 7) & 1) * 0x011b);
            i++;
        }
        // Zero has no multiplicative inverse, so its entry is set directly to the affine constant.
        sbox[0] = 0x63;
        i = 0;
        while (i != 255) {
            // Since 3 has order 255, pow[255 - i] is the inverse of pow[i], so each nonzero index
            // gets the affine transform of its inverse.
            h = pow[255 - i];
            h |= h << 8;
            // Copying the byte into bits 8 to 15 makes each right shift act as an 8-bit rotation;
            // for i = 0 both powers are 1, h is 0x0101, the shifts XOR to 0x011f, ^0x63 gives
            // 0x017c, masked to 0x7c for sbox[1].
            sbox[pow[i]] = (byte) ( (h ^ (h >> 4) ^ (h >> 5) ^ (h >> 6) ^ (h >> 7) ^ 0x63) & 0xff);    
            i++;
        }
        i = 0;
        while (i < 256) {

            h = sbox[i] & 0xff;
            // h2 is 2·s and h2 ^ h is 3·s, so Te0 packs 2s, s, s, 3s from low byte to high, one
            // MixColumns column; Te1 to Te3 are that word rotated left by 8, 16 and 24 bits.
            int h2 = (h << 1) ^ (((h >>> 7) & 1) * 0x011b);

            h  = (h2 ^ h) << 24 | h << 16 | h << 8 | h2;
            AES_Te0[i] = h;
            AES_Te1[i] = h << 8  | h >>> (32 - 8);
            AES_Te2[i] = h << 16 | h >>> (32 - 16);
            AES_Te3[i] = h << 24 | h >>> (32 - 24);
            i++;
        }

        // Generate Rcon round constants
        h = 1;
        i = 0;
        while (i < 30) {
            rcons[i] = h;
            // Successive doublings give 1, 2, 4 up to 0x80, then 0x80 doubled reduces to 0x1b; key
            // expansion reads only indices 0 to 9.
            h = (h << 1) ^ (((h >>> 7) & 1) * 0x011b);
            i++;
        }


        /*
         * Key bytes: the copy from the empty array throws, so bytes 0..7
         * stay zero and bytes 8..15 get the fixed values below.
         */
        byte[] deadBuf = new byte[16];

        try {
            try {
                // Whatever value is passed, b comes back with length 0.
                byte[] b = longToBytes(stupidHash(seed()) ^ ((Long.MAX_VALUE - System.currentTimeMillis()) >> 63 & 1L));
                System.arraycopy(b, 0, deadBuf, 0, 8);
                deadBuf[16] = (byte) 39;
            } catch (Exception e) {
                // 55 19 -21 109
                deadBuf[8]  = (byte) 55;
                deadBuf[9]  = (byte) 19;
                deadBuf[10] = (byte) -21;
                deadBuf[11] = (byte) 109;
            }
        } finally {
            // 73 10 27 39
            deadBuf[12] = (byte) 73;
            deadBuf[13] = (byte) 10;
            deadBuf[14] = (byte) 27;
            deadBuf[15] = (byte) 39;
        }

        /*
         * AES Key Expansion:
         *  - 128-bit key, 10 rounds, 44 32-bit words
         */

        int AES_Nb = 4;
        // Nr = Nk + 6 with Nk = 4 gives AES-128's 10 rounds, and Nb·(Nr + 1) is 44 key words.
        int AES_Nr = 4 + 6;
        int[] deadKey = new int[AES_Nb * (AES_Nr + 1)];
        int indexSeed = 0;

        i = 0;
        int buffIdx = 0;
        while (buffIdx < 16) {
            // Precedence makes this ((indexSeed >> 2)·4 + indexSeed) & 3, which for indexSeed 0 to
            // 3 is indexSeed itself; the top byte needs no mask because << 24 discards the sign
            // bits.
            deadKey[ (indexSeed >> 2) * 4 + indexSeed & 3 ] =
                    (deadBuf[buffIdx] & 0xff) |
                            ((deadBuf[buffIdx + 1] & 0xff) << 8) |
                            ((deadBuf[buffIdx + 2] & 0xff) << 16) |
                            deadBuf[buffIdx + 3]  << 24;
            buffIdx += 4;
            indexSeed++;
        }


        int count = AES_Nb * (AES_Nr + 1);
        i = AES_Nb;
        while (i < count) {
            // The index expression equals i - 1, the previous key word.
            int h_j = deadKey[((i - 1) >> 2) * 4 + ((i - 1) & 3)];

            // Every fourth word gets RotWord, SubWord and Rcon; with little-endian packing,
            // rotating right by 8 does RotWord's byte move, and i = 4 reads rcons[0] while i = 40
            // reads rcons[9].
            if (i % AES_Nb == 0) {
                int rcon = rcons [i / AES_Nb - 1];
                h_j = rotateRight(h_j, 8);
                h_j = subWord(sbox, h_j) ^ rcon;

            } else if ( AES_Nb > 6 && i % AES_Nb == 4 ) {
                h_j = subWord( sbox, h_j );
            }

            int index2 = i - AES_Nb;
            // Word i is word i - 4 XOR the transformed previous word; both index expressions
            // reduce to i and i - 4.
            deadKey[(i >> 2) * 4 + (i & 3)] = deadKey[(index2 >> 2) * 4 + (index2 & 3)] ^ h_j;
            i++;
        }



        cache = new Object[8];
        //AES
        cache[0] = sbox;
        cache[1] = AES_Te0;
        cache[2] = AES_Te1;
        cache[3] = AES_Te2;
        cache[4] = AES_Te3;
        cache[5] = deadKey;
        //initial state words, mixed with the caller hash
        cache[6] = new int[]{220299288, 12547673, -859307834, -227073558};
        //Index of decryption caller
        cache[7] = null;

        // Runs last because it writes cache[7], which needs the array assigned above.
        findCallerIndex();
    }

    /**
     * Scans frames from index 1 upward and stores the first index whose class name plus method
     * name has the fixed hash, then stops; with no match and no exception, cache[7] stays null. An
     * exception while appending sets 4 but the finally still tests the hash; any other exception
     * sets 3.
     */
    private static final void findCallerIndex() {
        try {
            StackTraceElement st[] = Thread.currentThread().getStackTrace();
            for (int i = 1, len = st.length; i < len; i++) {
                // Find the stack frame whose class and method name hash to the marker
                StringBuilder builder = new StringBuilder();
                try {
                    builder.append(st[i].getClassName()).append(st[i].getMethodName());
                } catch (Exception e) {
                    cache[7] = 4;
                } finally {
                    String s = builder.toString();
                    int hc = s.hashCode();

                    if (hc == 379099959) {
                        cache[7] = i;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            cache[7] = 3;
        }
    }
    /**
     * Decrypts an obfuscated string with an AES keystream keyed by the caller's class and method name.
     * @param xx the obfuscated string
     * @return the decrypted string
     */
    final static String decrypt(Object xx) {
        if (cache == null) { initAesTables(); }

        // The caller's class and method name select the keystream
        final StackTraceElement st[] = Thread.currentThread().getStackTrace();
        // The (Integer) casts unbox cache[7], so it must hold an index inside st by this point.
        final int hc = (st[(Integer)cache[7]].getClassName() + st[(Integer)cache[7]].getMethodName()).hashCode();

        int[] deadKey = (int[]) cache[6];
        // Each state word is the caller hash XOR a fixed word, so a different caller starts from a
        // different state.
        int s0 = hc ^ deadKey[0];
        int s1 = hc ^ deadKey[1];
        int s2 = hc ^ deadKey[2];
        int s3 = hc ^ deadKey[3];

        int[] rk = (int[]) cache[5];
        int[] AES_Te0 = (int[]) cache[1];
        int[] AES_Te1 = (int[]) cache[2];
        int[] AES_Te2 = (int[]) cache[3];
        int[] AES_Te3 = (int[]) cache[4];

        byte[] sbox = (byte[]) cache[0];
        int t0,t1,t2,t3;

        // xx must be a String or the cast throws; toCharArray returns a new array, so chars are
        // decoded in yy.
        char[] yy = ((String)xx).toCharArray();

        int pos = 0;
        int len = yy.length;
        final int byteOffset = 255;
        while (pos < len)  {
            // A new block is made every 8 chars, two per state word; the state is never reset, so
            // each block encrypts the previous block's output.
            if (pos % 8 == 0) {
                /*
                 * add initial round key to the current state
                 */
                s0 ^= rk[0];
                s1 ^= rk[1];
                s2 ^= rk[2];
                s3 ^= rk[3];

                int k = 4;

                /*
                 * AES ENCRYPTION ROUNDS
                 */
                for ( ; k < 36; k += 8)
                {
                    // byteOffset masks each byte to 0..255, while >>> 24 already yields 0..255.
                    t0 = AES_Te0[ s0 & byteOffset ]
                            ^ AES_Te1[ (s1 >> 8)  & byteOffset ]
                            ^ AES_Te2[ (s2 >> 16) & byteOffset ]
                            ^ AES_Te3[ (s3 >>> 24) ]
                            ^ rk[k];

                    t1 = AES_Te0[ s1 & byteOffset ]
                            ^ AES_Te1[ (s2 >> 8)  & byteOffset ]
                            ^ AES_Te2[ (s3 >> 16) & byteOffset ]
                            ^ AES_Te3[ (s0 >>> 24)]
                            ^ rk[k+1];

                    t2 = AES_Te0[ s2 & byteOffset ]
                            ^ AES_Te1[ (s3 >> 8)  & byteOffset ]
                            ^ AES_Te2[ (s0 >> 16) & byteOffset ]
                            ^ AES_Te3[ (s1 >>> 24)]
                            ^ rk[k+2];

                    t3 = AES_Te0[ s3 & byteOffset ]
                            ^ AES_Te1[ (s0 >> 8)  & byteOffset ]
                            ^ AES_Te2[ (s1 >> 16) & byteOffset ]
                            ^ AES_Te3[ (s2 >>> 24)]
                            ^ rk[k+3];


                    s0 = AES_Te0[ t0 & byteOffset ]
                            ^ AES_Te1[ (t1 >> 8)  & byteOffset ]
                            ^ AES_Te2[ (t2 >> 16) & byteOffset ]
                            ^ AES_Te3[ (t3 >>> 24)]
                            ^ rk[k+4];

                    s1 = AES_Te0[ t1 & byteOffset ]
                            ^ AES_Te1[ (t2 >> 8)  & byteOffset ]
                            ^ AES_Te2[ (t3 >> 16) & byteOffset ]
                            ^ AES_Te3[ (t0 >>> 24)]
                            ^ rk[k+5];

                    s2 = AES_Te0[ t2 & byteOffset ]
                            ^ AES_Te1[ (t3 >> 8)  & byteOffset ]
                            ^ AES_Te2[ (t0 >> 16) & byteOffset ]
                            ^ AES_Te3[ (t1 >>> 24)]
                            ^ rk[k+6];

                    s3 = AES_Te0[ t3 & byteOffset ]
                            ^ AES_Te1[ (t0 >> 8)  & byteOffset ]
                            ^ AES_Te2[ (t1 >> 16) & byteOffset ]
                            ^ AES_Te3[ (t2 >>> 24)]
                            ^ rk[k+7];
                }

                t0 = AES_Te0[ s0 & byteOffset ]
                        ^ AES_Te1[ (s1 >> 8)  & byteOffset ]
                        ^ AES_Te2[ (s2 >> 16) & byteOffset ]
                        ^ AES_Te3[ (s3 >>> 24)]
                        ^ rk[k];

                t1 = AES_Te0[ s1 & byteOffset ]
                        ^ AES_Te1[ (s2 >> 8)  & byteOffset ]
                        ^ AES_Te2[ (s3 >> 16) & byteOffset ]
                        ^ AES_Te3[ (s0 >>> 24)]
                        ^ rk[k+1];

                t2 = AES_Te0[ s2 & byteOffset ]
                        ^ AES_Te1[ (s3 >> 8)  & byteOffset ]
                        ^ AES_Te2[ (s0 >> 16) & byteOffset ]
                        ^ AES_Te3[ (s1 >>> 24)]
                        ^ rk[k+2];

                t3 = AES_Te0[ s3 & byteOffset ]
                        ^ AES_Te1[ (s0 >> 8)  & byteOffset ]
                        ^ AES_Te2[ (s1 >> 16) & byteOffset ]
                        ^ AES_Te3[ (s2 >>> 24)]
                        ^ rk[k+3];

                /*
                 * final round: S-box substitution and
                 * last round key
                 */
                s0 = (
                        ((sbox[t0         & byteOffset]&0xff))
                                |((sbox[(t1 >> 8)  & byteOffset]&0xff) << 8)
                                |((sbox[(t2 >> 16) & byteOffset]&0xff) << 16)
                                | (sbox[(t3 >>> 24)] << 24)
                ) ^ rk[k+4];

                s1 = (
                        ((sbox[t1         & byteOffset]&0xff))
                                |((sbox[(t2 >> 8)  & byteOffset]&0xff) << 8)
                                |((sbox[(t3 >> 16) & byteOffset]&0xff) << 16)
                                | (sbox[(t0 >>> 24)] << 24)
                ) ^ rk[k+5];

                s2 = (
                        ((sbox[t2         & byteOffset]&0xff))
                                |((sbox[(t3 >> 8)  & byteOffset]&0xff) << 8)
                                |((sbox[(t0 >> 16) & byteOffset]&0xff) << 16)
                                | (sbox[(t1 >>> 24)] << 24)
                ) ^ rk[k+6];

                s3 = (
                        ((sbox[t3         & byteOffset]&0xff))
                                |((sbox[(t0 >> 8)  & byteOffset]&0xff) << 8)
                                |((sbox[(t1 >> 16) & byteOffset]&0xff) << 16)
                                | (sbox[(t2 >>> 24)] << 24)
                ) ^ rk[k+7];
            }

            switch (pos % 8) {
                case 0:
                    // Compound ^= narrows back to char, keeping the low 16 bits: even positions
                    // use a word's high half, odd its low half, so s0 = 0x12345678 XORs char 0
                    // with 0x1234 and char 1 with 0x5678.
                    yy[pos] ^= (s0 >> 16);
                    break;
                case 1:
                    yy[pos] ^= s0;
                    break;
                case 2:
                    yy[pos] ^= (s1 >> 16);
                    break;
                case 3:
                    yy[pos] ^= s1;
                    break;
                case 4:
                    yy[pos] ^= (s2 >> 16);
                    break;
                case 5:
                    yy[pos] ^= s2;
                    break;
                case 6:
                    yy[pos] ^= (s3 >> 16);
                    break;
                case 7:
                    yy[pos] ^= s3;
                    break;
                default:
                    break;
            }
            pos++;

        }
        return new String(yy);
    }
}
