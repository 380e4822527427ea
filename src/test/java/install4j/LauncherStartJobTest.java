/*
 * Runs the launcher's main in this process: once with -v, checking the one line it prints, and
 * once with no arguments, waiting for the licence-agreement window.
 */
package install4j;

import static org.junit.Assert.*;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

import com.pelnovia.apps.md.view.gui.LicenseAgreementWindow;

/** The install4j launcher (install4j.Pelnovia) starts the program with its command line (runs under Xvfb). */
public class LauncherStartJobTest {

  @Test
  public void launcherHandsItsArgumentsToTheProgram() {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // Autoflush makes the printed line reach buf before the assert, and the finally puts back the
    // real stream even if main throws.
    System.setOut(new PrintStream(buf, true));
    try {
      Pelnovia.main(new String[]{"-v"});
    } finally {
      System.setOut(out);
    }
    assertEquals("Pelnovia 2012 (825)", buf.toString().trim());
  }

  @Test
  public void launcherStartsTheProgramAtItsFirstScreen() throws Exception {
    File home = Files.createTempDirectory("pelnovia-home").toFile();
    System.setProperty("user.home", home.getPath());
    // main runs on its own thread because it need not return while its window is up; the loop
    // polls 300 times, 100 ms apart, about 30 seconds.
    new Thread(() -> Pelnovia.main(new String[0])).start();
    for (int i = 0; i < 300; i++) {
      for (Window w : Window.getWindows()) {
        if (w instanceof LicenseAgreementWindow && w.isShowing()) {
          assertTrue(new File(home, ".pelnovia").isDirectory());  // the program set up its folder there
          return;
        }
      }
      Thread.sleep(100);
    }
    fail("the licence agreement, the program's first screen, did not show");
  }
}
