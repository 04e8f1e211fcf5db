/*
 * Converts device-independent bitmap bytes from the clipboard into a PNG written to the cache
 * directory, returned as an HTML img tag, and converts Base64-encoded image data back into a
 * 24-bit bottom-up bitmap with a 40-byte header. parseData reads and checks the header, loads a
 * 256-entry palette for 8 bpp, then fills rows top-down or bottom-up by the sign of height,
 * skipping per-row padding. It depends on copySize, cacheDir and baseUrl, which are static fields
 * set in ClipboardFormat.
 */
package com.privitra;

import com.privitra.tools.Base64;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.UUID;
import java.util.logging.Level;

import javax.imageio.ImageIO;

import net.renvatec.utils.DataView;

/**
 * CF_DIB
 * 
 *
 */
public final class BitmapFormat extends ClipboardFormat
{

   @Override
   public final int getFormatId ()
   {
      return 8;
   }

   @Override
   public final int getCurrentFormat ()
   {
      return 8;
   }

   @Override
   public final void setCurrentFormat (int format)
   {}

   @Override
   public final String getFormatName ()
   {
      return "";
   }

   @Override
   public final ClipboardContent parseData (DataView data, final int length)
   {
      final ClipboardContent clipboardContent = new ClipboardContent();
      // check copy size
      if (copySize > 0 && length > copySize)
      {
         // Reached only when copySize is positive and exceeded; zero or a negative copySize turns
         // the limit off. The notice is typed text/plain through mimeTypeOf(13).
         clipboardContent.mimeType = mimeTypeOf(13);
         clipboardContent.text = "Too much data, Please download instead";
         return clipboardContent;
      }
      // Set before any validation, so every later early return, error messages included, is
      // labelled text/html.
      clipboardContent.mimeType = mimeTypeOf(49338);
      if (length > 0)
      {
         // Header fields are read in the standard 40-byte bitmap info header order: size, width,
         // height, then the planes field is skipped to reach the bit count.
         final int size = (int) data.getLittleEndian32();
         final int width = (int) data.getLittleEndian32();
         final int height = (int) data.getLittleEndian32();
         data.skipPosition(2);
         final int bpp = data.getLittleEndian16();
         if (bpp < 8)
         {
            final String message = "Color depth " + bpp + " is not supported by the clipboard";
            clipboardContent.text = message;
            logger.severe(message);
            return clipboardContent;
         }
         // Rows are padded to 4 bytes. For example, width 5 at 24 bpp is 15 bytes, 15 % 4 = 3, so
         // pad is 1; a row already a multiple of 4 gives 4, which is reset to 0.
         int pad = 4 - ((width * (int) ((bpp + 7) / 8)) % 4);
         if (pad == 4)
            pad = 0;
         int compression = (int) data.getLittleEndian32();
         final int sizeImage = (int) data.getLittleEndian32();
         // Skips the two resolution fields to reach the colors-used count.
         data.skipPosition(8);
         int colorsUsed = (int) data.getLittleEndian32();
         // important colors, not used
         data.getLittleEndian32();
         // Widening to long before Math.abs keeps the most negative int from staying negative.
         final long rows = Math.abs((long) height);
         // Rejects a header size under 40 or beyond the payload, non-positive width, zero height,
         // a negative colorsUsed, more than 256 palette entries at 8 bpp, and pixel data that
         // cannot fit in length. The product is in long, so for width 100, height -50 at 24 bpp it
         // needs 15000 bytes without overflow.
         if (size < 40 || size > length || width <= 0 || rows == 0 || (long) width * rows * ((bpp + 7) / 8) > length || colorsUsed < 0 || (bpp == 8 && colorsUsed > 256))
         {
            final String message = "Bitmap header is not supported by the clipboard";
            clipboardContent.text = message;
            logger.severe(message);
            return clipboardContent;
         }
         // Skips any header bytes beyond the first 40, so the cursor lands on the palette or pixel
         // data.
         data.skipPosition(size - 40);
         int[] indexed = null;
         if (logger.isLoggable(Level.FINE))
            logger.fine("DIB format, bpp:" + bpp + " colorUsed:" + colorsUsed + " compression: " + compression + " pasPerRow:" + pad);
         // Unlike the header checks above, an unknown compression value throws instead of
         // returning a message.
         if (compression != 0 && compression != 3)
         {
            final String message = "Compression " + compression + " is not supported by the clipboard";
            logger.severe(message);
            throw new RuntimeException(message);
         }
         int imageType = BufferedImage.TYPE_INT_RGB;
         switch (bpp)
         {
            case 8:
               // A colorsUsed of 0 means a full 256-entry table. Each entry is four bytes; the
               // first three are packed lowest byte first and the fourth is skipped.
               colorsUsed = colorsUsed == 0 ? 256 : colorsUsed;
               indexed = new int[256];
               for (int i = 0; i < colorsUsed; i++)
               {
                  indexed[i] = data.getByte() | (data.getByte() << 8) | (data.getByte() << 16);
                  data.skipPosition(1);
               }
               break;
            case 24:
               imageType = BufferedImage.TYPE_INT_RGB;
               // With compression 3 and a bare 40-byte header, 12 bytes of masks follow and are
               // skipped unread.
               if (compression == 3 && size == 40)
                  data.skipPosition(12);
               break;
            case 16:
               // For 16 bpp the cursor jumps so that pixel reading starts sizeImage bytes before
               // the end of length.
               data.skipPosition(length - sizeImage - 40);
               break;
            case 32:
               imageType = BufferedImage.TYPE_INT_ARGB;
               if (compression == 3 && size == 40)
                  data.skipPosition(12);
               break;
         }
         BufferedImage bufferedImage = new BufferedImage(width, Math.abs(height), imageType);
         final int absHeight = Math.abs(height);
         // A negative height marks rows stored top-down, filled from row 0. Otherwise rows are
         // stored bottom-up and filled from the last row upward.
         if (height < 0)
         {
            for (int y = 0; y < absHeight; y++)
            {
               for (int x = 0; x < width; x++)
               {
                  switch (bpp)
                  {
                     case 8:
                        bufferedImage.setRGB(x, y, indexed[data.getByte()]);
                        break;
                     case 24:
                        bufferedImage.setRGB(x, y, data.getByte() | (data.getByte() << 8) | (data.getByte() << 16));
                        break;
                     case 16:
                        bufferedImage.setRGB(x, y, rgb565ToRgb888(data.getByte() | (data.getByte() << 8)));
                        break;
                     case 32:
                        // At 32 bpp the fourth byte lands in the alpha bits of the TYPE_INT_ARGB
                        // image.
                        bufferedImage.setRGB(x, y, data.getByte() | (data.getByte() << 8) | (data.getByte() << 16) | (data.getByte() << 24));
                        break;
                  }
               }
               data.skipPosition(pad);
            }
         }
         else
         {
            for (int y = absHeight - 1; y >= 0; y--)
            {
               for (int x = 0; x < width; x++)
               {
                  switch (bpp)
                  {
                     case 8:
                        bufferedImage.setRGB(x, y, indexed[data.getByte()]);
                        break;
                     case 24:
                        bufferedImage.setRGB(x, y, data.getByte() | (data.getByte() << 8) | (data.getByte() << 16));
                        break;
                     case 16:
                        bufferedImage.setRGB(x, y, rgb565ToRgb888(data.getByte() | (data.getByte() << 8)));
                        break;
                     case 32:
                        bufferedImage.setRGB(x, y, data.getByte() | (data.getByte() << 8) | (data.getByte() << 16) | (data.getByte() << 24));
                        break;
                  }
               }
               data.skipPosition(pad);
            }
         }
         try
         {
            // A random UUID name gives each parse its own file in cacheDir. The src is baseUrl and
            // the name joined directly, so baseUrl must carry its own trailing separator.
            String iname = UUID.randomUUID().toString() + ".png";
            OutputStream os = Files.newOutputStream(cacheDir.resolve(iname));
            try
            {
               ImageIO.write(bufferedImage, "png", os);
               clipboardContent.text = "<img data-sv-img=\"bmp\" src=\"" + baseUrl + iname + "\" width=\"" + bufferedImage.getWidth() + "\" height=\"" + bufferedImage.getHeight() + "\">";
            }
            finally
            {
               os.close();
            }
         }
         catch (IOException e)
         {
            // A write failure is only logged; the content keeps its text/html type with text left
            // unset.
            logger.log(Level.SEVERE, e.getMessage(), e);
         }
      }
      return clipboardContent;
   }

   @Override
   public final byte[] toClipboardBytes (String data) throws IOException
   {
      final byte[] bytes = Base64.decode(data);
      final BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
      if (image == null)
         return new byte[0];
      final int width = image.getWidth();
      final int height = image.getHeight();
      // Output is always 24 bpp, so padding uses 3 bytes per pixel: width 10 gives 30 bytes and
      // pad 2.
      int pad = 4 - ((width * 3) % 4);
      if (pad == 4)
         pad = 0;
      // For a 10x2 image this is 2*30 + 2*2 = 64 bytes, and the buffer adds the 40-byte header.
      final int bitmapDataSize = width * height * 3 + pad * height;
      DataView out = new DataView(bitmapDataSize + 40);
      out.setLittleEndian32(40);
      out.setLittleEndian32(width);
      out.setLittleEndian32(height);
      out.setLittleEndian16(1);
      out.setLittleEndian16(24);
      out.setLittleEndian32(0);
      out.setLittleEndian32(bitmapDataSize);
      // The remaining header fields are jumped over, left as whatever the new DataView holds.
      out.setPosition(40);
      // A positive height in the header means bottom-up, so the last image row is written first,
      // each pixel as blue, green, red.
      for (int y = height - 1; y >= 0; y--)
      {
         for (int x = 0; x < width; x++)
         {
            final int color = image.getRGB(x, y);
            out.setByte(color & 0xFF);
            out.setByte((color >> 8) & 0xFF);
            out.setByte((color >> 16) & 0xFF);
         }
         out.skipPosition(pad);
      }
      return out.getData();
   }

   /**
    * rgb565 to rgb888
    * 
    * @param rgb
    * @return
    */
   static int rgb565ToRgb888 (int rgb)
   {
      // Each channel's top bits are copied into its empty low bits so full intensity maps to 255.
      // For example, 0xF800 gives r = 0xF8 | 0x07 = 0xFF and g = b = 0, so the result is 0xFF0000.
      int r = ((rgb >> 8) & 0xf8);
      r |= (r >> 5);
      int g = ((rgb >> 3) & 0xfc);
      g |= (g >> 6);
      int b = ((rgb << 3) & 0xff);
      b |= (b >> 5);
      return (r << 16) | (g << 8) | b;
   }

}
