import java.io.InputStream;

/**
 * Loads an image resource into ARGB4444 pixels, one short per pixel, with rows stored back to
 * back.
 */
public class ByteImage
{
	int width, height, scanlength;
	boolean isTransparent;
	short transparentColor, transparentIndex;
	
	short data[];
	
	
	// Local color table
	static short colortableARGB4444[] = new short[256];
	
	
	private ByteImage() {
		height = width = 0;
		
		data = null;
		transparentIndex = -1;
	}
	
	
	static ByteImage createImage(String name) throws Exception
	{
		// A leading slash makes the lookup start at the classpath root instead of this class's
		// package.
		InputStream is = ByteImage.class.getResourceAsStream(validFilename(name));
		if (is == null)
			throw new Exception("Image " + name + " is null!");
		
		// Read image metadata
		ByteImage dst = new ByteImage();
		
		// W pliku mamy 'int width, int height'.
		dst.width = readNextInt(is);
		dst.height = readNextInt(is);
		// Rows carry no padding, so a scan line is exactly width pixels.
		dst.scanlength = dst.width;
		
		if ((is.read() & 0xFF) != 0x00)
			dst.isTransparent = true;
		else
			dst.isTransparent = false;
		// W pliku mamy 'short transparentColor'.
		dst.transparentColor = readNextShort(is);
		
		
		// Read palette
		// W pliku mamy ilosc kolorow.
		int colorsCount = (is.read() & 0xFF);
		
		if (colorsCount > 255)
			throw new Exception("Too many colors in image " + name);
		
		// Read the color palette
		for (int i = 0; i < colorsCount; i++) {
			short c = readNextShort(is);	// Read the palette color
			
			// All images share this palette table. Each load overwrites entries 0 to colorsCount-1
			// and leaves the rest as an earlier load set them.
			colortableARGB4444[i] = c;
			
			// Setting the transparency value.
			if (dst.isTransparent && dst.transparentIndex < 0 && dst.transparentColor == c)
				dst.transparentIndex = (short)i;
		}
		
		// Read the image stream
		int imageStreamLength = dst.width * dst.height;
		
		// Initializing image data buffer.
		dst.data = new short[imageStreamLength];
		
		for (int i = 0; i < imageStreamLength; i++) {
			int offset = (is.read() & 0xFF);			// Read int offset to the ARGB4444 palette
			short c = colortableARGB4444[offset];
			
			// Only pixels using the first palette entry equal to transparentColor get alpha 0, and
			// every other pixel is forced opaque. A transparentIndex of -1 matches no byte.
			if (dst.isTransparent && offset == dst.transparentIndex)
				c &= ~0xF000;	// Clear the A component
			else
				c |= 0xF000;	// Set the A component
			dst.data[i] = c;
		}
		
		// Close the stream
		is.close();
		is = null;
		
		return dst;
	}
	
	
	int getWidth() {
		return width;
	}
	
	
	int getHeight() {
		return height;
	}
	
	
	private static String validFilename(String filename) {
		if (filename.startsWith("/"))
			return filename;
		
		return "/" + filename;
	}
	
	
	private static int readNextInt(InputStream is) throws Exception {
		int a = 0;
		
		// Big-endian, so bytes 00 00 01 02 give 258.
		a |= is.read() << 24;		// Reading high 8 bits
		a |= is.read() << 16;
		a |= is.read() << 8;
		a |= is.read();
		
		return a;
	}
	
	
	private static short readNextShort(InputStream is) throws Exception {
		int a = 0;
		
		a |= is.read() << 8;		// Reading high 8 bits
		a |= is.read();
		
		return (short)(a & 0xFFFF);
	}
	
	
	/**
	 * Keeps the top four bits of each channel, so 0xFF80C010 becomes 0xF8C1.
	 */
	private static short toARGB4444(int c) {
        
        // Down the resolution
        int a = ((c & 0xFF000000) >>> 24) >>> 4;
        int r = ((c & 0x00FF0000) >>> 16) >>> 4;
        int g = ((c & 0x0000FF00) >>> 8) >>> 4;
        int b = (c & 0x000000FF) >>> 4;
		
		return toARGB4444(a, r, g, b);
	}
	
	
	private static short toARGB4444(int a, int r, int g, int b) {
		int c = (a << 12) | (r << 8) | (g << 4) | b;
		return (short)(c & 0xFFFF);
	}
	
	
	static String ARGBString(short c) {
        
        int a = (c & 0xF000) >>> 12;
        int r = (c & 0x0F00) >>> 8;
        int g = (c & 0x00F0) >>> 4;
        int b = c & 0x000F;
		
		return "" + a + " " + r + " " + g + " " + b;
	}
	
	
	// It expects the colors to be in ARGB4444 format like in real device.
	private void convertForEmulator() {
		// Swaps alpha 0 and 15 and keeps other levels, so running it twice restores the data.
		int size = width * height;
		for (int i = 0; i < size; i++) {
			short c = data[i];
			
	        int a = (c & 0xF000) >>> 12;
	        int r = (c & 0x0F00) >>> 8;
	        int g = (c & 0x00F0) >>> 4;
	        int b = c & 0x000F;
			
			if (a == 0x00)
				a = 0x0F;		// Fully opaque for displaying on device.
			else if (a == 0x0F)
				a = 0x00;		// Fully transparent for displaying on device.
			
			data[i] = toARGB4444(a, r, g, b);
		}
	}
}
