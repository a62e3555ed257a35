/*
 * Validates a complete RIFF/WAVE byte image and extracts its PCM format and sample bytes, throwing
 * a plain Exception on any mismatch. After the 12-byte file header, chunks are walked in order.
 * The fmt chunk fills the format fields, the data chunk is copied out, and any other chunk is
 * skipped by its declared size.
 */
package app.audio.wav;

public class WavHeader {

	public final int sampleRate;
	public final int channels;
	public final int bitsPerSample;
	public final byte[] data;

	public WavHeader(byte[] src) throws Exception {

		final int HEADER_SIZE = 0xc;

		if (src.length < HEADER_SIZE)
			throw new Exception();

		// Values are assembled little-endian, lowest byte first: bytes 10 00 00 00 give 16.
		int riffTag = src[0] & 0xff | (src[1] & 0xff) << 0x8
				| (src[2] & 0xff) << 0x10 | (src[3] & 0xff) << 0x18;
		// The RIFF size excludes the first 8 bytes, so a 44-byte array must declare 36; trailing
		// or missing bytes are rejected.
		int wholeSize = src[4] & 0xff | (src[5] & 0xff) << 0x8
				| (src[6] & 0xff) << 0x10 | (src[7] & 0xff) << 0x18;
		// "RIFF"
		if (riffTag != 0x46464952 || wholeSize + 8 != src.length)
			throw new Exception();
		int waveTag = src[8] & 0xff | (src[9] & 0xff) << 0x8
				| (src[10] & 0xff) << 0x10 | (src[11] & 0xff) << 0x18;
		// "WAVE"
		if (waveTag != 0x45564157)
			throw new Exception();

		int sr = 0;
		int bs = 0;
		int chan = 0;
		byte[] _data = null;
		int offset = HEADER_SIZE;
		while (offset < src.length) {
			if (src.length - offset < 8)
				throw new Exception();
			int tag = src[offset + 0] & 0xff | (src[offset + 1] & 0xff) << 0x8
					| (src[offset + 2] & 0xff) << 0x10 | (src[offset + 3] & 0xff) << 0x18;
			int size = src[offset + 4] & 0xff | (src[offset + 5] & 0xff) << 0x8
					| (src[offset + 6] & 0xff) << 0x10 | (src[offset + 7] & 0xff) << 0x18;
			offset += 8;
			// Sizes of 2^31 or more read as negative and are rejected, as is any chunk longer than
			// the bytes that remain.
			if (size < 0 || size > src.length - offset)
				throw new Exception();
			// "fmt "
			if (tag == 0x20746d66) {
				// Only a 16-byte fmt chunk is accepted, and a second one fails because chan and bs
				// are already nonzero after the first.
				if (size != 16 || sr != 0 || bs != 0 || chan != 0)
					throw new Exception();
				int format = src[offset + 0] & 0xff | (src[offset + 1] & 0xff) << 0x8;
				chan = src [offset + 2] & 0xff | (src [offset + 3] & 0xff) << 0x8;
				sr = src[offset + 4] & 0xff | (src[offset + 5] & 0xff) << 0x8
						| (src[offset + 6] & 0xff) << 0x10 | (src[offset + 7] & 0xff) << 0x18;
				int brate = src[offset + 8] & 0xff | (src[offset + 9] & 0xff) << 0x8
						| (src[offset + 10] & 0xff) << 0x10 | (src[offset + 11] & 0xff) << 0x18;
				bs = src[offset + 14] & 0xff | (src[offset + 15] & 0xff) << 0x8;
				if (format != 1)
					throw new Exception();
				if (!(chan == 1 || chan == 2))
					throw new Exception();
				if (!(bs == 8 || bs == 16))
					throw new Exception();
				// The byte rate must agree with the other fields; for example, 44100 Hz stereo
				// 16-bit gives 44100*2*16/8 = 176400.
				if (brate != sr * chan * bs / 8)
					throw new Exception();
				offset += 16;
				// The general advance at the loop end is skipped because offset has already moved
				// past the 16 fmt bytes.
				continue;
			}
			// "data"
			else if (tag == 0x61746164) {
				if (_data != null)
					throw new Exception();
				_data = new byte[size];
				System.arraycopy(src, offset, _data, 0, size);
			}
			offset += size;
		}

		// Without a fmt chunk these stay 0, and without a data chunk data stays null.
		this.sampleRate = sr;
		this.channels = chan;
		this.bitsPerSample = bs;
		this.data = _data;
	}

}
