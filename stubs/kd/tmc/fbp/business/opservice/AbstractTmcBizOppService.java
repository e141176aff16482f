/*
 * Stand-in for the TMC foundation's operation service base: the platform's begin-transaction
 * call is handed to process; getOperationVariable reads the operation option's variables.
 */
package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.exception.KDException;

public abstract class AbstractTmcBizOppService extends AbstractOperationServicePlugIn {

    /**
     * The fields the operation loads; the in-memory platform loads whole bills.
     */
    public List<String> getSelector() {
        return new ArrayList<>();
    }

    @Override
    public void beginOperationTransaction(DynamicObject[] dataEntities) {
        process(dataEntities);
    }

    public abstract void process(DynamicObject[] dataEntitys) throws KDException;

    public Map<String, String> getOperationVariable() {
        return getOption().getVariables();
    }
}
