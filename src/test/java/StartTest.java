/*
 * Checks the state left by the handset start: each Image field and each slot of each Image[] field
 * of the canvas is loaded, and the title is state 0, shown and drawn. Calling startApp again keeps
 * the same canvas and the same images.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import static org.junit.Assert.*;
import org.junit.Test;

public class StartTest extends HandsetTest {
    @Test
    public void startLoadsEveryImageShowsTheTitleAndResumesWithoutReloading() throws Exception {
        // Reflects over all declared fields, so every image field is checked without listing its
        // name.
        Field[] fields = GameCanvas.class.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            String name = fields[i].getName();
            if (fields[i].getType() == Image.class) {
                assertNotNull(name, get(name));
            } else if (fields[i].getType() == Image[].class) {
                Image[] series = (Image[]) get(name);
                for (int k = 0; k < series.length; k++) {
                    assertNotNull(name + k, series[k]);
                }
            }
        }
        assertEquals(0, num("state"));
        assertSame(canvas, Display.getDisplay(midlet).getCurrent());
        // Pixel 50, 30 of the title image shows at 64, 56 of the buffer.
        assertEquals(pixel(image("openImage"), 50, 30), pixel(image("buffer"), 64, 56));

        Object open = get("openImage");
        midlet.startApp();
        assertSame(canvas, Display.getDisplay(midlet).getCurrent());
        assertSame(open, get("openImage"));
        // loadStep stays at 5 after the second start.
        assertEquals(5, num("loadStep"));
    }
}
