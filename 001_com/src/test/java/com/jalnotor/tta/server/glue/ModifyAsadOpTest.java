package com.jalnotor.tta.server.glue;

import static org.junit.Assert.assertEquals;

import com.jalnotor.tta.common.asad.AsadAttribute;
import com.jalnotor.tta.common.asad.AsadList;
import com.jalnotor.tta.common.asad.AsadString;
import com.jalnotor.tta.common.asadutils.AsadConvert;

import org.junit.Test;

/** The Modify operation reports its outcome through the error code. */
public class ModifyAsadOpTest {

    /** Without a user context nothing is changed, and that is not reported as a success. */
    @Test
    public void aModifyWithoutAUserContextFails() {
        AsadAttribute attr = new AsadAttribute();
        attr.name(new AsadString("description"));
        attr.values().add(AsadConvert.mapToAsadValue("x"));
        attr.values_length(1);
        AsadList attrs = new AsadList(new AsadAttribute());
        attrs.add(attr);
        ModifyCtx ctx = new ModifyCtx(null, false, ".../_ens/o=Example/cn=Ann", 0, attrs);
        new ModifyAsadOp().modify(ctx);
        assertEquals(12, ctx.getErrorcode());
    }
}
