import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Writes the game's resources into src/main/resources: plain single-colour placeholder images
 * and a silent MIDI file. Run from the repository root with: java tools/MakeData.java
 * It is not part of the game's JAR.
 */
public class MakeData {
    static final File OUT = new File("src/main/resources");

    public static void main(String[] args) throws IOException {
        OUT.mkdirs();
        writeUiImages();
        writeMidi();
    }

    /** A placeholder PNG of one colour, named like Location.toKey(). */
    static void png(String name, int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                image.setRGB(x, y, rgb);
        ImageIO.write(image, "png", new File(OUT, name));
    }

    /** The GameThread.key* images that the code draws, sized for a 240x320 screen. */
    static void writeUiImages() throws IOException {
        int frame = 0x8B5A2B, paper = 0xE8D8B0, panel = 0x505058, icon = 0xC0C0C0, mark = 0xD02020;
        png("33_0_0_0", 8, 200, frame);    // keyNone: left strip of a titled message box
        png("33_1_0_0", 8, 200, frame);    // keyMove: right strip of a titled message box
        png("33_2_0_0", 224, 12, frame);   // keyWait: bottom of a titled message box
        png("33_3_0_0", 16, 16, mark);     // keyOpen: enemies-near icon, top left
        png("33_5_0_0", 120, 60, 0x3060A0); // keyTake: splash logo
        png("33_4_0_0", 200, 40, 0x305030); // keyClose: splash banner
        png("33_6_0_0", 24, 24, mark);     // keyUse: melee mode icon
        png("33_7_0_0", 24, 24, 0xD08020); // keyDrop: ranged mode icon
        png("33_8_0_0", 16, 12, icon);     // keyLook: left button, inspect icon
        png("33_9_0_0", 16, 12, icon);     // keyTalk: right button
        png("33_16_0_0", 4, 144, icon);    // keyLeave: inventory separator
        png("33_15_0_0", 176, 3, icon);    // keyEnter: inventory tab
        png("33_18_0_0", 48, 11, icon);    // keyAttack: inventory number font, 8x11 glyphs
        png("33_19_0_0", 8, 6, icon);      // keyDefend: inventory arrow
        png("33_20_0_0", 58, 29, 0x909098); // keyRest: selection mark at x 0, slot frame at x 29
        png("33_12_0_0", 227, 27, 0x606068); // keyRead: empty-slot sprites of spriteRects
        png("33_21_0_0", 200, 200, 0x6E8C48); // keyWake: main menu background
        png("33_22_0_0", 8, 176, panel);   // keyTitle: inventory header, its height sizes the panel
        png("33_23_0_0", 8, 8, panel);     // keyLogo: inventory corner, credits logo
        png("33_24_0_0", 120, 20, paper);  // keyBanner: menu row (Menu keeps its size in bytes)
        png("33_25_0_0", 10, 20, mark);    // keyIcon: menu cursor
        png("33_26_0_0", 8, 160, frame);   // keyFont: left strip of a long untitled box
        png("33_27_0_0", 200, 32, frame);  // keySound: bottom of a long untitled box
        png("33_28_0_0", 200, 8, frame);   // keyMusic: header of a long untitled box
        png("33_29_0_0", 8, 48, frame);    // keyMap: left strip of a short untitled box
        png("33_30_0_0", 200, 8, frame);   // keyScript: header of a short untitled box
        png("33_31_0_0", 32, 28, 0xF0F0F0); // keyCursor: backdrop of short combat texts
    }

    /** keyMidi: a format 0 MIDI file whose only track holds nothing but its end. */
    static void writeMidi() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(4);
        out.write(new byte[] {0, (byte)0xFF, 0x2F, 0});
        write("33_38_0_0", bytes.toByteArray());
    }

    static void write(String name, byte[] data) throws IOException {
        FileOutputStream file = new FileOutputStream(new File(OUT, name));
        file.write(data);
        file.close();
    }
}
