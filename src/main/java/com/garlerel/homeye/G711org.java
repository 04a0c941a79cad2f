/*
 * Compresses a 16-bit PCM sample to an 8-bit G.711 u-law or A-law code, with both encoders sharing
 * one segment search.
 */
package com.garlerel.homeye;

/** G.711 encoding of 16-bit linear PCM samples to u-law and A-law bytes. */
public class G711org {
	static final int BIAS = 0x84, CLIP = 32635;

	static int segment(int pcm, int lowest) {
		// Gives the position of the highest set bit minus 7, searching from bit 14 down and
		// stopping at lowest.
		int exponent = 7;
		for (int mask = 0x4000; (pcm & mask) == 0 && exponent > lowest; exponent--, mask >>= 1)
			;
		return exponent;
	}

	public static int linear2ulaw(int pcm) {
		int sign = (pcm >> 8) & 0x80;
		if (sign != 0)
			pcm = -pcm;
		pcm = Math.min(pcm, CLIP) + BIAS;
		int exponent = segment(pcm, 0);
		int mantissa = (pcm >> (exponent + 3)) & 0x0F;
		// For input 0, adding 0x84 gives segment 0 and mantissa 0, so the inverted code is 0xFF.
		return ~(sign | (exponent << 4) | mantissa) & 0xFF;
	}

	public static int linear2alaw(int pcm) {
		int sign = ((~pcm) >> 8) & 0x80;
		if (sign == 0)
			pcm = -pcm;
		pcm = Math.min(pcm, CLIP);
		int compressed;
		if (pcm >= 256) {
			int exponent = segment(pcm, 1);
			compressed = (exponent << 4) | ((pcm >> (exponent + 3)) & 0x0F);
		} else {
			compressed = pcm >> 4;
		}
		return (compressed ^ (sign ^ 0x55)) & 0xFF;
	}
}
