/*
 * Shows text in a bottom panel, wrapped to the panel width and paged by key. setText loads the
 * panel image, clears the old lines, and wraps the content with wrapText in two passes, one to
 * count lines and one to fill the start offsets and lengths into text. paint draws the page that
 * begins at topLine, plus a down marker while lines remain. nextPage moves topLine forward one
 * page and returns false once the last page is confirmed. setText must be called before paint,
 * which needs panelImage and the line arrays.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TalkPanel {
    private short margin = 3;
    private short padding = 2;

    /**
     * Per-line start index into text and character count. Being shorts, they assume text shorter
     * than 32768 characters.
     */
    private short[] lineOffsets;
    private short[] lineLengths;
    private short lineCount;
    private short topLine = 0;

    private String text;
    private int originX = 0;
    private int originY = 0;
    private int width = 0;
    private int height = 0;
    private int textOffsetX = 0;
    private int textWidth = 0;
    private int areaHeight = 0;
    private int visibleLines;

    private short pendingOffset;
    private short pendingFlag = 0;

    private StringBuffer buffer = new StringBuffer();
    /**
     * Static and reloaded on every setText, so all panels share the last loaded image.
     */
    private static Image panelImage = null;

    /**
     * On action -6 or 8, this advances by a page while lines remain. For example, with 7 lines and
     * 3 visible, topLine goes 0, 3, 6, and the next press returns false. Every other key returns
     * true.
     */
    public final boolean nextPage(int key) {
        switch (key) {
            case -6:
            case 8:
                if (this.visibleLines + this.topLine < this.lineCount) {
                    this.topLine += this.visibleLines;
                    return true;
                }
                if (key == 8 || key == -6) {
                    return false;
                }
        }
        return true;
    }

    public final void paint(Graphics g, int dummy, Image unused) {
        int start = 0;
        int startY = this.originY;
        // Anchor 36 pins the panel's bottom-left corner to the screen's bottom-left (0, 220).
        g.drawImage(panelImage, 0, 220, 36);
        g.setFont(GameCanvas.font);
        g.setClip(this.originX, startY, this.width, this.height);
        g.setColor(0);
        int i = 0;
        try {
            // Lines are 17 px apart, and the loop stops at the last stored line. Any exception
            // only cuts the page short.
            while (i < this.visibleLines) {
                if (i + this.topLine >= this.lineCount) {
                    break;
                }
                g.drawString(
                        this.text.substring(
                                this.lineOffsets[i + this.topLine],
                                this.lineOffsets[i + this.topLine] + this.lineLengths[i + this.topLine]),
                        this.originX + this.textOffsetX,
                        startY + i * 17,
                        20
                );
                i++;
            }
        } catch (Exception e) {
        }

        g.setClip(0, 0, 176, 220);
        // When more lines remain, three centred rows of width 1, 3 and 5, each one higher than the
        // last, draw a down-pointing marker just under the text area.
        if (this.visibleLines + this.topLine < this.lineCount) {
            g.setClip(0, 0, 176, 220);
            g.setColor(0);
            int cx = this.originX + this.textOffsetX + this.textWidth / 2;
            int cy = startY + this.areaHeight + 2;
            for (int t = 0; t < 3; t++) {
                g.drawLine(cx - t, cy - t, cx + t, cy - t);
            }
        }
    }

    public final void setText(int x, int y, int w, int h, String content, int unused1, int unused2, int unused3) {
        try {
            panelImage = Image.createImage("/talkpanel.png");
        } catch (Exception e) {
        }

        // All line state is cleared first, so each call replaces the previous text.
        this.topLine = 0;
        this.lineCount = 0;
        this.lineOffsets = null;
        this.lineLengths = null;
        this.text = "";

        this.originX = x;
        this.originY = y;
        this.pendingFlag = 0;
        this.pendingOffset = 0;
        this.width = w;
        this.height = h;
        this.padding = 2;
        this.margin = 3;

        // With margin 3 and padding 2, text is 6 px narrower than the panel and starts 5 px in.
        // For example, w 170 gives textWidth 164.
        this.textWidth = this.width - (this.margin << 1);
        this.textOffsetX = this.padding + this.margin;
        this.areaHeight = this.height;
        // For example, h 60 gives 3 lines. The floor below keeps at least one line so wrapText
        // never returns 0 for that reason.
        this.visibleLines = this.areaHeight / 17;

        if (this.visibleLines < this.lineCount) {
            this.areaHeight -= 4;
            this.visibleLines = (this.areaHeight - 17) / 17;
        }

        if (this.visibleLines < 1) {
            this.visibleLines = 1;
        }

        try {
            String newText = content;
            int len;
            if ((len = content.length()) == 0) {
                return;
            }

            // The added trailing newline ends the last line and ensures a backslash always has a
            // following character for wrapText's charAt(pos + 1).
            if (newText.charAt(len - 1) != '\n') {
                this.buffer.delete(0, this.buffer.length());
                this.buffer.append(newText);
                this.buffer.append("\n");
                newText = this.buffer.toString();
            }

            int lines;
            // The first pass with null arrays only counts lines, so the arrays can be sized
            // exactly for the second pass.
            if ((lines = this.wrapText(newText, null, null)) <= 0) {
                return;
            }

            short[] newOffsets = new short[lines];
            short[] newLengths = new short[lines];
            this.wrapText(newText, newOffsets, newLengths);

            // New lines are appended after any existing ones, with offsets shifted by the old text
            // length. Since text and lineCount were just reset, the shift is 0.
            int offset = this.text.length();
            short[] finalOffsets = new short[lines + this.lineCount];
            short[] finalLengths = new short[lines + this.lineCount];

            for (int k = 0; k < this.lineCount; k++) {
                finalOffsets[k] = this.lineOffsets[k];
                finalLengths[k] = this.lineLengths[k];
            }

            for (int k = 0; k < lines; k++) {
                finalOffsets[k + this.lineCount] = (short)(newOffsets[k] + offset);
                finalLengths[k + this.lineCount] = newLengths[k];
            }

            this.lineOffsets = null;
            this.lineLengths = null;
            this.lineOffsets = finalOffsets;
            this.lineLengths = finalLengths;

            this.buffer.delete(0, this.buffer.length());
            this.buffer.append(this.text);
            this.buffer.append(newText);
            this.text = this.buffer.toString();
            this.lineCount = (short)(lines + this.lineCount);
        } catch (Exception e) {
        }
    }

    /**
     * Greedy wrap: each line takes characters while their summed font widths fit textWidth, and
     * ends early at '\n' or at a backslash-n pair. It returns the line count and fills the arrays
     * when they are given.
     */
    private int wrapText(String text, short[] offsets, short[] lengths) {
        if (this.visibleLines <= 0) {
            return 0;
        }

        short len = (short) text.length();
        short lineIdx = 0;
        short pos = 0;
        int sepLen = 0;

        while (pos < len) {
            int i = 0;
            int charWidth = 0;
            if (offsets != null) {
                offsets[lineIdx] = pos;
            }

            short start = pos;
            while (pos < len) {
                char c;
                if ((c = text.charAt(pos)) == '\n') {
                    sepLen = 0;
                    break;
                }
                // a literal backslash followed by 'n' also ends the line
                if (c == '\\' && text.charAt(pos + 1) == 'n') {
                    sepLen = 2;
                    pos += 2;
                    break;
                }
                // A character the font reports as zero wide counts as 12 px.
                if ((i = GameCanvas.font.charWidth(text.charAt(pos))) == 0) {
                    i = 12;
                }
                // The character that would overflow starts the next line. For example, with
                // textWidth 20 and 6 px characters, the sums run 6, 12, 18, 24 > 20, so the line
                // holds 3 characters.
                if (i + charWidth > this.textWidth) {
                    sepLen = 0;
                    break;
                }
                charWidth += i;
                pos++;
            }

            // sepLen 2 removes the backslash-n pair, which pos has already passed, from the line
            // length.
            short lineLen = (short)(pos - start - sepLen);
            // A real newline is left at pos by the inner loop and skipped here, so it starts no
            // empty line.
            if (pos < len && text.charAt(pos) == '\n') {
                pos++;
            }
            if (lengths != null) {
                lengths[lineIdx] = lineLen;
            }
            lineIdx++;
        }
        return lineIdx;
    }
}
