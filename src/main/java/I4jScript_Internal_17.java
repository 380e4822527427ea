/*
 * Evaluates to the boolean installer variable sys.confirmedUpdateInstallation; evaluate unpacks
 * its argument array and returns eval's result through PrimitiveWrapper.wrap as an Object.
 */
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_17 extends Script {

    private static final long serialVersionUID = 1L;

    private boolean eval(InstallerContext context, InstallAction action) throws Exception {
        return context.getBooleanVariable("sys.confirmedUpdateInstallation");
    }

    protected Object evaluate(Object[] objects) throws Exception {
        // Element 0 must be an InstallerContext and element 1 an InstallAction, or the casts throw
        // ClassCastException.
        return PrimitiveWrapper.wrap(eval(((InstallerContext) objects[0]), ((InstallAction) objects[1])));
    }
}
