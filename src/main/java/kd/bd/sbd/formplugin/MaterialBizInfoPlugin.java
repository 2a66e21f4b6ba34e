/*
 * Base plugin for material business-info edit pages. After the platform creates a new record, it
 * passes the page's bill show parameter to setInitializeData, an empty hook that subclasses
 * override to fill fields.
 */
package kd.bd.sbd.formplugin;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;

/**
 * 物料业务信息编辑页插件基类：新建时把页面参数交给 setInitializeData
 */
public class MaterialBizInfoPlugin extends AbstractBasePlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // Pages opened with any other kind of show parameter skip the hook.
        if (parameter instanceof BillShowParameter) {
            this.setInitializeData((BillShowParameter) parameter);
        }
    }

    /**
     * Runs after super.afterCreateNewData, so values the platform has already set can be
     * overwritten here.
     */
    protected void setInitializeData(BillShowParameter parameter) {
    }
}
