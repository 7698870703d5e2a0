/**
 * The screen-handler type that MenuController implements; nothing calls through it.
 */
public interface ScreenHandler
{
}
