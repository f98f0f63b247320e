/*
 * A text item drawn after a sprite in a text box (GameCanvas.addTextItem and drawTextBox).
 */
public class IconLabel
{
    short sprite;
    String text;

    public IconLabel(short sprite, String text)
    {
        this.sprite = sprite;
        this.text = text;
    }
}
