/*
 * Converts between the DIB clipboard format and images usable by the web side. parseData reads a
 * bitmap header and its pixel rows, rebuilds the picture as a BufferedImage, writes it as a PNG
 * file in tempDir and returns an HTML img tag pointing at baseUrl. encodeData turns a Base64 image
 * back into an uncompressed 24-bit bottom-up DIB.
 */
package com.privitra;

import com.privitra.tools.Base64;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.logging.Level;

import javax.imageio.ImageIO;

import net.renvatec.utils.DataView;

public final class DibImageFormat extends ClipboardData {

	@Override
	public final int getFormatId() {
		return 8;
	}

	@Override
	public final String getFormatName() {
		return "";
	}

	@Override
	public final int getLocalId() {
		return 8;
	}

	/**
	 * The remote id is ignored, so requests always use 8.
	 */
	@Override
	public final void setLocalId(int val) {
	}

	@Override
	public final ClipboardEntry parseData(DataView data, int length) {
		ClipboardEntry pd = new ClipboardEntry();
		// The entry is labelled as HTML because its value is an img tag, not image bytes.
		pd.name =  mimeTypeOf(49338);
		
		if(length > 0)
		{
			// The header is read in order: size, width, height, planes (skipped), bit count, then
			// compression, image size, resolution and colour counts.
			int headSize = (int) data.getLittleEndian32();
			int imageWidth = (int) data.getLittleEndian32();
			int imageHeight = (int) data.getLittleEndian32();
			
			data.skipPosition(2);
						
			int bpp = data.getLittleEndian16();
			
			if(bpp < 8) 
			{
				pd.value = "Color depth "+bpp+" is not supported by the clipboard";
				logger.severe(pd.value);
				return pd;
			}
			
			// The row size is rounded up to 4 bytes; for example, width 3 at 24 bpp gives 9 bytes,
			// rounded to 12, and 12 times the height must fit in length.
			long rowBytes = ((long)imageWidth * ((bpp + 7) / 8) + 3) & ~3L;
			if(imageWidth <= 0 || imageHeight == 0 || rowBytes * Math.abs((long)imageHeight) > length)
			{
				pd.value = "Image size "+imageWidth+"x"+imageHeight+" does not match the clipboard data";
				logger.severe(pd.value);
				return pd;
			}
			
			int line = imageWidth * ((bpp + 7) / 8);
			// For width 3 at 24 bpp, 9 % 4 = 1 gives a pad of 3; a pad of 4 means the row is
			// already aligned.
			int pad = 4 - line % 4;
			if(pad == 4) pad = 0;

			int compression = (int) data.getLittleEndian32(); //Compression
			int imageSize = (int) data.getLittleEndian32(); //Size

			data.skipPosition(8); //XPelsPerMeter & YPelsPerMeter
			int biClrUsed = (int) data.getLittleEndian32();
			int biClrImportant = (int) data.getLittleEndian32();
			
			// Header bytes beyond the 40 already read are skipped.
			data.skipPosition(headSize - 40);

			int type = BufferedImage.TYPE_INT_ARGB;
			//Color arrays
			int[] palette = null;
			
			switch(bpp)
			{
				case 8:
					type = BufferedImage.TYPE_INT_RGB;
					if(biClrUsed < 0 || biClrUsed > 256)
					{
						pd.value = "Palette size "+biClrUsed+" is not supported by the clipboard";
						logger.severe(pd.value);
						return pd;
					}
					palette = new int[256];
					int colors = biClrUsed > 0 ? biClrUsed : 256;

					for (int i = 0; i < colors; i++)
					{
						// Entries are stored as blue, green, red, reserved, so the first byte
						// lands in the low byte as setRGB expects.
						palette[i] = data.getByte() | (data.getByte() << 8) | (data.getByte() << 16);
						data.skipPosition(1);
					}
					break;
				case 16:
					type = BufferedImage.TYPE_INT_RGB;
					// Skips ahead so that the declared imageSize bytes of pixels end at length.
					data.skipPosition(length - imageSize - 40);
					break;
				case 24:
					type = BufferedImage.TYPE_INT_RGB;
					break;
			}
			
			BufferedImage image = new BufferedImage(imageWidth, Math.abs(imageHeight), type);
			
			// A negative height means rows are stored top-down; a positive one means bottom-up,
			// which the second loop fills from the last row.
			if(imageHeight < 0)
			{
				imageHeight = -imageHeight;
				
				for (int i = 0; i < imageHeight; i++)
				{
					for (int j = 0; j < imageWidth; j++)
					{
						switch (bpp)
						{
							case 32:
								// 32-bit pixels are used whole, so the top byte becomes alpha in
								// the ARGB image.
								image.setRGB(j, i, (int) data.getLittleEndian32());
								break;
							case 24:
								image.setRGB(j, i, data.getByte() | (data.getByte() << 8) | (data.getByte() << 16));
								break;
							case 16:
								image.setRGB(j, i, BitmapFormat.rgb565ToRgb888(data.getByte() | (data.getByte() << 8)));
								break;
							case 8:
								image.setRGB(j, i, palette[data.getByte()]);
								break;
						}
					}
					data.skipPosition(pad);
				}
			}
			else
			{
				for (int i = imageHeight - 1; i >= 0; i--)
				{
					for (int j = 0; j < imageWidth; j++)
					{
						switch (bpp)
						{
							case 32:
								image.setRGB(j, i, (int) data.getLittleEndian32());
								break;
							case 24:
								image.setRGB(j, i, data.getByte() | (data.getByte() << 8) | (data.getByte() << 16));
								break;
							case 16:
								image.setRGB(j, i, BitmapFormat.rgb565ToRgb888(data.getByte() | (data.getByte() << 8)));
								break;
							case 8:
								image.setRGB(j, i, palette[data.getByte()]);
								break;
						}
					}
					data.skipPosition(pad);
				}
			}
			
			try 
			{			
				// Each image gets a random file name, and the tag's URL is baseUrl plus that name.
				// If writing fails, value stays unset.
				String imgName = UUID.randomUUID().toString() + ".png";
				
				FileOutputStream fops = new FileOutputStream(new File(tempDir, imgName));
				try
				{
					ImageIO.write(image, "png", fops);
					pd.value = "<img src=\""+baseUrl+imgName+"\" width=\""+image.getWidth()+"\" height=\""+image.getHeight()+"\">";
				}
				finally
				{
					fops.close();
				}
			} catch (IOException ex) {
				logger.log(Level.SEVERE, ex.getMessage(), ex);
			}
		}
		
		return pd;
	}

	@Override
	public final byte[] encodeData(String val) throws IOException {
		
		/*
		 * Encodes a Base64 image as an uncompressed 24-bit DIB.
		 */
		
		byte[] imageData = Base64.decode(val);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(imageData));
		
		if(image == null) 
			return new byte[0];

		int iWidth = image.getWidth();
		int iHeight = image.getHeight();
		
		// For example, width 5 gives 15 % 4 = 3 and a pad of 1, so each 15-byte row is stored as
		// 16.
		int pad = 4 - iWidth * 3 % 4;
		
		if(pad == 4) pad = 0;
		
		int imageDataSize = (pad * iHeight) + (iWidth * iHeight * 3);
		
		DataView dp = new DataView(imageDataSize + 40);
		
		// The header holds size 0x28, width, height, one plane, 24 bits, no compression and the
		// pixel byte count; pixels start at offset 40.
		dp.setLittleEndian32(0x28);
		dp.setLittleEndian32(iWidth);
		dp.setLittleEndian32(iHeight);
		dp.setLittleEndian16(0x01);
		dp.setLittleEndian16(0x18);
		dp.setLittleEndian32(0);
		dp.setLittleEndian32(imageDataSize);
		
		dp.setPosition(40);

		// Rows are written bottom-up in blue, green, red order, matching a positive height.
		for (int i = iHeight - 1; i >= 0; i--)
		{
			for (int l = 0; l < iWidth; l++)
			{
				int j = image.getRGB(l, i);
				dp.setByte(j & 0xff);
				dp.setByte(j >> 8 & 0xff);
				dp.setByte(j >> 16 & 0xff);
			}
			dp.skipPosition(pad);
		}
		
		return dp.getData();
	}

}
