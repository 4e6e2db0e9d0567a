import static org.junit.Assert.*;

import java.io.File;
import javax.imageio.ImageIO;

import org.junit.Test;

public class StartTest {
    @Test
    public void opensOnTheMainMenu() throws Exception {
        Phone.startGame();
        ImageIO.write(Phone.screen(), "png", new File("/tmp/t0.png"));
        assertEquals(0, SquadMenu.currentScreen);
    }
}
