/*
 * MIDlet entry point: publishes itself as instance, builds the h game, sets h.idleTriggered on
 * pause, and calls h.saveProgress(0) then clears h.running on destroy.
 */
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet
{
  public static Main instance;
  public h game;
  
  public Main()
  {
    instance = this;
    game = new h(this);
  }
  
  protected void startApp() {}
  
  protected void pauseApp()
  {
    if (game != null) {
      h.idleTriggered = true;
    }
  }
  
  protected void destroyApp(boolean unconditional)
  {
    h.saveProgress(0);
    h.running = false;
  }
}
