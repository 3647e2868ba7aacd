package no.torsadex.smartly.utils;

import android.graphics.Bitmap;
import android.graphics.NinePatch;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Makes nine-patches from plain bitmaps, which have no nine-patch chunk of their own.
 */
public class NinePatchBitmapFactory {

	/** Colour hint meaning "draw this region from the bitmap". */
	private static final int NO_COLOR = 0x00000001;
	private static final int NUM_DIVS = 2;
	private static final int NUM_COLORS = 9;
	/** Size of the chunk header: 4 bytes, 2 offsets, 4 paddings and the colours offset. */
	private static final int HEADER_SIZE = 32;

	/**
	 * The bounds are pixel coordinates in the bitmap of the area that stretches, for example
	 * left = width / 3 and right = width - width / 3 stretch the middle third. Everything outside
	 * it keeps its size. The drawable gets no padding.
	 */
	public static NinePatch createNinePatch(Bitmap bitmap, int top, int left, int bottom, int right, String name) {
		int xDivsOffset = HEADER_SIZE;
		int yDivsOffset = xDivsOffset + NUM_DIVS * 4;
		int colorsOffset = yDivsOffset + NUM_DIVS * 4;
		// The chunk is read straight into the native struct, so it uses the native byte order.
		ByteBuffer buffer = ByteBuffer.allocate(colorsOffset + NUM_COLORS * 4).order(ByteOrder.nativeOrder());
		buffer.put((byte) 1); // wasDeserialized
		buffer.put((byte) NUM_DIVS); // numXDivs
		buffer.put((byte) NUM_DIVS); // numYDivs
		buffer.put((byte) NUM_COLORS);
		buffer.putInt(xDivsOffset);
		buffer.putInt(yDivsOffset);
		// padding left, right, top, bottom
		buffer.putInt(0);
		buffer.putInt(0);
		buffer.putInt(0);
		buffer.putInt(0);
		buffer.putInt(colorsOffset);
		buffer.putInt(left);
		buffer.putInt(right);
		buffer.putInt(top);
		buffer.putInt(bottom);
		for (int i = 0; i < NUM_COLORS; i++) {
			buffer.putInt(NO_COLOR);
		}
		return new NinePatch(bitmap, buffer.array(), name);
	}
}
