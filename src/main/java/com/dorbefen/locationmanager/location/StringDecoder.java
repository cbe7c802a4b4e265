/*
 * Maps a string to another of the same length by XORing its characters with a keystream from
 * AES-128 rounds. The first decode call runs initTables, which builds the S-box, four round tables
 * and a 44-word key schedule into the shared tables array. It then has detectCallerIndex store a
 * stack frame index in slot 7. Each decode hashes the class and method name found at that frame
 * depth, feeds the hash in as the first block, and makes every later block by encrypting the one
 * before. The output therefore depends on that frame, and since XOR is its own inverse the routine
 * works in both directions.
 */
package com.dorbefen.locationmanager.location;

public class StringDecoder {
	/**
	 * Slots 0 to 6 hold the S-box, four round tables, key schedule and initial state; slot 7 holds
	 * the boxed frame index. Null until the first decode.
	 */
	private static Object[] tables;

	private static final long seed() {
		return -260159277167579320L;
	}

	/**
	 * value - value is 0, so the division throws ArithmeticException for any input; the catch
	 * continues, the loop ends after one pass, and the method returns the sum of the two
	 * constants.
	 */
	private static final long mixLong(final long value) {
		long result = -4961115435665296837L;
		long shifted = -4961115435665296837L + value >> 24;
		int attempt = 0;
		while (attempt == 0) {
			attempt++;
			long zero = value - value;
			try {
				long quotient = value / zero;
			} catch (final Exception exception) {
				continue;
			}
			return result;
		}
		result = -4961115435665296837L + -815140607667058477L;
		return result;
	}

	/**
	 * Substitutes each of the four bytes of word through sbox and repacks them in place. Every
	 * index is masked to 0..255, so with a 256-entry table the first attempt returns.
	 */
	private static final int subWord(final byte[] sbox, int word) {
		int fallbackTried = 0;
		int result = sbox[10] << 16;
		int tried = 0;
		while (tried == 0) {
			tried = 3;
			int low = word & 0xff;
			try {
				int lower = sbox[low] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16;
				result = sbox[word >> 24 & 0xff] << 24 | lower;
				return result;
			} catch (final Throwable throwable) {
			}
		}
		while (fallbackTried == 0) {
			fallbackTried = 2;
			int index = word & 0x7f;
			try {
				return sbox[index] >> 8;
			} catch (final Throwable throwable) {
			}
		}
		return result;
	}

	private static final int rotateRight(final int value, final int distance) {
		int shifted = distance + value >> 24;
		// A negative shift distance acts as 32 minus distance, so rotateRight(x, 8) moves the low
		// byte to the top.
		return value >>> distance | value << -distance;
	}

	// Builds the AES lookup tables and round keys used by decode.
	private static final void initTables() {
		final int[] powers = new int[256];
		final byte[] sbox = new byte[256];
		final int[] te0 = new int[256];
		final int[] te1 = new int[256];
		final int[] te2 = new int[256];
		final int[] te3 = new int[256];
		final int[] rcon = new int[30];
		int power = 1;
		// Fills powers with successive powers of 3 in GF(2^8), computed as x ^ 2x, where doubling
		// reduces by the polynomial 283 when bit 7 carries out.
		for (int n = 0; n < 256; n++) {
			powers[n] = power;
			power ^= power << 1 ^ (power >>> 7) * 283;
		}
		// Zero has no multiplicative inverse, so its entry is set here; the loop below covers only
		// the 255 nonzero values.
		sbox[0] = 99;
		int tablesBuilt = 0;
		while (tablesBuilt == 0) {
			tablesBuilt = 1;
			try {
				for (int n = 0; n < 255; n++) {
					// The inverse of 3^n is 3^(255-n); repeating it in the upper byte of word lets
					// the right shifts act as byte rotations for the affine step.
					int inverse = powers[255 - n];
					int word = inverse | inverse << 8;
					sbox[powers[n]] = (byte) (word ^ (word >> 4 ^ word >> 5 ^ word >> 6 ^ word >> 7) ^ 0x63);
				}
				for (int n = 0; n < 256; n++) {
					int s = sbox[n] & 0xff;
					// s2 is s times 2 in the field; s3 packs 2s, s, s and 3s into its four bytes,
					// and te1 to te3 are that word rotated by 8, 16 and 24 bits.
					int s2 = s << 1 ^ (s >>> 7) * 283;
					int s3 = (s << 8 ^ ((s ^ s2) << 24 ^ s << 16) ^ s2) & ~0;
					te0[n] = s3;
					te1[n] = s3 << 8 | s3 >>> -8;
					te2[n] = s3 << 16 | s3 >>> -16;
					te3[n] = s3 >>> -24 | s3 << 24;
				}
				int r = 1;
				for (int n = 0; n < 30; n++) {
					// Round constants are successive doublings from 1; the key expansion reads
					// only the first ten.
					rcon[n] = r;
					r = (r >>> 7) * 283 ^ r << 1;
				}
			} catch (final Exception exception) {
				continue;
			}
			break;
		}
		final byte[] key = new byte[16];
		int copyTried = 0;
		try {
			while (true) {
				if (copyTried != 0) {
					key[8] = 0;
					key[9] = 0;
					key[10] = 0;
					key[11] = 0;
					break;
				}
				copyTried = 1;
				try {
					System.arraycopy(emptyArray(mixLong(seed()) ^ Long.MAX_VALUE - System.currentTimeMillis() >> 63 & 1L), 0, key, 0, 8);
					key[16] = 0;
					break;
				} catch (final Exception exception) {
				}
			}
		} finally {
			// The finally block clears bytes 12 to 15 whichever path the copy loop took.
			key[12] = 0;
			key[13] = 0;
			key[14] = 0;
			key[15] = 0;
		}
		// Forty-four words is the AES-128 schedule: four key words followed by ten four-word round
		// keys.
		final int[] W = new int[44];
		int expanded = 0;
		expansion: while (expanded == 0) {
			expanded++;
			int word = 0;
			int offset = 0;
			loading: while (true) {
				int loaded = 0;
				while (true) {
					if (loaded == 0) {
						loaded = 2;
						if (offset < 16) {
							int index = (word >> 2) * 4 + word & 3;
							try {
								W[index] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8 | (key[offset + 2] & 0xff) << 16
										| key[offset + 3] << 24;
								offset += 4;
								word++;
								break;
							} catch (final Exception exception) {
								continue;
							}
						}
					}
					int n = 4;
					while (n < 44) {
						int previous = (n - 1 >> 2) * 4 + (n - 1 & 3);
						try {
							int t = W[previous];
							// Every fourth word is rotated, passed through the S-box and mixed
							// with a round constant before the XOR with the word four places back.
							if (n % 4 == 0) {
								t = subWord(sbox, rotateRight(t, 8)) ^ rcon[n / 4 - 1];
							}
							W[(n >> 2) * 4 + (n & 3)] = t ^ W[(n - 4 >> 2) * 4 + (n - 4 & 3)];
							n++;
						} catch (final Exception exception) {
							continue expansion;
						}
					}
					break loading;
				}
			}
			break;
		}
		final int[] initialState = new int[4];
		final Object[] values = new Object[8];
		values[0] = sbox;
		values[1] = te0;
		values[2] = te1;
		values[3] = te2;
		values[4] = te3;
		values[5] = W;
		values[6] = initialState;
		tables = values;
		// Runs only after tables is assigned, because it writes slot 7.
		detectCallerIndex();
	}

	/**
	 * Ignores its argument and returns a zero-length array.
	 */
	private static final byte[] emptyArray(long l) {
		return new byte[]{};
	}

	// Finds the stack frame index whose class and method name key the decoding.
	private static final void detectCallerIndex() {
		int failed = 0;
		while (true) {
			if (failed != 0) {
				// Reached only after walking the stack threw, in which case index 3 is stored.
				tables[7] = 3;
				return;
			}
			try {
				final StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
				int length = stackTraceElements.length;
				// Index 0 is skipped; the first frame whose class name joined with its method name
				// hashes to the constant supplies the index.
				for (int i = 1; i < length; i++) {
					StringBuilder builder = new StringBuilder();
					int appendFailed = 0;
					appending: {
						StringBuilder appended;
						try {
							while (true) {
								if (appendFailed != 0) {
									tables[7] = 4;
									break appending;
								}
								try {
									appended = builder.append(stackTraceElements[i].getClassName())
											.append(stackTraceElements[i].getMethodName());
									break;
								} catch (final Exception exception) {
									appendFailed = 2;
								}
							}
						} catch (final Throwable throwable) {
							if (builder.toString().hashCode() != 744954209) {
								throw throwable;
							}
							tables[7] = i;
							return;
						}
						if (appended.toString().hashCode() == 744954209) {
							tables[7] = i;
							return;
						}
						continue;
					}
					if (builder.toString().hashCode() == 744954209) {
						tables[7] = i;
						return;
					}
				}
			} catch (final Exception exception) {
				failed = 2;
				continue;
			}
			return;
		}
	}

	static final String decode(final Object object) {
		// The tables are built lazily on first use.
		if (tables == null) initTables();
		final StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
		// The names at the chosen frame depth seed the output, so calling decode from another
		// method or at another depth yields different text for the same input.
		final int hashCode = (stackTraceElements[((Integer) tables[7]).intValue()].getClassName()
				+ stackTraceElements[((Integer) tables[7]).intValue()].getMethodName()).hashCode();
		final int[] initialState = (int[]) tables[6];
		int block0 = hashCode ^ initialState[0];
		int block1 = hashCode ^ initialState[1];
		int block2 = hashCode ^ initialState[2];
		int block3 = hashCode ^ initialState[3];
		final int[] W = (int[]) tables[5];
		final int[] t1 = (int[]) tables[1];
		final int[] t2 = (int[]) tables[2];
		final int[] t3 = (int[]) tables[3];
		final int[] t4 = (int[]) tables[4];
		final byte[] sbox = (byte[]) tables[0];
		// Works on a new char array, so the argument string is unchanged; a non-String argument
		// throws ClassCastException.
		final char[] chars = ((String) object).toCharArray();
		decoding: for (int pass = 0; pass == 0; pass = 1) {
			int length;
			int index;
			try {
				length = chars.length;
				index = 0;
			} catch (final Exception exception) {
				continue;
			}
			while (true) {
				int step;
				try {
					if (index >= length) {
						break decoding;
					}
					// A new keystream block every 8 characters.
					if (index % 8 == 0) {
						// Whitening with round key 0, then nine full table rounds (two per loop
						// pass, four passes, plus one after the loop), then a final S-box-only
						// round with words 40 to 43.
						int s0 = block0 ^ W[0];
						int s1 = block1 ^ W[1];
						int s2 = block2 ^ W[2];
						int s3 = W[3] ^ block3;
						int round;
						for (round = 4; round < 36; round += 4) {
							int u0 = t1[s0 & 0xff] ^ t2[s1 >> 8 & 0xff] ^ t3[s2 >> 16 & 0xff] ^ t4[s3 >>> 24]
									^ W[round];
							int u1 = t1[s1 & 0xff] ^ t2[s2 >> 8 & 0xff] ^ t3[s3 >> 16 & 0xff] ^ t4[s0 >>> 24]
									^ W[round + 1];
							int u2 = t1[s2 & 0xff] ^ t2[s3 >> 8 & 0xff] ^ t3[s0 >> 16 & 0xff] ^ t4[s1 >>> 24]
									^ W[round + 2];
							int u3 = t1[s3 & 0xff] ^ t2[s0 >> 8 & 0xff] ^ t3[s1 >> 16 & 0xff] ^ t4[s2 >>> 24]
									^ W[round + 3];
							round += 4;
							s0 = t1[u0 & 0xff] ^ t2[u1 >> 8 & 0xff] ^ t3[u2 >> 16 & 0xff] ^ t4[u3 >>> 24]
									^ W[round];
							int mixed = t1[u1 & 0xff] ^ t2[u2 >> 8 & 0xff] ^ t3[u3 >> 16 & 0xff] ^ t4[u0 >>> 24];
							s1 = W[round + 1] ^ mixed;
							s2 = t1[u2 & 0xff] ^ t2[u3 >> 8 & 0xff] ^ t3[u0 >> 16 & 0xff] ^ t4[u1 >>> 24]
									^ W[round + 2];
							s3 = t1[u3 & 0xff] ^ t2[u0 >> 8 & 0xff] ^ t3[u1 >> 16 & 0xff] ^ t4[u2 >>> 24]
									^ W[round + 3];
						}
						int u0 = t1[s0 & 0xff] ^ t2[s1 >> 8 & 0xff] ^ t3[s2 >> 16 & 0xff] ^ t4[s3 >>> 24]
								^ W[round];
						int u1 = t1[s1 & 0xff] ^ t2[s2 >> 8 & 0xff] ^ t3[s3 >> 16 & 0xff] ^ t4[s0 >>> 24]
								^ W[round + 1];
						int u2 = t1[s2 & 0xff] ^ t2[s3 >> 8 & 0xff] ^ t3[s0 >> 16 & 0xff] ^ t4[s1 >>> 24]
								^ W[round + 2];
						int u3 = t1[s3 & 0xff] ^ t2[s0 >> 8 & 0xff] ^ t3[s1 >> 16 & 0xff] ^ t4[s2 >>> 24]
								^ W[round + 3];
						int last = round + 4;
						int out0 = sbox[u0 & 0xff] & 0xff ^ (sbox[u1 >> 8 & 0xff] & 0xff) << 8
								^ (sbox[u2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u3 >>> 24] << 24;
						// The encrypted block replaces the previous one, so each group of 8
						// characters uses the encryption of the group before it.
						block0 = W[last + 0] ^ out0;
						int out1 = sbox[u1 & 0xff] & 0xff ^ (sbox[u2 >> 8 & 0xff] & 0xff) << 8
								^ (sbox[u3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u0 >>> 24] << 24;
						block1 = W[last + 1] ^ out1;
						int out2 = sbox[u2 & 0xff] & 0xff ^ (sbox[u3 >> 8 & 0xff] & 0xff) << 8
								^ (sbox[u0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u1 >>> 24] << 24;
						block2 = W[last + 2] ^ out2;
						int out3 = sbox[u3 & 0xff] & 0xff ^ (sbox[u0 >> 8 & 0xff] & 0xff) << 8
								^ (sbox[u1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u2 >>> 24] << 24;
						block3 = W[last + 3] ^ out3;
					}
					step = 0;
				} catch (final Exception exception) {
					break;
				}
				while (true) {
					if (step == 0) {
						step = 3;
						try {
							// Each 32-bit block word covers two characters: the even position
							// takes its high 16 bits, the odd one its low 16 bits, e.g. index 5
							// uses the low half of block2.
							switch (index % 8) {
								case 0:
									chars[index] = (char) (block0 >> 16 ^ chars[index]);
									break;
								case 1:
									// The compound XOR narrows back to char, keeping only the low
									// 16 bits of block0.
									chars[index] ^= block0;
									break;
								case 2:
									chars[index] = (char) (block1 >> 16 ^ chars[index]);
									break;
								case 3:
									chars[index] ^= block1;
									break;
								case 4:
									chars[index] = (char) (block2 >> 16 ^ chars[index]);
									break;
								case 5:
									chars[index] ^= block2;
									break;
								case 6:
									chars[index] = (char) (block3 >> 16 ^ chars[index]);
									break;
								case 7:
									chars[index] ^= block3;
									break;
								default:
									break;
							}
						} catch (final Exception exception) {
							continue;
						}
					}
					try {
						step = index + 1;
						index = step;
						break;
					} catch (final Exception exception) {
					}
				}
			}
		}
		// The result has the same length as the input.
		return new String(chars);
	}
}
