/*
 * Stand-in for the Nokia UI API's DirectUtils: hands out a DirectGraphics that draws
 * ARGB4444 pixels through an RGB image, so the Graphics clip is honoured.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
	public static DirectGraphics getDirectGraphics(final Graphics g)
	{
		return new DirectGraphics()
		{
			public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
					int x, int y, int width, int height, int manipulation, int format)
			{
				if (format != TYPE_USHORT_4444_ARGB)
					throw new IllegalArgumentException("format " + format);
				int[] argb = new int[width * height];
				for (int row = 0; row < height; row++)
				{
					for (int col = 0; col < width; col++)
					{
						int c = pixels[offset + row * scanlength + col];
						int a = transparency ? (c >> 12) & 0xF : 0xF;
						argb[row * width + col] = (a * 0x11) << 24 | ((c >> 8) & 0xF) * 0x11 << 16
								| ((c >> 4) & 0xF) * 0x11 << 8 | (c & 0xF) * 0x11;
					}
				}
				Image img = Image.createRGBImage(argb, width, height, true);
				g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
			}
		};
	}
}
