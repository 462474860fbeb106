/*
 * Renames the object at dn to newname. Names starting with "..." are parsed as composite names,
 * and all others use the context's own parser. The new name string is returned as the result.
 */
package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.jndi.toolkit.utils.CompositeNameParser;

import javax.naming.Name;
import javax.naming.NameParser;

public class RenameCommand extends BaseCommand {

    public void execute() throws Exception {

    Object object = null;

    NameParser np;

        if (newname.startsWith("...")) {
            np = new CompositeNameParser();
        }
        else
            np = ctx.getNameParser("");

        Name name = np.parse(newname);

        String olddn = dn.toString();
        String newdn = name.toString();

        object = ctx.lookup(olddn);

        // Authentication is added to the context after the lookup but before the rename.
        addAuthToContext(ctx);

        ctx.rename(olddn, newdn);

        setResult(newdn);
    }
}
