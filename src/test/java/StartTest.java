import java.util.Arrays;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

public class StartTest {
    @Test
    public void splashSoundQuestionIntroAndMainMenu() {
        Play.start();
        Play.waitFor("the splash", () -> Play.current() instanceof SplashCanvas, 5000);
        Displayable splash = Play.current();
        MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent(new Form("call"));
        Play.waitFor("the splash hidden", () -> Play.current() != splash, 3000);
        MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent(splash);
        Play.waitFor("and shown again", () -> Play.current() == splash, 3000);
        Play.waitFor("the sound question", () -> !SplashCanvas.showLogo, 10000);
        assertEquals("one splash running", 1, Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
            .anyMatch(f -> f.getClassName().equals("SplashCanvas") && f.getMethodName().equals("run"))).count());
        GameCanvas game = Play.toMainMenu();
        assertSame(game, Play.current());
        assertFalse("sound answered off", game.getSoundPlayer().isSoundEnabled());
    }
}
