/*
 * Turns a String into another of the same length by XORing each UTF-16 char with an AES-128
 * keystream run in output-feedback style, so one call both encodes and decodes. On the first
 * decrypt call, initTables builds the S-box, four round tables and a 44-word key schedule. It
 * stores them in the shared cipherState array with a start mask and a stack-frame index found by
 * locateCaller. Each call seeds the keystream with the hash of the class and method name at that
 * frame XOR the mask, so the result depends on where decrypt is called from.
 */
package com.dorbefen.locationmanager.adapter;

public class StringDecoder {
	/**
	 * Slots are 0 S-box, 1-4 round tables, 5 key schedule, 6 start mask and 7 frame index; the
	 * array is null until initTables runs.
	 */
	private static Object[] cipherState;

	private static final long getSeed()
	{
		return 5159716965990617682l;
	}

	final static String decrypt(Object value)	{
		// tables are built on first use
		if(cipherState == null) initTables();
		// the caller's class and method name are part of the key
		StackTraceElement[] stw = Thread.currentThread().getStackTrace();
		// The single hash int is copied into all four key words before each is XORed with its own
		// mask word.
		int hsw=(stw[(Integer)cipherState[7]].getClassName()+stw[(Integer)cipherState[7]].getMethodName()).hashCode();
		
		// AES instance variables
		int[] keyMask = (int[])cipherState[6];
		int k0=hsw^keyMask[0], k1=hsw^keyMask[1], k2=hsw^keyMask[2], k3=hsw^keyMask[3];
		final int keySchedule[]=(int[])cipherState[5],
			// encryption tables
			T0[]=(int[])cipherState[1],T1[]=(int[])cipherState[2],T2[]=(int[])cipherState[3],T3[]=(int[])cipherState[4];
		final byte iS[]=(byte[])cipherState[0];
		int t0, t1, t2, t3;
		// work on the string's UTF-16 chars
		final char data[]=((String) value).toCharArray();
					
		// cycle through each char
		int n=data.length;
		for(int i=0;i<n;i++){
			// Each 128-bit block yields 8 chars, two per word, so a new block starts at i=0, 8, 16
			// and so on; an empty string makes none.
			if(i%8==0){
				// encrypt the previous keystream block (AES-128) to get the next one
				int t0a=k0^keySchedule[0],t1a=k1^keySchedule[1],t2a=k2^keySchedule[2],t3a=keySchedule[3]^k3;
				int kso;
				// kso grows by 8 per pass, once in the body and once here, so kso=4, 12, 20 and 28
				// cover rounds 1 to 8; round 9 then uses kso=36.
				for(kso=4;kso<36;kso+=4){
					t0=T0[t0a&0xff] ^ T1[(t1a>>8)&0xff] ^  T2[(t2a>>16)&0xff] ^  T3[t3a>>>24] ^ keySchedule[kso];
					t1=T0[t1a&0xff] ^ T1[(t2a>>8)&0xff] ^  T2[(t3a>>16)&0xff] ^  T3[(t0a>>>24)] ^ keySchedule[kso+1];
					t2=T0[t2a&0xff] ^ T1[(t3a>>8)&0xff] ^  T2[(t0a>>16)&0xff] ^  T3[(t1a>>>24)] ^ keySchedule[kso+2];
					t3=T0[t3a&0xff] ^ T1[(t0a>>8)&0xff] ^  T2[(t1a>>16)&0xff] ^  T3[(t2a>>>24)] ^ keySchedule[kso+3];
					kso+=4;
					t0a=T0[t0&0xff] ^ T1[(t1>>8)&0xff] ^  T2[(t2>>16)&0xff] ^  T3[t3>>>24] ^ keySchedule[kso];
					t1a=T0[t1&0xff] ^ T1[(t2>>8)&0xff] ^  T2[(t3>>16)&0xff] ^  T3[(t0>>>24)] ^ keySchedule[kso+1];
					t2a=T0[t2&0xff] ^ T1[(t3>>8)&0xff] ^  T2[(t0>>16)&0xff] ^  T3[(t1>>>24)] ^ keySchedule[kso+2];
					t3a=T0[t3&0xff] ^ T1[(t0>>8)&0xff] ^  T2[(t1>>16)&0xff] ^  T3[(t2>>>24)] ^ keySchedule[kso+3];}
				t0=T0[t0a&0xff] ^ T1[t1a>>8&0xff] ^  T2[(t2a>>16)&0xff] ^  T3[t3a>>>24] ^ keySchedule[kso];
				t1=T0[t1a&0xff] ^ T1[t2a>>8&0xff] ^  T2[(t3a>>16)&0xff] ^  T3[(t0a>>>24)] ^ keySchedule[kso+1];
				t2=T0[t2a&0xff] ^ T1[t3a>>8&0xff] ^  T2[(t0a>>16)&0xff] ^  T3[(t1a>>>24)] ^ keySchedule[kso+2];
				t3=T0[t3a&0xff] ^ T1[t0a>>8&0xff] ^  T2[(t1a>>16)&0xff] ^  T3[(t2a>>>24)] ^ keySchedule[kso+3];
				kso+=4;
				// The last round uses the plain S-box with no column mixing and key words 40 to
				// 43; its output is both this block's keystream and the input for the next block.
				k0=(iS[t0&0xff])&0xff ^ ((iS[t1>>8&0xff])&0xff)<<8 ^ ((iS[(t2>>16)&0xff])&0xff)<<16 ^ iS[t3>>>24]<<24 ^ keySchedule[kso];
				k1=(iS[t1&0xff])&0xff ^ ((iS[t2>>8&0xff])&0xff)<<8 ^ ((iS[(t3>>16)&0xff])&0xff)<<16 ^ iS[t0>>>24]<<24 ^ keySchedule[kso+1];
				k2=(iS[t2&0xff])&0xff ^ ((iS[t3>>8&0xff])&0xff)<<8 ^ ((iS[(t0>>16)&0xff])&0xff)<<16 ^ iS[t1>>>24]<<24 ^ keySchedule[kso+2];
				k3=(iS[t3&0xff])&0xff ^ ((iS[t0>>8&0xff])&0xff)<<8 ^ ((iS[(t1>>16)&0xff])&0xff)<<16 ^ iS[t2>>>24]<<24 ^ keySchedule[kso+3];
			}
			// xor with keystream
			switch(i%8){
				// Each word gives its high half first, then its low half; the cast keeps only the
				// low 16 bits, so k0>>16 feeds char 0 and k0 feeds char 1.
				case 0:data[i]=(char)(data[i]^(k0>>16));break;
				case 1:data[i]=(char)(data[i]^(k0));break;
				case 2:data[i]=(char)(data[i]^(k1>>16));break;
				case 3:data[i]=(char)(data[i]^(k1));break;
				case 4:data[i]=(char)(data[i]^(k2>>16));break;
				case 5:data[i]=(char)(data[i]^(k2));break;
				case 6:data[i]=(char)(data[i]^(k3>>16));break;
			case 7:data[i]=(char)(data[i]^(k3));break;}}
		
		return new String(data);
	}	
	// builds the S-box, the lookup tables and the key schedule
	private static final void initTables(){
			int[] powTab=new int[256];
			byte[] logTab=new byte[256];
			int sw=1;
			for(int i=0;i<256;i++){
				powTab[i]=sw;
				// powTab[i] is 3 to the power i in GF(2^8): sw^(sw<<1) multiplies by 3, and 0x11b
				// reduces any result past 8 bits.
				sw=sw^(sw<<1)^(((sw>>>7)&1)*0x11b);}
			// Zero has no inverse, so its entry is set directly; the loop below fills the other
			// 255.
			logTab[0]=(byte)0x63;
			
			for(int i=0;;) { try {
				while(i<255){
					
					// powTab[255-i] is the inverse of powTab[i]; doubling it into 16 bits lets
					// right shifts stand in for the byte rotations of the AES affine map.
					int iw=powTab[255-i],ct=iw | (iw << 8);
					logTab[powTab[i]&0xff]=(byte)((ct^(ct>>4)^(ct>>5)^(ct>>6)^(ct>>7)^0x63));
					i++;}
				break;} catch (Exception e) { }}
			
			// substitution tables
			int T0[]=new int[256];
			int T1[]=new int[256];
			int T2[]=new int[256];
			int T3[]=new int[256];
			try {
				for(int i=0;i<256;i++){
					// S-box value
					int x=(logTab[i]&0xff);
					// multiplication by x in GF(2^8)
					int x2=x<<1^(((x>>>7)&1)*0x11b);
					int x3=x^x2;
					// mix columns
					int ct=(x2^(x<<8)^(x<<16)^(x3<<24));
					T0[i]=ct;
					// rotate bytes
					ct=(ct<<8)|(ct>>>-8);
					T1[i]=ct;ct=(ct<<8)|(ct>>>-8);
					T2[i]=ct;ct=(ct<<8)|(ct>>>-8);
					T3[i]=ct;}
			} catch (Exception e) { 
			}	
		
			// AES round constant in key schedule
			int rcon[]=new int[30];
			int sw2=1;
			// Only rcon[0] to rcon[9] are read, by t1=4, 8, up to 40 in the expansion.
			for(int i=0;i<30;i++){
				rcon[i]=sw2;
				sw2=((sw2>>>7)*0x11b)^(sw2<<1);}
			
			// secret key data
			final byte keyData[] = new byte[16];
			int step=0;
			try{
				for(;;)
				{
					// The first pass fills bytes 0-7 and then throws, and step=1 sends the retry
					// here for bytes 8-11; finally always writes bytes 12-15.
					if(step!=0)
					{
						keyData[8] = (byte)0x47;
						keyData[9] = (byte)0x9a;
						keyData[10] = (byte)0xff;
						keyData[11] = (byte)0x3e;
						break;
					}
					step=1;
					try{
						// By precedence the time term is (Long.MAX_VALUE-now)>>63&1, which is 0
						// for any non-negative now, so bytes 0-7 are mixLong's result in
						// big-endian order.
						System.arraycopy(longToBytes((mixLong(getSeed())^(Long.MAX_VALUE-System.currentTimeMillis()>>63 & 1L))),0,keyData,0,8);
						// out of range, so the loop runs a second time
						keyData[16] = (byte)0x52;
						break;
					}catch(Exception e){}
				}
			}finally{
				keyData[12] = (byte) 0x43;
				keyData[13] = (byte) 0x6d;
				keyData[14] = (byte) 0x52;
				keyData[15] = (byte) 0x52;
			}
			
			// key schedule
			final int keySchedule[] = new int[44];
			// The body runs once: i becomes 1 before the work, and both the break and a caught
			// exception lead to the i==1 exit.
			for(int i=0;;)
				try{
					if(i==1)
						break;;
					i=i+1;
					for(int t0=0,t1=0;;)
					{
						if(t0<16)
						{
							// Words are little-endian, with keyData[t0] as the low byte; the index
							// expression reduces to t1, e.g. t1=3 gives 0*4+3.
							keySchedule[(((t1>>2)*4)+(t1&3))]=(keyData[t0]&0xff)|((keyData[t0+1]&0xff)<<8)|((keyData[t0+2]&0xff)<<16)|((keyData[t0+3])<<24);
							t0+=4; t1++;
							continue;
						}
						break;
					}
					// expand the remaining words
					for(int t1=4;t1<44;t1++)
					{
						int t2=keySchedule[(((t1-1)>>2)*4)+((t1-1)&3)],
						t3=((t1%4)==0)?subWord(logTab, rotateRight(t2, 8)) ^ rcon[(t1/4)-1]:t2;
						keySchedule[((t1>>2)*4)+(t1&3)]=keySchedule[((t1-4)>>2)*4+((t1-4)&3)]^t3;
					}
					break;
				}catch(Exception e){}
			
				
			// mask for the first keystream block
			int[] kM = new int[]{-273795272, 2126120107, 1183875804, -251227733};
			
			  // This order fixes the slot numbers decrypt reads, and slot 7 is filled by
			  // locateCaller.
			  cipherState = new Object[]{logTab, T0, T1, T2, T3, keySchedule, kM, null};

			  // sets the correct stacktrace index
			 locateCaller();
		}
		// AES functions
	 
		// rotate this 4 byte number right by the given number of bits
	    private static final int rotateRight(int val, int precision){
	    	// With precision 8, val<<(-8) shifts by 24 and moves the low byte to the top.
	    	int check = (precision+val)>>24;
	    	// right rotate
	    	return ((val>>>precision)|(val<<(-precision)));
	    }
	    // change this long into the bytes, big-endian
	    private static final byte[] longToBytes(long value){
	    	// Byte 0 holds bits 56-63, so the most significant byte comes first.
	    	return new byte[]{
	    	(byte)((value>>56)&0xff),
	        (byte)((value>>48)&0xff),
	        (byte)((value>>40)&0xff),
	        (byte)((value>>32)&0xff),
	        (byte)((value>>24)&0xff),
	        (byte)((value>>16)&0xff),
	        (byte)((value>> 8)&0xff),
	        (byte)(value&0xff)};}
	    // find the stack frame index that decrypt hashes
		private static final void locateCaller(){
			// The first pass scans the stack; only if that scan throws does i=2 lead to the fixed
			// index 3.
			for(int i=0;;)
			{
				if(i != 0)
				{
					cipherState[7] = 3;
					return;
				}
				try{
					StackTraceElement[] sw = Thread.currentThread().getStackTrace();
					int length = sw.length;
					// Frames are scanned from index 1 upward, and the first whose
					// class-plus-method hash equals the fixed value sets slot 7; if none matches,
					// the method returns with slot 7 unchanged.
					for(int i2=1;i2<length;i2++)
					{
						StringBuilder cn = new StringBuilder();
						try{
							cn.append(sw[i2].getClassName()).append(sw[i2].getMethodName());
						}catch(Exception e){
							cipherState[7] = 4;
						}catch(Throwable t){
							if(cn.toString().hashCode()!=-1457521449)
								throw t;
						}
						if(cn.toString().hashCode()==-1457521449)
						{
							cipherState[7] = (Integer)i2;
							return;
						}
					}
				}catch(Exception e){
					i=2;
					continue;
				}
				return;
			}
		}
		// apply the S-box to each byte of the word
		private static final int subWord(byte[] arr, int val){
			int cond=0;
			int s=arr[10]<<16;
			for(int pass=0;pass==0;){
				pass=3;
				try{
					// Each of the four bytes is replaced by its S-box entry in place; every index
					// is masked to 0-255, so this path returns for any val.
					int low=(arr[(val&0xff)]&0xff)|((arr[((val>>8)&0xff)]&0xff)<<8)|((arr[((val>>16)&0xff)]&0xff)<<16);
					s=((arr[(val>>24)&0xff])<<24)|low;
					return s;
				}catch(Throwable t){}
			}
			while(cond==0){
				cond=2;
				try{
					return arr[(val&0x7f)]>>8;
				}catch(Throwable t){}
			}
			return s;			
		}
		
		// the division by zero always throws, so this returns a fixed value
	    private static final long mixLong(long longIn){
	    	long z=-5933179101017385712L;
	    	long shifted=(-5933179101017385712L+longIn)>>24;
	    	for (int i=0;i==0;)
	    	{
	    		i++;
	    		// zero is always 0, so the division throws ArithmeticException; continue then ends
	    		// the loop because i is 1, and the sum below is returned for every input.
	    		long zero=longIn-longIn;
	    		try{
	    			long quotient=longIn/zero;
	    		}catch(Exception e){
	    			continue;
	    		}
	    		return z;
	    	}
	    	z=-5933179101017385712L + -924155244579159823L;
	    	return z;
	    }
}
