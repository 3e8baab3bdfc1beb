import org.junit.Test;

import static org.junit.Assert.*;

public class StartTest {
    @Test
    public void splashSoundQuestionIntroAndMainMenu() {
        GameCanvas game = Play.toMainMenu();
        assertSame(game, Play.current());
        assertFalse("sound answered off", game.getPlayer().isSoundEnabled());
    }
}
