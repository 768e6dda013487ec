import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An indexed-colour PNG whose palette can be swapped, cut into limbs. The limb table (5 shorts per
 * limb: x, y, width, height, 0) is the one of the Animation built on the sheet.
 */
public final class SpriteSheet {
    Image image;
    // the PNG file as read, kept to rebuild the image with another palette
    byte[] pngData;
    // palettes[p] holds 3 bytes (RGB) per colour
    byte[][] palettes;
    short[] limbs;

    private static int[] crcTable;

    public final void loadImage(String path)
    {
        try
        {
            InputStream stream = "".getClass().getResourceAsStream(path);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = stream.read(buffer)) > 0)
                bytes.write(buffer, 0, count);
            stream.close();
            pngData = bytes.toByteArray();
            palettes = null;
            image = Image.createImage(pngData, 0, pngData.length);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Layout: palette count (ubyte), colour count (ubyte), then count x colours RGB triples.
     * Palette 0 is applied at once.
     */
    public final void loadPalette(String path)
    {
        try
        {
            InputStream stream = "".getClass().getResourceAsStream(path);
            int count = stream.read();
            int colours = stream.read();
            palettes = new byte[count][colours * 3];
            for (int i = 0; i < count; i++)
            {
                int read = 0;
                while (read < palettes[i].length)
                    read += stream.read(palettes[i], read, palettes[i].length - read);
            }
            stream.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        applyPalette(0, 0);
    }

    /**
     * Rebuilds the image with palette number palette written over the PNG's PLTE entries from
     * entry from on. Without palettes the PNG's own colours are used.
     */
    public final void applyPalette(int palette, int from)
    {
        if (pngData == null)
            return;
        byte[] png = pngData;
        if ((palettes != null) && (palette < palettes.length))
        {
            png = new byte[pngData.length];
            System.arraycopy(pngData, 0, png, 0, png.length);
            // Chunks follow the 8-byte signature: length, type, data, CRC.
            int pos = 8;
            while (pos + 8 <= png.length)
            {
                int length = readInt(png, pos);
                if ((png[pos + 4] == 'P') && (png[pos + 5] == 'L') && (png[pos + 6] == 'T') && (png[pos + 7] == 'E'))
                {
                    int start = pos + 8 + from * 3;
                    int size = Math.min(palettes[palette].length, length - from * 3);
                    if (size > 0)
                        System.arraycopy(palettes[palette], 0, png, start, size);
                    int crc = crc32(png, pos + 4, length + 4);
                    png[pos + 8 + length] = (byte)(crc >> 24);
                    png[pos + 9 + length] = (byte)(crc >> 16);
                    png[pos + 10 + length] = (byte)(crc >> 8);
                    png[pos + 11 + length] = (byte)crc;
                    break;
                }
                pos += length + 12;
            }
        }
        try
        {
            image = Image.createImage(png, 0, png.length);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void release()
    {
        image = null;
        pngData = null;
        palettes = null;
    }

    public final void drawFrame(Graphics g, int limb, int x, int y, int transform)
    {
        drawFrame(g, limb, x, y, transform, 10);
    }

    /**
     * Draws limb with its top left corner at x, y; alpha is the opacity in tenths.
     */
    final void drawFrame(Graphics g, int limb, int x, int y, int transform, int alpha)
    {
        if ((image == null) || (limbs == null) || (limb * 5 + 4 >= limbs.length))
            return;
        int sx = limbs[limb * 5];
        int sy = limbs[limb * 5 + 1];
        int width = limbs[limb * 5 + 2];
        int height = limbs[limb * 5 + 3];
        if (alpha >= 10)
        {
            g.drawRegion(image, sx, sy, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, sx, sy, width, height);
        for (int i = 0; i < rgb.length; i++)
            rgb[i] = ((rgb[i] >>> 24) * alpha / 10) << 24 | (rgb[i] & 0xFFFFFF);
        Image faded = Image.createRGBImage(rgb, width, height, true);
        g.drawRegion(faded, 0, 0, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private static int readInt(byte[] data, int pos)
    {
        return (data[pos] & 0xFF) << 24 | (data[pos + 1] & 0xFF) << 16 | (data[pos + 2] & 0xFF) << 8 | (data[pos + 3] & 0xFF);
    }

    // The PNG chunk CRC (CRC-32), which CLDC has no class for.
    static int crc32(byte[] data, int offset, int length)
    {
        if (crcTable == null)
        {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++)
            {
                int c = n;
                for (int k = 0; k < 8; k++)
                    c = ((c & 1) != 0) ? (0xEDB88320 ^ (c >>> 1)) : (c >>> 1);
                crcTable[n] = c;
            }
        }
        int crc = 0xFFFFFFFF;
        for (int i = offset; i < offset + length; i++)
            crc = crcTable[(crc ^ data[i]) & 0xFF] ^ (crc >>> 8);
        return ~crc;
    }
}
