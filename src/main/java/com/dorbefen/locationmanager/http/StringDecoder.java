/*
 * Turns an encoded string back into text by XORing each character with a keystream. On first use,
 * initTables builds an s-box, four 32-bit lookup tables, a 44-word round-key schedule and a
 * four-word starting state, stores them in the shared static tables array, and then locateCaller
 * records which stack frame to read. Each decrypt call mixes the hash of that frame's class and
 * method name into the starting state, so the same input decodes differently for different
 * callers. Every eight characters, the 128-bit state is run through ten table-driven rounds to
 * refresh the keystream.
 */
package com.dorbefen.locationmanager.http;

public class StringDecoder {
	// [0] s-box, [1..4] round tables, [5] round keys, [6] initial state, [7] caller frame index
	private static Object[] tables;

	// Substitutes each byte of the word through the s-box.
	private static final int insertOneByte(byte[] sbox, int word) {
		int fallbackDone = 0;
		// Each index is masked to 0..255, so with the 256-entry s-box that initTables builds, the
		// first try returns; the sbox[10] default and the second loop come into play only if that
		// lookup throws.
		int result = sbox[10] << 16;
		int done = 0;
		while (done == 0) {
			done = 3;
			int low = word & 0xff;
			try {
				int lower = sbox[low] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16;
				// The top byte needs no mask because shifting left by 24 discards the
				// sign-extended bits. For example, 0x11223344 becomes sbox[0x11], sbox[0x22],
				// sbox[0x33], sbox[0x44] in the same byte positions.
				result = sbox[word >> 24 & 0xff] << 24 | lower;
				return result;
			} catch (Throwable e) {}
		}
		while (fallbackDone == 0) {
			fallbackDone = 2;
			int masked = word & 0x7f;
			try {
				return sbox[masked] >> 8;
			} catch (Throwable e) {}
		}
		return result;
	}

	/**
	 * The argument is cast to String, so any other type throws ClassCastException. The characters
	 * are XORed in place in the array from toCharArray, so the output has the same length as the
	 * input.
	 */
	static final String decrypt(Object encoded) {
		if (tables == null) {
			initTables();
		}
		// The keystream is seeded with the hash of the calling class and method.
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		// tables[7] is filled by locateCaller, and the seed is String.hashCode of the class name
		// followed by the method name.
		int callerHash = (stackTrace[((Integer) tables[7]).intValue()].getClassName()
				+ stackTrace[((Integer) tables[7]).intValue()].getMethodName()).hashCode();
		int[] initialState = (int[]) tables[6];
		int state0 = callerHash ^ initialState[0];
		int state1 = callerHash ^ initialState[1];
		int state2 = callerHash ^ initialState[2];
		int state3 = callerHash ^ initialState[3];
		int[] roundKeys = (int[]) tables[5];
		int[] table0 = (int[]) tables[1];
		int[] table1 = (int[]) tables[2];
		int[] table2 = (int[]) tables[3];
		int[] table3 = (int[]) tables[4];
		byte[] sbox = (byte[]) tables[0];
		char[] chars = ((String) encoded).toCharArray();
		outer: for (int pass = 0; pass == 0; pass = 1) {
			int length;
			int index;
			Exception failure;
			try {
				length = chars.length;
				index = 0;
			} catch (Exception e) {
				failure = e;
				continue;
			}
			while (true) {
				int step;
				try {
					if (index >= length) {
						break outer;
					}
					// Every 8 characters the state is encrypted again to produce new keystream.
					if (index % 8 == 0) {
						// The state is first XORed with round keys 0 to 3, before any table round.
						int s0 = state0 ^ roundKeys[0];
						int s1 = state1 ^ roundKeys[1];
						int s2 = state2 ^ roundKeys[2];
						int s3 = roundKeys[3] ^ state3;
						int round;
						// Each iteration does two rounds, because round grows by 4 inside the body
						// and by 4 in the header. Iterations at 4, 12, 20 and 28 use keys 4 to 35,
						// so the loop ends with round at 36, leaving keys 36 to 39 for the next
						// round and 40 to 43 for the last.
						for (round = 4; round < 36; round += 4) {
							int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff] ^ table3[s3 >>> 24]
									^ roundKeys[round];
							int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff] ^ table3[s0 >>> 24]
									^ roundKeys[round + 1];
							int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff] ^ table3[s1 >>> 24]
									^ roundKeys[round + 2];
							int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff] ^ table3[s2 >>> 24]
									^ roundKeys[round + 3];
							round += 4;
							s0 = table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff] ^ table2[t2 >> 16 & 0xff] ^ table3[t3 >>> 24]
									^ roundKeys[round];
							int mixed = table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff] ^ table2[t3 >> 16 & 0xff] ^ table3[t0 >>> 24];
							s1 = roundKeys[round + 1] ^ mixed;
							s2 = table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff] ^ table2[t0 >> 16 & 0xff] ^ table3[t1 >>> 24]
									^ roundKeys[round + 2];
							s3 = table0[t3 & 0xff] ^ table1[t0 >> 8 & 0xff] ^ table2[t1 >> 16 & 0xff] ^ table3[t2 >>> 24]
									^ roundKeys[round + 3];
						}
						int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff] ^ table3[s3 >>> 24]
								^ roundKeys[round];
						int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff] ^ table3[s0 >>> 24]
								^ roundKeys[round + 1];
						int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff] ^ table3[s1 >>> 24]
								^ roundKeys[round + 2];
						int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff] ^ table3[s2 >>> 24]
								^ roundKeys[round + 3];
						int last = round + 4;
						// The last round skips the column tables and uses only the s-box. That
						// makes ten rounds in total and uses all 44 round keys.
						int word0 = sbox[t0 & 0xff] & 0xff ^ (sbox[t1 >> 8 & 0xff] & 0xff) << 8
								^ (sbox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t3 >>> 24] << 24;
						state0 = roundKeys[last + 0] ^ word0;
						int word1 = sbox[t1 & 0xff] & 0xff ^ (sbox[t2 >> 8 & 0xff] & 0xff) << 8
								^ (sbox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t0 >>> 24] << 24;
						state1 = roundKeys[last + 1] ^ word1;
						int word2 = sbox[t2 & 0xff] & 0xff ^ (sbox[t3 >> 8 & 0xff] & 0xff) << 8
								^ (sbox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t1 >>> 24] << 24;
						state2 = roundKeys[last + 2] ^ word2;
						int word3 = sbox[t3 & 0xff] & 0xff ^ (sbox[t0 >> 8 & 0xff] & 0xff) << 8
								^ (sbox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t2 >>> 24] << 24;
						state3 = roundKeys[last + 3] ^ word3;
					}
					step = 0;
				} catch (Exception e) {
					failure = e;
					break;
				}
				while (true) {
					Exception stepFailure;
					if (step == 0) {
						step = 3;
						try {
							// Each state word feeds two characters: first its high 16 bits, then
							// its low 16 bits. For example, index 9 gives 9 % 8 = 1 and uses the
							// low half of state0. The compound ^= narrows to char, keeping only
							// those low 16 bits.
							switch (index % 8) {
								case 0:
									chars[index] = (char) (state0 >> 16 ^ chars[index]);
									break;
								case 1:
									chars[index] ^= state0;
									break;
								case 2:
									chars[index] = (char) (state1 >> 16 ^ chars[index]);
									break;
								case 3:
									chars[index] ^= state1;
									break;
								case 4:
									chars[index] = (char) (state2 >> 16 ^ chars[index]);
									break;
								case 5:
									chars[index] ^= state2;
									break;
								case 6:
									chars[index] = (char) (state3 >> 16 ^ chars[index]);
									break;
								case 7:
									chars[index] ^= state3;
									break;
								default:
									break;
							}
						} catch (Exception e) {
							stepFailure = e;
							continue;
						}
					}
					try {
						// step is reused as the next index. Breaking out sends control back to the
						// outer loop, which checks the index against the length and refreshes the
						// state when index % 8 is 0.
						step = index + 1;
						index = step;
						break;
					} catch (Exception e) {
						stepFailure = e;
					}
				}
			}
		}
		return new String(chars);
	}

	private static final long getSeed() {
		return 2367096252705208685L;
	}

	// Finds the stack frame index of the expected caller and stores it in tables[7].
	private static final void locateCaller() {
		int failed = 0;
		while (true) {
			// If the scan itself throws, frame 3 is stored as the fallback.
			if (failed != 0) {
				tables[7] = 3;
				return;
			}
			try {
				StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
				int length = stackTrace.length;
				// Frames are searched from index 1 upward. The first frame whose class name plus
				// method name hashes to the fixed value is stored, and the search stops there.
				for (int frame = 1; frame < length; frame++) {
					StringBuilder builder = new StringBuilder();
					int appendFailed = 0;
					search: {
						StringBuilder appended;
						try {
							while (true) {
								// If appending throws, 4 is stored, but the partial builder is
								// still checked below, and a match there overwrites it with the
								// frame index.
								if (appendFailed != 0) {
									tables[7] = 4;
									break search;
								}
								try {
									appended = builder.append(stackTrace[frame].getClassName())
											.append(stackTrace[frame].getMethodName());
									break;
								} catch (Exception e) {
									appendFailed = 2;
								}
							}
						} catch (Throwable e) {
							// A throwable escaping the append loop is rethrown unless the builder
							// already matches, in which case the frame is stored.
							if (builder.toString().hashCode() != -1323515340) {
								throw e;
							}
							tables[7] = frame;
							return;
						}
						if (appended.toString().hashCode() == -1323515340) {
							tables[7] = frame;
							return;
						}
						continue;
					}
					if (builder.toString().hashCode() == -1323515340) {
						tables[7] = frame;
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

	private static final byte[] longToBytes(long value) {
		return new byte[]{};
	}

	private static final void initTables() {
		int[] powers = new int[256];
		byte[] sbox = new byte[256];
		int[] table0 = new int[256];
		int[] table1 = new int[256];
		int[] table2 = new int[256];
		int[] table3 = new int[256];
		int[] roundConstants = new int[30];
		int value = 1;
		// This fills powers of 3 in the 256-element field, using 283 as the reduction polynomial
		// when the top bit shifts out. It starts 1, 3, 5, 15, 17.
		for (int index = 0; index < 256; index++) {
			powers[index] = value;
			value ^= value << 1 ^ (value >>> 7) * 283;
		}
		// Zero has no inverse, so its entry is set directly. The loop below covers the other 255
		// values, because the powers reach each nonzero byte once.
		sbox[0] = 99;
		int generated = 0;
		while (generated == 0) {
			generated = 1;
			try {
				for (int index = 0; index < 255; index++) {
					// powers[255 - index] is the inverse of powers[index], since the 255th power
					// is 1.
					int inverse = powers[255 - index];
					// Copying the byte into bits 8 to 15 makes the right shifts act as rotations
					// of the low byte before XOR with 0x63.
					int doubled = inverse | inverse << 8;
					sbox[powers[index]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
				}
				for (int index = 0; index < 256; index++) {
					int substituted = sbox[index] & 0xff;
					int times2 = substituted << 1 ^ (substituted >>> 7) * 283;
					// The column packs 2·s in the low byte, s in bytes 1 and 2, and 3·s in the top
					// byte. table1 to table3 are that column rotated left by 8, 16 and 24 bits;
					// Java masks shift counts to 5 bits, so a shift of -8 acts as 24.
					int column = (substituted << 8 ^ ((substituted ^ times2) << 24 ^ substituted << 16) ^ times2) & ~0;
					table0[index] = column;
					table1[index] = column << 8 | column >>> -8;
					table2[index] = column << 16 | column >>> -16;
					table3[index] = column >>> -24 | column << 24;
				}
				int constant = 1;
				// Each constant doubles in the field: 1, 2, 4, and so on up to 128, and then 27,
				// because 256 reduced by 283 leaves 27.
				for (int index = 0; index < 30; index++) {
					roundConstants[index] = constant;
					constant = (constant >>> 7) * 283 ^ constant << 1;
				}
			} catch (Exception e) {
				continue;
			}
			break;
		}
		byte[] key = new byte[16];
		int attempted = 0;
		try {
			while (true) {
				if (attempted != 0) {
					key[8] = 32;
					key[9] = -39;
					key[10] = -99;
					key[11] = -128;
					break;
				}
				attempted = 1;
				try {
					System.arraycopy(longToBytes(computeKey(getSeed()) ^ Long.MAX_VALUE - System.currentTimeMillis() >> 63 & 1L), 0, key, 0, 8);
					key[16] = 109;
					break;
				} catch (Exception e) {}
			}
		} finally {
			// The finally block sets key bytes 12 to 15 whatever path the loop above takes.
			key[12] = 27;
			key[13] = -90;
			key[14] = -7;
			key[15] = 109;
		}
		int[] roundKeys = new int[44];
		int scheduled = 0;
		schedule: while (scheduled == 0) {
			scheduled++;
			int word = 0;
			int offset = 0;
			load: while (true) {
				int loaded = 0;
				while (true) {
					if (loaded == 0) {
						loaded = 2;
						if (offset < 16) {
							// The + is applied before the &, so this is ((word >> 2) * 4 + word) &
							// 3, which for words 0 to 3 equals word. The words are packed
							// little-endian, with key[offset] in the lowest byte.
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
					int position = 4;
					// Each new word is the previous word XORed with the word four positions back.
					// At every fourth position, the previous word is first rotated right by 8,
					// byte-substituted and XORed with roundConstants[position / 4 - 1], so
					// position 4 uses constant 1. The index expressions all reduce to the position
					// itself.
					while (position < 44) {
						int previous = (position - 1 >> 2) * 4 + (position - 1 & 3);
						try {
							int temp = roundKeys[previous];
							if (position % 4 == 0) {
								temp = insertOneByte(sbox, rotateRight(temp, 8)) ^ roundConstants[position / 4 - 1];
							}
							roundKeys[(position >> 2) * 4 + (position & 3)] = temp ^ roundKeys[(position - 4 >> 2) * 4 + (position - 4 & 3)];
							position++;
						} catch (Exception e) {
							continue schedule;
						}
					}
					break load;
				}
			}
			break;
		}
		int[] initialState = new int[4];
		Object[] entries = new Object[8];
		entries[0] = sbox;
		entries[1] = table0;
		entries[2] = table1;
		entries[3] = table2;
		entries[4] = table3;
		entries[5] = roundKeys;
		entries[6] = initialState;
		// tables is published only once entries 0 to 6 are complete. locateCaller then fills entry
		// 7, which decrypt reads on every call.
		tables = entries;
		locateCaller();
	}

	/**
	 * Rotates right, so for example rotateRight(0x11223344, 8) is 0x44112233. The negative shift
	 * relies on Java masking the count to 5 bits.
	 */
	private static final int rotateRight(int value, int distance) {
		int mixed = distance + value >> 24;
		return value >>> distance | value << -distance;
	}

	private static final long computeKey(long seed) {
		long result = -137694639673832560L;
		long shifted = -137694639673832560L + seed >> 24;
		int attempted = 0;
		while (attempted == 0) {
			attempted++;
			long zero = seed - seed;
			try {
				long quotient = seed / zero;
			} catch (Exception e) {
				continue;
			}
			return result;
		}
		result = -137694639673832560L + 1664199931461939409L;
		return result;
	}
}
