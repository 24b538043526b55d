// Replacement for the base library, written from this project's calls.
package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

/** An operation validator with the fields it reads; validate gets the operation's data entities. */
public abstract class AbstractTmcBizOppValidator extends AbstractValidator {

    /** The fields the validator reads; a new list that callers add to. */
    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public abstract void validate(ExtendedDataEntity[] dataEntities) throws KDBizException;

    @Override
    public void validate() {
        validate(getDataEntities());
    }
}
