/*
 * Converts clipboard HTML in the header-and-markers layout to displayable markup and back.
 * parseData decodes UTF-8 bytes, keeps the marked fragment or the body, and puts the head's style
 * blocks in front of it. extractEmbeddedImages then swaps one file image drawn by a shape for a
 * copy saved in cacheDir and addressed under baseUrl. toClipboardBytes wraps markup that has no
 * markers in a full document and prefixes a header whose placeholders are filled with byte
 * offsets.
 */
package com.privitra;

import com.privitra.tools.ArrayUtils;
import com.privitra.tools.Base64;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.renvatec.utils.DataView;

public final class HtmlClipboardFormat extends ClipboardFormat {
    /**
     * Holds whatever setCurrentFormat last stored, 0 until then; nothing else in the class reads
     * it.
     */
    private int mode = 0;
    /**
     * Set once in the static block to 20, the length of the start marker; RtfFormat uses it too
     * when it cuts out a fragment.
     */
    public static final int startFragmentLength;

    @Override
    public final int getFormatId() {
        return 49338;
    }

    @Override
    public final int getCurrentFormat() {
        return mode;
    }

    @Override
    public final void setCurrentFormat(int format) {
        mode = format;
    }

    @Override
    public final String getFormatName() {
        return "HTML Format";
    }

    @Override
    public final ClipboardContent parseData(DataView view, int length) {
        if (length == 0) {
            return null;
        } else {
            ClipboardContent content = new ClipboardContent();
            // A copySize of 0 or less turns the limit off; above the limit the result is a
            // placeholder message, typed as id 13 (the id UnicodeTextFormat reports), and no HTML
            // is read.
            if (copySize > 0 && length > copySize) {
                content.mimeType = this.mimeTypeOf(13);
                content.text = "Too much data, Please download instead";
                return content;
            }
            content.mimeType = this.mimeTypeOf(49338);
            if (length > 0) {
                byte[] bytes = view.getBytes(length);

                String html;
                try {
                    html = new String(bytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return null;
                }

                logger.fine(html);
                int start = html.indexOf("<!--StartFragment-->");
                int end = html.indexOf("<!--EndFragment-->");

                // a fragment that starts inside a table cell is taken from the whole body instead
                int cellIndex;
                int tableIndex;
                // A cell counts only if it lies before the end marker and no "<table" follows the
                // start marker ahead of it; a missing end marker (-1) never passes cellIndex <
                // end.
                if (start > 0 && (cellIndex = html.indexOf("<td", start)) > 0 && cellIndex < end && ((tableIndex = html.indexOf("<table", start)) < 0 || tableIndex > cellIndex)) {
                    end = -1;
                    start = -1;
                }
                // The test start > 0 also rejects a marker at offset 0. A found marker is skipped
                // by its 20 characters; otherwise the fragment starts after the '>' that closes
                // the body tag, and a body tag with no later '>' gives -1 + 1 = 0, which keeps the
                // whole text.
                if (start > 0) {
                    start += startFragmentLength;
                } else if ((start = html.indexOf("<body")) > 0) {
                    start = html.indexOf(">", start + 5) + 1;
                }

                // A missing end marker falls back to the body's closing tag; if that is missing
                // too, or start is still -1, the whole HTML is kept and logged.
                if (end < 0) {
                    end = html.indexOf("</body>");
                }

                if (start >= 0 && end >= 0) {
                    content.text = html.substring(start, end);
                    int openIndex = html.indexOf("<head>");
                    int closeIndex = html.indexOf("</head>");
                    // Both head tags must be found past offset 0; the head text lies between
                    // "<head>", 6 characters long, and "</head>".
                    if (openIndex > 0 && closeIndex > 0) {
                        String head = html.substring(openIndex + 6, closeIndex);
                        StringBuilder styles = new StringBuilder();
                        int searchFrom = 0;

                        // the style blocks of the head are put in front of the fragment
                        while(true) {
                            openIndex = head.indexOf("<style>", searchFrom);
                            closeIndex = head.indexOf("</style>", openIndex);
                            // Only bare "<style>" tags are found, and one at offset 0 of the head
                            // ends the loop just like a missing one; each block is copied through
                            // its 8-character closing tag, and the next search starts at that
                            // closing tag.
                            if (openIndex <= 0 || closeIndex <= 0) {
                                content.text = styles.toString() + content.text;
                                break;
                            }

                            styles.append(head.substring(openIndex, closeIndex + 8));
                            searchFrom = closeIndex;
                        }
                    }
                } else {
                    content.text = html;
                    logger.severe("Invalid HTML content:" + html);
                }
            }

            if (content.text != null) {
                content.text = extractEmbeddedImages(content.text);
            }

            return content;
        }
    }

    @Override
    public final byte[] toClipboardBytes(String html) {
        // the offsets are written as eight-digit numbers into the placeholders of the header
        String header = new String("Version:1.0\r\nStartHTML:<<<<<<<1\r\nEndHTML:<<<<<<<2\r\nStartFragment:<<<<<<<3\r\nEndFragment:<<<<<<<4\r\nStartSelection:<<<<<<<3\r\nEndSelection:<<<<<<<4\r\n");
        String text = html;
        // Markup without the start marker is wrapped in a complete document whose body carries
        // both markers.
        if (html.indexOf("<!--StartFragment-->") == -1) {
            text = (new StringBuilder()).append("<!DOCTYPE><HTML><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/></head><BODY><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><!--StartFragment-->").append(html).append("<!--EndFragment--></BODY></HTML>").toString();
        }

        byte[] bytes = null;

        try {
            bytes = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Each 8-character placeholder is replaced by exactly 8 digits, so the 145 characters
        // measured before filling are also the final header length and the StartHTML value.
        int headerLength = header.length();
        int totalLength = bytes.length + headerLength;
        // Offsets count from the start of the result: the fragment starts at header length +
        // marker position in the UTF-8 bytes + 20. A marker at byte 200 gives 145 + 200 + 20 =
        // 365, and the selection fields reuse both values.
        int fragmentStart = ArrayUtils.indexOf(bytes, "<!--StartFragment-->".getBytes()) + headerLength + startFragmentLength;
        int fragmentEnd = headerLength + ArrayUtils.indexOf(bytes, "<!--EndFragment-->".getBytes());
        // The pattern pads each number with zeros to 8 digits, so 145 becomes 00000145.
        DecimalFormat format = new DecimalFormat("00000000");
        text = header.replace("<<<<<<<1", format.format(headerLength));
        header = text.replace("<<<<<<<2", format.format(totalLength));
        text = header.replace("<<<<<<<3", format.format(fragmentStart));
        header = text.replace("<<<<<<<4", format.format(fragmentEnd));
        // One extra byte stays zero after the copied header and body.
        byte[] result = new byte[totalLength + 1];
        System.arraycopy(header.getBytes(), 0, result, 0, headerLength);
        System.arraycopy(bytes, 0, result, headerLength, bytes.length);
        return result;
    }

    // Replaces a file:/// image drawn by a VML shape with the picture stored in the shape's gfxdata archive.
    private static String extractEmbeddedImages(String html) {
        // Only the first "<img " tag is looked at, and any missing piece along the way returns the
        // input unchanged.
        int imgIndex;
        if ((imgIndex = html.indexOf("<img ")) == -1) {
            return html;
        } else {
            int attrStart = imgIndex + 5;
            int tagEnd;
            if ((tagEnd = html.indexOf(">", attrStart)) == -1) {
                return html;
            } else {
                int srcStart;
                if ((srcStart = html.indexOf("src=\"file:///", attrStart)) != -1 && srcStart <= tagEnd) {
                    int srcEnd;
                    if ((srcEnd = html.indexOf("\"", srcStart + 12 + 1)) == -1 || srcEnd > tagEnd) {
                        return html;
                    }

                    String srcAttribute = html.substring(srcStart, srcEnd);
                    int shapesStart;
                    // After the 10-character v:shapes=" prefix, the id must end inside the img
                    // tag; it names the v:oval element, which is searched for anywhere in the
                    // text.
                    if ((shapesStart = html.indexOf("v:shapes=\"", attrStart)) == -1 || (shapesStart += 10) > tagEnd) {
                        return html;
                    }

                    int shapesEnd;
                    if ((shapesEnd = html.indexOf("\"", shapesStart)) == -1 || shapesEnd > tagEnd) {
                        return html;
                    }

                    String shapeId = html.substring(shapesStart, shapesEnd);
                    String ovalTag = new StringBuilder("<v:oval id=\"").append(shapeId).append("\"").toString();
                    int ovalStart = html.indexOf(ovalTag);
                    if (ovalStart == -1) {
                        return html;
                    }
                    int ovalEnd = html.indexOf(">", ovalStart);
                    int dataStart;
                    // The gfxdata attribute is searched from just after the oval's id, with no
                    // bound at the oval's own tag.
                    if ((dataStart = html.indexOf("o:gfxdata=\"", ovalStart + ovalTag.length())) == -1) {
                        return html;
                    }

                    dataStart += "o:gfxdata=\"".length();
                    int dataEnd;
                    // An empty attribute, with its closing quote right after the opening one,
                    // leaves the text untouched.
                    if ((dataEnd = html.indexOf("\"", dataStart)) > dataStart) {
                        String encoded = html.substring(dataStart, dataEnd);
                        byte[] archive = Base64.decode(encoded);
                        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive));
                        String fileName = null;

                        ZipEntry entry;
                        try {
                            while((entry = zip.getNextEntry()) != null) {
                                String entryName;
                                // Directories, entries outside clipboard/media/ and non-image
                                // media are skipped; names are compared in lower case, so ".PNG"
                                // matches.
                                if (!entry.isDirectory() && (entryName = entry.getName().toLowerCase()).startsWith("clipboard/media/")) {
                                    if (entryName.endsWith(".jpeg") || entryName.endsWith(".png") || entryName.endsWith(".jpg") || entryName.endsWith(".bmp") || entryName.endsWith(".gif")) {
                                        // The saved file gets a random UUID name with the entry's
                                        // extension: clipboard/media/image1.png becomes <uuid>.png
                                        // in cacheDir.
                                        fileName = UUID.randomUUID().toString();
                                        int dotIndex = entryName.lastIndexOf(".");
                                        fileName = fileName + entryName.substring(dotIndex);
                                    } else {
                                        zip.closeEntry();
                                        continue;
                                    }

                                    byte[] buffer = new byte[8192];
                                    BufferedOutputStream out = new BufferedOutputStream(Files.newOutputStream(cacheDir.resolve(fileName)));

                                    int read;
                                    while((read = zip.read(buffer)) != -1) {
                                        out.write(buffer, 0, read);
                                    }

                                    out.close();
                                    // Only the first matching image is extracted; the loop ends
                                    // after writing it.
                                    break;
                                }

                                zip.closeEntry();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        try {
                            zip.close();
                        } catch (IOException e) {
                        }

                        if (fileName != null) {
                            // The oval's opening tag, from its '<' through the first '>', is cut
                            // out first; the src attribute is then found again in the shorter text
                            // and replaced by baseUrl plus the file name.
                            html = html.substring(0, ovalStart) + html.substring(ovalEnd + 1);
                            int srcIndex = html.indexOf(srcAttribute);
                            html = html.substring(0, srcIndex) + "src=\"" + baseUrl + fileName + "\"" + html.substring(srcIndex + srcAttribute.length());
                            logger.fine("ConvertedResult:" + html);
                        }
                    }
                }

                return html;
            }
        }
    }

    static {
        startFragmentLength = "<!--StartFragment-->".length();
    }

}
