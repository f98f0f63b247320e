/*
 * The loading dialog: while it is GameCanvas.dialog, state 9 paints the loading screen with its
 * progress bar, and canvas.loadResources(mode) runs on a thread of its own. command is the command
 * that the game thread runs once loading ends (GameMidlet.handlePendingUpdate).
 */
public class Loader implements Runnable
{
    GameCanvas canvas;
    int mode;
    int progress = 0;
    int command;

    public Loader(GameCanvas canvas, int mode, int command)
    {
        this.canvas = canvas;
        this.mode = mode;
        this.command = command;
        GameCanvas.dialog = this;
        GameCanvas.enterScreen(9);
        new Thread(this).start();
    }

    public void run()
    {
        canvas.loadResources(mode);
    }
}
