/*
 * Stand-in for the platform's operation plug-in: the engine hands it the operation's option and
 * calls beginOperationTransaction with the bills before the operation's own action.
 */
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

public abstract class AbstractOperationServicePlugIn {

    private OperateOption option = OperateOption.create();

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public OperateOption getOption() {
        return option;
    }

    public void beginOperationTransaction(DynamicObject[] dataEntities) {
    }
}
