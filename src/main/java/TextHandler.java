/**
 * Callback that receives a tag and one line of text.
 */
abstract class TextHandler {
    public abstract void handle(String tag, String line);
}
