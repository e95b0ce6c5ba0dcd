/*
 * Platform commands forwarded by BaseCanvas.handleCommand: the camera, through the phone's media
 * API (JSR-135). 22 opens the camera on BaseCanvas.videoUrl, shows its view over the canvas where
 * the photo will appear, and puts up the photo prompt; 24 takes the picture at the size of an
 * avatar (52 x 70) into GameCanvas.capturedPhoto; 23 and 24 close the camera, and so does a camera
 * that fails to open. Closing ends with GameCanvas.doneTakingPhoto.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class Commands {

    private static Player player;
    private static VideoControl video;

    public static void execute(int command) {
        try {
            if (command == 22) {
                player = Manager.createPlayer(BaseCanvas.videoUrl);
                player.realize();
                video = (VideoControl) player.getControl("VideoControl");
                video.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, GameCanvas.instance);
                video.setDisplayLocation((BaseCanvas.width - 52) / 2, (BaseCanvas.height - GameCanvas.hudSprites[0].height - 70) / 2);
                video.setDisplaySize(52, 70);
                video.setVisible(true);
                player.start();
                GameCanvas.setScreen(GameData.photoPrompt);
                GameCanvas.state = 100;
                return;
            }
            if (command == 24) {
                byte[] png = video.getSnapshot("encoding=png&width=52&height=70");
                GameCanvas.capturedPhoto = new Picture(Image.createImage(png, 0, png.length));
            }
        } catch (Exception ex) {
        }
        if (player != null) {
            player.close();
        }
        player = null;
        video = null;
        GameCanvas.doneTakingPhoto();
    }
}
