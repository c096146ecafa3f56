package com.alipay.oasis.common.dal.mysql.dataobject;

import com.alibaba.fastjson.JSON;

/**
 * A row whose struct_info column holds an info object as JSON text.
 */
public abstract class BaseStructInfoDO<T> {
    /**
     * Kept because the type argument is erased at runtime, and parsing needs the concrete class.
     */
    private final Class<T> infoClass;
    private String structInfo;

    protected BaseStructInfoDO(Class<T> infoClass) {
        this.infoClass = infoClass;
    }

    public String getStructInfo() {
        return structInfo;
    }

    public void setStructInfo(String structInfo) {
        this.structInfo = structInfo;
    }

    /**
     * Overwrites the column text with the JSON of info. Later changes to info are not seen.
     */
    public void setStructInfo(T info) {
        this.structInfo = JSON.toJSONString(info);
    }

    /**
     * A fresh info object parsed from the column, so changing it leaves this row as it was; an empty
     * column gives an empty info.
     */
    public T fetchStructInfoCopy() {
        return JSON.parseObject(structInfo == null ? "{}" : structInfo, infoClass);
    }
}
