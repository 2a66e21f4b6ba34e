// Stand-in for the form platform's IFormView: an open form's page.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    /** The control of that key in the form's metadata, or null. */
    <T extends Control> T getControl(String key);

    /** The page's service of that type (IPageCache), or null. */
    Object getService(Class<?> type);

    IFormView getViewNoPlugin(String pageId);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showForm(FormShowParameter parameter);

    void updateView(String key);

    void setEnable(Boolean enable, String... keys);

    /** Locks or unlocks the cells of one entry row. */
    void setEnable(Boolean enable, int row, String... keys);

    void setVisible(Boolean visible, String... keys);
}
