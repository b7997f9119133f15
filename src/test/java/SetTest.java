/*
 * Tests for setting a picture. setScreen opens the settings list for the 1-bit test picture, and
 * choose selects an item and fires the list's select command. addressBook writes a two-entry
 * address book in binary form. The tests cover the start-up logo, a calling picture saved under a
 * number, and missing Images or Address book folders.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SetTest {
    // opens the settings for the 1-bit test picture in a:\bitmap
    static ImageSetScreen setScreen(String... folders) throws Exception {
        Phone.flash(folders);
        Phone.write("bitmap/a.bmp", Phone.bmp(1, true));
        Phone.start();
        new ImageBrowser(Phone.display(), "a:\\bitmap", 2);
        Phone.select("a.bmp");
        Phone.press("RIGHT");
        return (ImageSetScreen) Phone.current();
    }

    static List choose(List list, int index) throws Exception {
        list.setSelectedIndex(index, true);
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(List.SELECT_COMMAND, list);
        Displayable shown = Phone.current();
        // Gives null when the command leads anywhere but a List, such as the browser or an alert.
        return shown instanceof List ? (List) shown : null;
    }

    static String[] strings(List list) {
        String[] strings = new String[list.size()];
        for (int i = 0; i < strings.length; i++) strings[i] = list.getString(i);
        return strings;
    }

    @Test
    public void screenLogoIsWrittenAndShowsAsThePicture() throws Exception {
        ImageSetScreen screen = setScreen();
        choose(screen, 0);
        int[] picture = Phone.screen();
        // A 62-byte header plus 80 rows of 16 bytes is 1342.
        assertEquals(62 + 16 * 80, new File(Phone.flash, "logo.bmp").length());
        Phone.press("LEFT");
        Phone.select("logo.bmp");
        assertArrayEquals(Arrays.copyOf(picture, 101 * 48), Arrays.copyOf(Phone.screen(), 101 * 48));
    }

    // two entries; the index lists the second first
    static void addressBook() throws Exception {
        ByteArrayOutputStream adr = new ByteArrayOutputStream();
        adr.write(new byte[] {0, 0, 2, 0});
        byte[] names = new byte[8], index = new byte[31];
        String[][] entries = {{"Adams", "Eve", "0301234567"}, {"Brown", "Bo", "089"}};
        for (int e = 0; e < 2; e++) {
            // names.dat holds, every 4 bytes, the low byte of each entry's offset in
            // addresses.dat.
            names[e * 4] = (byte) adr.size();
            // From byte 27, index.dat holds entry numbers two bytes apart, here 1 then 0, so Bo
            // Brown is listed before Eve Adams.
            index[27 + e * 2] = (byte) (1 - e);
            byte[] header = new byte[38];
            // Name lengths are UTF-16LE byte counts plus a 2-byte terminator, for example Adams:
            // 5*2+2=12.
            header[0] = (byte) (entries[e][0].length() * 2 + 2);
            header[2] = (byte) (entries[e][1].length() * 2 + 2);
            // Ten digits need (10+1)/2=5 bytes and 089 needs 2, each plus 1 for the 0x81 byte.
            header[20] = (byte) ((entries[e][2].length() + 1) / 2 + 1);
            adr.write(header);
            for (int n = 0; n < 2; n++) adr.write((entries[e][n] + "\0").getBytes("UTF-16LE"));
            // Read low nibble first like the digits, 0x81 shows as the leading 18 of every listed
            // number.
            adr.write(0x81);
            String digits = entries[e][2] + "F";
            // Two digits per byte, the first in the low nibble; F pads an odd count, so 089F gives
            // 0x80, 0xF9, while for an even count F is dropped.
            for (int i = 0; i + 1 < digits.length(); i += 2) {
                adr.write(Character.digit(digits.charAt(i), 16) | Character.digit(digits.charAt(i + 1), 16) << 4);
            }
        }
        Phone.write("Address book/addresses.dat", adr.toByteArray());
        Phone.write("Address book/names.dat", names);
        Phone.write("Address book/index.dat", index);
    }

    @Test
    public void callingImageIsWrittenForTheChosenNumberAndCancelGoesBack() throws Exception {
        ImageSetScreen screen = setScreen("Images", "Address book");
        addressBook();
        List people = choose(screen, 1);
        assertArrayEquals(new String[] {"Bo Brown", "Eve Adams"}, strings(people));
        List numbers = choose(people, 1);
        assertArrayEquals(new String[] {"180301234567"}, strings(numbers));
        // SOFT1 on the number list goes back to the same person list.
        Phone.press("SOFT1");
        assertSame(people, Phone.current());
        assertArrayEquals(new String[] {"18089"}, strings(choose(people, 0)));
        choose((List) Phone.current(), 0);

        File file = new File(Phone.flash, "Images/089.bmp");
        byte[] data = Files.readAllBytes(file.toPath());
        assertEquals(1102, data.length);
        assertArrayEquals(screen.bmpHeader, Arrays.copyOf(data, 62));
        assertTrue(Phone.current() instanceof ImageBrowser);
        Phone.press("LEFT");
        Phone.select("Images");
        Phone.press("RIGHT");
        Phone.select("089.bmp");
        int[] shown = Phone.screen();
        assertEquals(0, Phone.pixel(shown, 32, 20));
        assertEquals(0xffffff, Phone.pixel(shown, 36, 20));
        assertEquals(0xffffff, Phone.pixel(shown, 32, 28));

        // A fresh set screen checks that SOFT1 there returns to the browser.
        setScreen();
        Phone.press("SOFT1");
        assertTrue(Phone.current() instanceof ImageBrowser);
    }

    @Test
    public void withoutImagesFolderAnAlertShowsAndTheSetScreenWorksOn() throws Exception {
        ImageSetScreen screen = setScreen("Address book");
        addressBook();
        choose(choose(choose(screen, 1), 0), 0);
        // Without Images the save shows an Alert, yet the logo item on the same screen still
        // writes logo.bmp.
        assertTrue(Phone.current() instanceof Alert);
        choose(screen, 0);
        assertTrue(new File(Phone.flash, "logo.bmp").exists());
    }

    @Test
    public void withoutAddressBookNoEntriesAreListed() throws Exception {
        List people = choose(setScreen("Images"), 1);
        assertEquals(0, people.size());
    }
}
