/*
 * MIDlet entry point: publishes itself as instance, builds the GameCanvas game, sets GameCanvas.idleTriggered on
 * pause, and calls GameCanvas.saveProgress(0) then clears GameCanvas.running on destroy.
 */
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet
{
  public static Main instance;
  public GameCanvas game;
  
  public Main()
  {
    instance = this;
    game = new GameCanvas(this);
  }
  
  protected void startApp() {}
  
  protected void pauseApp()
  {
    if (game != null) {
      GameCanvas.idleTriggered = true;
    }
  }
  
  protected void destroyApp(boolean unconditional)
  {
    GameCanvas.saveProgress(0);
    GameCanvas.running = false;
  }
}
