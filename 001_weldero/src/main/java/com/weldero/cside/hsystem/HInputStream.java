package com.weldero.cside.hsystem;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/* the purpose of this class is to be able to filter the output of a stream
 * some times the driver generate corrupted response by generating \0x000 for no reason
 **/

public class HInputStream extends FilterInputStream {

	protected HInputStream(InputStream in) {
		super(in);
	}
	
	/**
	 * End of stream (-1) ends the loop, so it is returned unchanged.
	 */
	@Override
	public int read() throws IOException {
		int c = super.read();
		// I will skip all 00 char as \x000 coming from method
		while(c ==0) {
			c = super.read();
		}
		
		return c;
	}
	
	/**
	 * Non-zero bytes are moved down to start at off. For example, 65,0,66 becomes 65,66 and
	 * returns 2. An all-zero chunk is skipped and the next chunk is read.
	 */
	@Override
	public int read(byte[] b, int off, int len) throws IOException  {
		int length;
		int charcount;
		do {
			length = super.read(b, off, len);
			if (length == -1)
				return length;
			charcount = length;
			int index = off;
			for(int i=off;i<off+length;i++) {
				if (b[i]==0)
					charcount--;
				else {
					b[index] = b[i];
					index++;
				}
			}
		} while (charcount == 0 && length > 0);
		
		return charcount;
	}
}
