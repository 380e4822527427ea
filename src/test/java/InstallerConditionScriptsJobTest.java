import static org.junit.Assert.*;

import org.junit.Test;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.InstallerScreen;

/**
 * The installer's condition scripts (001_part): the update action runs only once the update
 * installation is confirmed, the two screens only while it is not.
 */
public class InstallerConditionScriptsJobTest {

  private static InstallerContext confirmed(boolean value) {
    return name -> name.equals("sys.confirmedUpdateInstallation") && value;
  }

  @Test
  public void scriptsAnswerForBothValuesOfConfirmedUpdateInstallation() throws Exception {
    InstallAction action = new InstallAction() { };
    InstallerScreen screen = new InstallerScreen() { };
    for (boolean value : new boolean[]{true, false}) {
      Object[] forAction = {confirmed(value), action};
      Object[] forScreen = {confirmed(value), screen};
      assertEquals(Boolean.valueOf(value), new I4jScript_Internal_17().evaluate(forAction));
      assertEquals(Boolean.valueOf(!value), new I4jScript_Internal_18().evaluate(forScreen));
      assertEquals(Boolean.valueOf(!value), new I4jScript_Internal_19().evaluate(forScreen));
    }
  }
}
