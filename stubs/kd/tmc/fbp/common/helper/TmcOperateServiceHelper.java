/*
 * Stand-in for the TMC foundation's operation helper: runs the platform operation and throws
 * its messages when it fails.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class TmcOperateServiceHelper {

    private TmcOperateServiceHelper() {
    }

    public static OperationResult execOperate(String operationKey, String entity, Object[] ids, OperateOption option) {
        OperationResult result = OperationServiceHelper.executeOperate(operationKey, entity, ids, option);
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
        return result;
    }
}
