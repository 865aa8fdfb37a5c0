/*
 * Loads a bitmap font from a resource on first use and hands out renderers that draw with it.
 * getOrCreate keeps one instance per resource string in a static table. createRenderer triggers
 * load only while image is null. load reads a case flag, the charset string and one advance byte
 * per character, then treats the rest of the stream as the image file. Each glyph's x in the image
 * strip is the running sum of the advances before it.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class BitmapFont {
    private static Hashtable cache = new Hashtable();
    public String resourcePath;
    public Image image;
    public boolean caseSensitive;
    public byte[] advances;
    public short[] offsets;
    public String text;
    public int height;
    public int spaceIndex;

    private BitmapFont(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public final TextRenderer createRenderer() {
        // Returns null when the resource is missing or unreadable; a failed load leaves image
        // null, so the next call tries again.
        if (image == null && !load()) return null;
        
        return new TextRenderer(this);
    }

    private boolean load() {
        InputStream imageStream = null;

        try {
            imageStream = getClass().getResourceAsStream(resourcePath);
            if(imageStream == null)//couldn't load
                return false;

            DataInputStream sourceStream = new DataInputStream(imageStream);
            //let font know if it has to lower case incoming strings
            caseSensitive = sourceStream.readBoolean();

            //read charset
            text = sourceStream.readUTF();
            
            //index of the space character
            spaceIndex = text.indexOf(' ');

            //read advances
            final int length = text.length();
            advances = new byte[length];
            offsets = new short[length];
            // offsets[i] is the sum of the advances before i: advances 5, 3, 4 give offsets 0, 5,
            // 8. The short total wraps once it passes 32767.
            short offset = 0;
            for (int i = 0; i < length; i++) {
                final byte advance = sourceStream.readByte();
                advances[i] = advance;
                offsets[i] = offset;
                offset += advance;
            }

            //read font texture: copy from stream to byte array
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[128 * 24];
            // Reads from the raw stream, which is already past the header bytes that sourceStream
            // consumed, so everything left is the image file.
            for (int size; (size = imageStream.read(chunk, 0, chunk.length)) != -1;) {
                buffer.write(chunk, 0, size);
            }

            
            //lookup font texture
            byte[] sourceBuffer = buffer.toByteArray();
            image = Image.createImage(sourceBuffer, 0, sourceBuffer.length);
            height = image.getHeight();

            // Cleared once image is set, since the path is only needed for loading.
            resourcePath = null;
            return true;
        } catch (IOException exc) {
            return false;
        } finally {
            if (imageStream != null) {
                try {
                    imageStream.close();
                } catch (IOException exc) {}
            }
        }
    }

    /**
     * The same resource string always returns the same instance, loaded or not; entries are never
     * removed.
     */
    public final static BitmapFont getOrCreate(String resource) {
        BitmapFont font = (BitmapFont) cache.get(resource);
        if (font == null) {
            font = new BitmapFont(resource);
            cache.put(resource, font);
        }
        return font;
    }

}
