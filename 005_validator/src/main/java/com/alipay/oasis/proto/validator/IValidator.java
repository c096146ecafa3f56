package com.alipay.oasis.proto.validator;

/**
 * Validator
 */
public interface IValidator<T> {
    /**
     * get target class for validator
     * 
     * @return target class
     */
    Class<?> getTargetClass();

    /**
     * validate for the target object.
     * 
     * @param t target object
     */
    void validate(T t);
}
