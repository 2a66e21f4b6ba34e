// Stand-in for the form platform's AbstractBasePlugIn: the plug-in base of base data forms.
package kd.bos.base;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBasePlugIn extends AbstractFormPlugin {
}
