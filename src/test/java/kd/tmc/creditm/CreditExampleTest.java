/*
 * The start: the example does the platform's part; a confirmed occupation lowers the limit's
 * available amount and the un-audit of a limit still in use is refused.
 */
package kd.tmc.creditm;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import kd.bos.orm.DataStore;
import kd.tmc.creditm.example.CreditExample;

class CreditExampleTest {

    @Test
    void exampleConfirmsCreditAndIsRefusedUnaudit() {
        DataStore.clear();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            CreditExample.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String text = printed.toString(StandardCharsets.UTF_8);
        assertTrue(text.contains("confirmed LOAN-001\n  limit CL-001 status C: total 10000, used 3000.00, pre-occupied 0, available 7000.00"), text);
        assertTrue(text.contains("unaudit: refused: 授信额度单已被债务单据[cfm_loanbill/LOAN-002]关联"), text);
    }
}
