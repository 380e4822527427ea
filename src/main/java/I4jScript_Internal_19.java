/*
 * Screen condition that is true when sys.confirmedUpdateInstallation is false, the negation of the
 * variable's value; evaluate casts the argument array and returns the result wrapped as an Object.
 */
import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_19 extends Script {

    private static final long serialVersionUID = 1L;

    private boolean eval(InstallerContext context, InstallerScreen screen) throws Exception {
        // The flag is negated, so a false value returns true and a true value returns false.
        return context.getBooleanVariable("sys.confirmedUpdateInstallation") == false;
    }

    protected Object evaluate(Object[] objects) throws Exception {
        // Arguments arrive positionally, context first and screen second; a different order fails
        // at the casts.
        return PrimitiveWrapper.wrap(eval(((InstallerContext) objects[0]), ((InstallerScreen) objects[1])));
    }
}
