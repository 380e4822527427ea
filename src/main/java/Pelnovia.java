import com.pelnovia.apps.md.controller.Main;

/**
 * Wrapper class for Main, Main.main(String[]) is the Pelnovia entry point
 */
public class Pelnovia
{
  public static void main(String[] args)
  {
    Main.main(args);
  }
}
