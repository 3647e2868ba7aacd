/*
 * Splits a multipart MJPEG stream into decoded frames, one per readMjpegFrame call. Each call
 * finds the JPEG start marker, rewinds to parse Content-Length from the bytes before it, then
 * reads that many bytes from the marker on. Lacking a usable length, it scans ahead to the end
 * marker and rewinds to measure the frame. Mark and reset depend on the buffered wrapper holding
 * FRAME_BUFFER_SIZE bytes, which also bounds each scan.
 */
package no.torsadex.media.mjpeg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import no.torsadex.Debugger;

public class MjpegInputStream extends DataInputStream {
	private static final int FRAME_BUFFER_SIZE = 40100;

	private static final byte[] contentLengthTag = "Content-Length".getBytes();
	private static final byte[] contentLengthLowerTag = "Content-length".getBytes();
	private static final byte[] newlineBytes = "\n".getBytes();

	private byte[] frameBuffer = new byte[FRAME_BUFFER_SIZE];
	private byte[] headerBuffer = new byte[100];
	private final byte[] startOfImageMarker = {(byte) 0xFF, (byte) 0xD8};
	private final byte[] endOfImageMarker = {(byte) 0xFF, (byte) 0xD9};
	BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	private int lastFrameLength = -1;

	public MjpegInputStream(InputStream in) {
		super(new BufferedInputStream(in, FRAME_BUFFER_SIZE));
		
		decodeOptions.inSampleSize = 1;
		// RGB_565 stores two bytes per pixel; inMutable lets each decoded bitmap be reused through
		// inBitmap.
		decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		decodeOptions.inPreferQualityOverSpeed = false;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			decodeOptions.inMutable = true;
		}
	}

	/**
	 * Returns the index just past the first match of pattern in data[offset, length), or -1 when
	 * there is none.
	 */
	private static int indexOf(final byte[] data, final int length,
			final byte[] pattern, final int offset) {
		int ctr = 0;
		for (int i = offset; i < length; i++) {
			if (data[i] == pattern[ctr]) {
				ctr++;
				if (ctr == pattern.length) {
					return i+1;
				}
			} else
				ctr = 0; // restart
		}
		return -1;
	}

	/**
	 * Consumes bytes until the marker completes and returns the count read, marker included;
	 * returns -1 after FRAME_BUFFER_SIZE bytes without a match, and readUnsignedByte throws
	 * EOFException if the stream ends first.
	 */
	private static int findMarker(final DataInputStream dis, final byte[] markerPattern) throws IOException {
		int matched = 0; // counts how many characters from pattern have been found consecutively

		for (int i = 0; i < FRAME_BUFFER_SIZE; ++i) {
			byte b = (byte) dis.readUnsignedByte();

			if (b == markerPattern[matched]) {
				++matched;

				if (matched == markerPattern.length) {
					return i + 1;
				}
			} else {
				matched = 0; // restart
			}
		}

		return -1;
	}

	private static int parseContentLength(byte[] headerBytes, int bytesRead) throws IOException {
		int returnValue = 0;
		
		if (Debugger.scopeEnabled("mjpeg")) {
			Debugger.d("mjpeg", "Parse header " + new String(headerBytes, 0, bytesRead));
		}
		
		// The value starts right after the tag, so it still holds the colon and any spaces.
		int indexOfValue = MjpegInputStream.indexOf(headerBytes, bytesRead, MjpegInputStream.contentLengthTag, 0);
		
		if (indexOfValue < 0) {
			indexOfValue = MjpegInputStream.indexOf(headerBytes, bytesRead, MjpegInputStream.contentLengthLowerTag, 0);
		}
		
		if (indexOfValue >= 0) {
			int endOfValue = MjpegInputStream.indexOf(headerBytes, bytesRead, MjpegInputStream.newlineBytes, indexOfValue) - MjpegInputStream.newlineBytes.length;
			long value = 0;
			long multiplier = 1;
			
			// Walks right to left over digits only. Example: ": 4096\r" skips '\r', adds 6, then
			// 90, nothing for 0 while the multiplier still grows, then 4000, giving 4096.
			for (int i = endOfValue-1; i >= indexOfValue; --i) {
				if (headerBytes[i] >= '0' && headerBytes[i] <= '9') {
					int digit = headerBytes[i] - '0';
					
					if (digit != 0) {
						// Rejects lengths beyond the int range; the multiplier stops growing there
						// so the long cannot overflow.
						if (multiplier > Integer.MAX_VALUE) {
							throw new IOException("Content length out of range");
						}
						
						value += digit * multiplier;
						
						if (value > Integer.MAX_VALUE) {
							throw new IOException("Content length out of range");
						}
					}
					
					if (multiplier <= Integer.MAX_VALUE) {
						multiplier *= 10;
					}
				}
			}
			
			returnValue = (int) value;
		} else {
			Debugger.e("mjpeg", "Unable to parse content length");
			
			// We couldn't find the length of the frame
			throw new IOException("Missing content length field");
		}
		
		return returnValue;
	}
	
	/**
	 * Fills frameBuffer from index 0, doubling it when full but never past length. Example: length
	 * 100000 reads 40100, grows to 80200, reads 40100, grows to 100000, reads 19800.
	 */
	private void readFrame(final int length) throws IOException {
		int offset = 0;
		
		while (offset < length) {
			if (offset == frameBuffer.length) {
				int newSize = (int) Math.min(length, Math.max(FRAME_BUFFER_SIZE, frameBuffer.length * 2L));
				frameBuffer = Arrays.copyOf(frameBuffer, newSize);
			}
			
			int chunk = Math.min(length, frameBuffer.length) - offset;
			readFully(frameBuffer, offset, chunk);
			offset += chunk;
		}
	}
	
	public Bitmap readMjpegFrame() throws IOException {
		Bitmap result = null;
		
		mark(FRAME_BUFFER_SIZE);
		
		int startOfImageOffset = findMarker(this, startOfImageMarker);
		int headerLength = startOfImageOffset < 0 ? -1 : (startOfImageOffset - startOfImageMarker.length);
		
		// With no start marker in the window the scanned bytes stay consumed and null is returned.
		if (headerLength < 0) {
			Debugger.e("mjpeg", "Invalid header length " + headerLength);
		} else {
			// Rewind so the headers preceding the start of image can be read into the header buffer
			reset();
				
			if (headerLength > headerBuffer.length) {
				headerBuffer = new byte[headerLength];
			}
			
			// Afterwards the stream sits at the start marker, where the frame begins.
			readFully(headerBuffer, 0, headerLength);
			int contentLength = -1;
			
			try {
				contentLength = parseContentLength(headerBuffer, headerLength);
			} catch (IOException e) {
				Debugger.e("mjpeg", "catch IOException:"+e);
				// The frame is only looked through for its end here; it is read below.
				mark(FRAME_BUFFER_SIZE);
				// Measures from the start marker through the end marker; reset returns there so
				// readFrame reads the whole frame.
				contentLength = findMarker(this, endOfImageMarker);
				if (contentLength >= 0) {
					reset();
				}
			}
			
			if (contentLength < 0) {
				Debugger.e("mjpeg", "Unable to determine frame size. Skipping frame.");
			} else {
				readFrame(contentLength);

				try {
					// On Honeycomb and later each result becomes the memory reused for the next
					// frame.
					result = BitmapFactory.decodeByteArray(frameBuffer, 0, contentLength, decodeOptions);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						decodeOptions.inBitmap = result;
					}
				}
				catch (IllegalArgumentException e) {
					// Thrown when the reused bitmap cannot hold this frame, so it is decoded again
					// without it; before Honeycomb the frame is dropped and null returned.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						decodeOptions.inBitmap = null;

						result = BitmapFactory.decodeByteArray(frameBuffer, 0, contentLength, decodeOptions);
					}
				}
			}
		}
		
		return result;
	}
}
