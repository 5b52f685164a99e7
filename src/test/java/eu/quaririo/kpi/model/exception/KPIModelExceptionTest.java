/*
 * Checks that the status given to a KPIModelException is the one getStatus returns, and that the
 * constructor taking only a message leaves the status null.
 */
package eu.quaririo.kpi.model.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import eu.quaririo.kpi.ssap.message.parameter.SSAPMessageStatusParameter.SIBStatus;

import org.junit.Test;

public class KPIModelExceptionTest {

    @Test
    public void statusGivenIsStatusReadBack() {
        assertEquals(SIBStatus.SIB_ERROR_ACCESS_DENIED,
                new KPIModelException("denied", new RDFM3ParseException("x"), SIBStatus.SIB_ERROR_ACCESS_DENIED).getStatus());
        assertNull(new KPIModelException("no status").getStatus());
    }
}
