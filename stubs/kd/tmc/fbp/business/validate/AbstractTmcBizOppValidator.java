/*
 * Stand-in for the TMC foundation's validator base: the platform's validate() is handed to
 * validate(ExtendedDataEntity[]) with the operation's bills.
 */
package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

public abstract class AbstractTmcBizOppValidator extends AbstractValidator {

    /**
     * The fields the operation loads; the in-memory platform loads whole bills.
     */
    public List<String> getSelector() {
        return new ArrayList<>();
    }

    @Override
    public void validate() {
        validate(getDataEntities());
    }

    public abstract void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException;
}
