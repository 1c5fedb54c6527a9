/*
 * Calls UpgradeCheck.main inside this JVM with equal versions and silent set to false, then
 * searches the open frames for a visible UpgradeCheckUI and checks its title, label and button.
 * The language of the label depends on a locale file at a fixed path. The Exit test instead starts
 * a child JVM through UpgradeCheckTest.run and clicks with a Robot until that child ends. After
 * each test the locale file is deleted and every frame is disposed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.After;
import org.junit.Test;

/** The cannot-upgrade window; needs an X display (xvfb-run). */
public class UpgradeCheckUITest {

    /**
     * Holds a language code; the German test writes "de" into it, and deleting it makes the window
     * English.
     */
    private static final File LOCALE = new File("/private/tmp/locale.properties");

    @After
    public void cleanUp() {
        LOCALE.delete();
        // Disposing every frame stops a window left by one test from being found by the next
        // test's search.
        for (Frame frame : Frame.getFrames()) {
            frame.dispose();
        }
    }

    /** Runs main as a non-silent cannot-upgrade call and checks the window it shows. */
    private static void assertWindowShows(String messageStart, String button) throws Exception {
        // The frame search runs right after main returns, so the window is expected to be visible
        // by then.
        UpgradeCheck.main(new String[] {"4.0", "4.0", "false"});
        for (Frame frame : Frame.getFrames()) {
            if (frame instanceof UpgradeCheckUI && frame.isVisible()) {
                UpgradeCheckUI window = (UpgradeCheckUI) frame;
                assertEquals("Software Upgrade", window.getTitle());
                assertTrue(find(window, JLabel.class).getText().startsWith(messageStart));
                assertEquals(button, find(window, JButton.class).getText());
                return;
            }
        }
        throw new AssertionError("no UpgradeCheckUI window is shown");
    }

    /**
     * Only direct children of the content pane are checked, and the first one of the type is
     * returned; null makes the caller's getText throw.
     */
    private static <T extends Component> T find(UpgradeCheckUI window, Class<T> type) {
        for (Component component : window.getContentPane().getComponents()) {
            if (type.isInstance(component)) {
                return type.cast(component);
            }
        }
        return null;
    }

    @Test
    public void windowShowsTheMessageOfTheLocaleLanguage() throws Exception {
        LOCALE.getParentFile().mkdirs();
        Files.write(LOCALE.toPath(), "de\n".getBytes(StandardCharsets.UTF_8));
        assertWindowShows("<html>Auf die unten aufgeführten Dateien", "<html>Beenden<html>");
    }

    @Test
    public void windowIsEnglishWithoutLocaleFile() throws Exception {
        // The delete guards against a locale file left over from an earlier run.
        LOCALE.delete();
        assertWindowShows("<html>Another version of this product", "<html>Exit<html>");
    }

    @Test
    public void exitButtonEndsTheProgramWithOne() throws Exception {
        Robot robot = new Robot();
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // Centre of the button: the window is centred on the screen, the button at (140, 190), 100 by 20.
        int x = (screen.width - 380) / 2 + 190;
        // The window is 253 high and the button centre is at 190 + 10 = 200; on a 1080-high screen
        // y = 413 + 200 = 613.
        int y = (screen.height - 253) / 2 + 200;
        // A child JVM is used because the Exit button ends its whole process; the click repeats in
        // case the window is not yet shown.
        UpgradeCheckTest.Run run = UpgradeCheckTest.run(() -> {
            robot.mouseMove(x, y);
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        }, "4.0", "4.0", "false");
        assertEquals("", run.out);
        assertEquals(1, run.exitCode);
    }
}
