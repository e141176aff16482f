/*
 * Stand-in for the platform's operation engine. executeOperate runs the validators registered
 * in the metadata for the operation and stops with a failed result when any added a message;
 * else, in one transaction, the registered operation services, then the operation's own action:
 * save stores the bills, audit and unaudit set the status field and store them, any other key
 * only runs its plug-ins. A business exception rolls the transaction back and fails the result.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;

public final class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entity, Object[] dataOrIds, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> bills = new ArrayList<>();
        for (Object item : dataOrIds) {
            DynamicObject bill = item instanceof DynamicObject ? (DynamicObject) item : DataStore.load(entity, item);
            if (bill != null) {
                bills.add(bill);
            }
        }
        DynamicObject[] dataEntities = bills.toArray(new DynamicObject[0]);
        OperationResult result = new OperationResult();

        ExtendedDataEntity[] extended = bills.stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        for (String className : type.getValidators(operationKey)) {
            AbstractValidator validator = create(className);
            validator.initialize(extended, option);
            validator.validate();
            result.getMessages().addAll(validator.getErrorMessages());
        }
        if (!result.getMessages().isEmpty()) {
            result.setSuccess(false);
            return result;
        }

        try (TXHandle tx = TX.required("operate")) {
            try {
                for (String className : type.getServices(operationKey)) {
                    AbstractOperationServicePlugIn service = create(className);
                    service.setOption(option);
                    service.beginOperationTransaction(dataEntities);
                }
                String statusField = type.getStatusField();
                if ("audit".equals(operationKey) || "unaudit".equals(operationKey)) {
                    for (DynamicObject bill : dataEntities) {
                        bill.set(statusField, "audit".equals(operationKey) ? "C" : "A");
                    }
                }
                if ("save".equals(operationKey) || "audit".equals(operationKey) || "unaudit".equals(operationKey)) {
                    SaveServiceHelper.save(dataEntities);
                }
            } catch (KDBizException e) {
                tx.markRollback();
                result.setSuccess(false);
                result.getMessages().add(e.getMessage());
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static <T> T create(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("plug-in " + className, e);
        }
    }
}
