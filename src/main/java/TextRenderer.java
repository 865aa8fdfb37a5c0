import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Lays out a string into per-glyph strip offsets and line widths, then draws each glyph by
 * clipping the font's single-row image. The boolean constructor only starts the background sound
 * thread.
 */
public final class TextRenderer implements Runnable{

    /** шрифт */
    private BitmapFont font;
    /** ссылка на текстуру шрифта */
    private Image image;
    /** смещения каждой буквы на текстуре */
    private short[] glyphX;
    /** смещения по оси X для каждой буквы при отрисовке */
    private byte[] advances;
    private int lineHeight;
    /** Дополнительно к ширине символа вставлять пиксель после буквы */
    private int spacing = 1;
    private int lineCount;

    /** ширина строк в пикселях */
    private short[] lineWidths;
    /**
     * позиции переносов строк в массиве {@link #advances}
     */
    private short[] lineBreaks;
    /** кеширование */
    private String lastText;


    public TextRenderer(BitmapFont font) {
        this.font = font;
        image = font.image;
        // Layout holds at most 20 lines. A text with a 20th '\n' throws
        // ArrayIndexOutOfBoundsException.
        lineWidths = new short[20];
        lineBreaks = new short[20];
    }

	public TextRenderer(boolean controller){
		if(controller)new Thread(this).start();
	}

	/**
	 * Loops forever without sleeping. SoundPlayer.play only marks non-looping sounds as current;
	 * this thread starts them, and restart clears current so each one starts once.
	 */
	public final void run(){
       while (true) {
			synchronized (this) {
            SoundPlayer sound = SoundPlayer.current;
            if( sound != null )
                sound.restart();
            Thread.yield();
			}
        }
	}

	/**
     * Конвертирует строку в индексы символов в шрифте
     *
     * @param originalString тектовая строка
     * @return индексы символов 
     */
    private int[] toCharIndices(String originalString) {
        // A case-insensitive font only needs lower-case glyphs in its charset.
        final String string = font.caseSensitive ? originalString : originalString.toLowerCase();
        final int stringLength = string.length();
        final int[] indices = new int[stringLength];
        //преобразуем текст в индексы символов
        int i =  stringLength - 1;
        for (; i >= 0; i--) {
            char currentChar = string.charAt(i);
            if (currentChar == '\n') {
                // -2 marks a line break. indexOf gives -1 for characters missing from the charset.
                indices[i] = -2;
            } else {
                indices[i] = font.text.indexOf(currentChar);
            }
        }
        return indices;
    }

    /**
     * In advances, a break is stored as -2 and a missing character stays 0. Line widths sum glyph
     * advances only, without spacing.
     */
    private void layout(int[] chars) {
        short lineWidth = 0;
        short lineIndex = 0;
        glyphX = new short[chars.length];
        advances = new byte[chars.length];

        //теперь обрабатываем ширину и перенос строк
        for (int i = 0; i < chars.length; i++) {
            int glyph = chars[i];
            if (glyph == -1) {
                //символы, которых нет в шрифте, пропускаем

            } else if (glyph != -2) {
                //простой символ добавляем
                glyphX[i] = font.offsets[glyph];
                byte advance = font.advances[glyph];

                advances[i] = advance;
                lineWidth += advance;
            } else {
                //устанавливаем ширину строки
                lineWidths[lineIndex] = lineWidth;
                //устанавливаем конец строки
                lineBreaks[lineIndex] = (short) i;
                //reset
                lineWidth = 0;
                //помечаем перенос отрицательной шириной
                advances[i] = -2;
                lineIndex++;
            }
        }
        //последняя строка
        lineWidths[lineIndex] = lineWidth;
        // The text after the last break always counts as one more line, even when it is empty.
        lineCount = lineIndex + 1;

        
        lineHeight = font.height;
    }

    public final void draw(Graphics graphics, String text, int x, int y, int alignment) {
        //раскладка, если текст изменился
        if (text != lastText) {
            layout(toCharIndices(text));
        }


		
        // Keeps the caller's clip so it can be restored after each per-glyph clipRect.
        int[] clip = {graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight()};
        
        int clipRight = clip[0] + clip[2];
        boolean rightAligned = false;
        boolean centred = false;
        int startX = x;
        
        // Values are MIDP anchor sums (HCENTER 1, RIGHT 8, TOP 16, BOTTOM 32, LEFT 4). BOTTOM lifts
        // only the start by one line, so extra lines still grow downward. Any other value, such as
        // 0, draws left/top.
        switch (alignment) {
            case 1:
                // Plain HCENTER is shifted 3 px further left than 17 and 33. Example: width 40
                // gives startX - 23.
                x = startX - 3 - (lineWidths[0] >> 1);
                centred = true; break;
            case 8:
                x = startX - lineWidths[0];
                rightAligned = true; break;
            case 17:
                x = startX - lineWidths[0] / 2;
                centred = true; break;
            case 24:
                x = startX - lineWidths[0];
                rightAligned = true; break;
            case 32:
                y -= lineHeight; break;
            case 33:
                x = startX - lineWidths[0] / 2;
                centred = true;
                y -= lineHeight; break;
            case 36:
                y -= lineHeight; break;
            case 40:
                x = startX - lineWidths[0];
                rightAligned = true;
                y -= lineHeight; break;
            default: break;
        }
        

        int currentLine = 0;
        int i = 0;
        for (; i < glyphX.length; i++) {
            
            byte width = advances[i];
            // Zero covers both missing characters and glyphs whose font advance is 0.
            if (width == 0)//символы, которых нет в шрифте, пропускаем
            {

            } else {
                if (width < 0) {
                    currentLine++;
                    //новая линия
                    if (centred) {
                        x = startX - lineWidths[currentLine] / 2;
                    } else if (rightAligned) {
                        x = startX - lineWidths[currentLine];
                    } else {
                        x = startX;
                    }
                    // Lines are lineHeight + spacing apart.
                    y += lineHeight + spacing;
                } else {
                    
                    //Для оптимизации, не рисуем невидимые буквы, выходящие за границы clip-а.
                    if (x < clipRight) {
                        //вывод
                        graphics.clipRect(x, y, width, lineHeight);
                        // Shifts the whole strip left by the glyph's offset so the glyph lands at
                        // x inside the clip. Example: offset 30, x 10 draws the image at -20.
                        int drawX = x - glyphX[i];
                        graphics.drawImage(image, drawX, y, Graphics.TOP + Graphics.LEFT);

                        
                        x += width + spacing;

                        graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
                    }
                }
            }
        }
        // Leaves the clip at the full 176x204 screen, not at the caller's saved clip.
        graphics.setClip(0, 0, 176, 204);
    }


}
