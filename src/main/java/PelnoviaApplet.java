/*
 * Exposes MainApplet's behavior under a top-level class name, adding nothing.
 */
import com.pelnovia.apps.md.controller.MainApplet;

public class PelnoviaApplet extends MainApplet
{
}
