// Stand-in for the form platform's OpenPageUtils: opens a menu as a child form "menu" carrying its ids.
package kd.bos.portal.util;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class OpenPageUtils {
    public static void openMenu(IFormView view, String appId, String menuId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("menu");
        parameter.setAppId(appId);
        parameter.getCustomParams().put("menuId", menuId);
        view.showForm(parameter);
    }
}
