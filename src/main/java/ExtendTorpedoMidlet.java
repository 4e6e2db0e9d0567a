/*
 * Shows the advSlip screen before the game's own startup when advSlip.isStartScreen() is true, and
 * keeps the game's screen in originCanvas so startOriginApp can show it again. Both start methods
 * read and set originCanvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class ExtendTorpedoMidlet extends MANUFOOTBALL {

    AdvertTorpedoLi advSlip = AdvertTorpedoLi.Instance(this);
    Displayable originCanvas = Display.getDisplay(this).getCurrent();

    public void destroyApp(boolean unconditional){
        super.destroyApp(unconditional);
    }
    public void pauseApp(){
        super.pauseApp();
    }

    public void startApp(){
        Displayable current = Display.getDisplay(this).getCurrent();
        // When advSlip itself is the remembered screen, the advSlip check is skipped and the base
        // startup runs.
        if (originCanvas == advSlip ){
            super.startApp();
            return;
        }
        if ((current != null) && (originCanvas == null)) {
            originCanvas = current;
        }
        if (advSlip.isStartScreen()) {
                Display.getDisplay(this).setCurrent(advSlip);
        }else{
            super.startApp();
        }
    }

public void startOriginApp() {
    if (originCanvas == null) {
        super.startApp();
        originCanvas = Display.getDisplay(this).getCurrent();
        // Rereads the current screen until it is something other than advSlip.
        while (originCanvas == advSlip) {
            originCanvas = Display.getDisplay(this).getCurrent();
        }
    }
    Display.getDisplay(this).setCurrent(originCanvas);
    if (!originCanvas.isShown()) {
        super.startApp();
    }
}
public void destroyOriginApp() {
    this.destroyApp(true);
}

}
