/*
 * Holds the binding settings read from a view's XML attributes: data keys for value, visibility,
 * enabled state, background and size, a click method name, form validation limits and list click
 * flags. fromAttributes scans the attributes by name, and ConfigListener later sets owner when it
 * collects the view.
 */
package ui.binding;

import android.util.AttributeSet;

public class ViewConfig {
    /**
     * Key into the data handled by bindData; views sharing a key refresh one another through
     * ConfigListener.
     */
    public String bind;
    public String click;
    /**
     * Data paths read as booleans; a leading '!' inverts the result.
     */
    public String visible, enable;
    public String background;
    public String width, height;

    public boolean formField;
    public String validateMsg;
    public int minLength = 0, maxLength = 0;

    public boolean listPartClick = false;
    public boolean listPartLongClick = false;

    /**
     * When false, ViewCollector adds a bindable group but skips its children.
     */
    public boolean traverseChildren = false;

    /**
     * Set during ConfigListener.init to the listener that collected this view.
     */
    public ConfigListener owner;

    public static ViewConfig fromAttributes(AttributeSet attrs) {
        // A null attribute set yields all defaults; unknown attribute names fall through to the
        // default branch and are ignored.
        if (attrs == null) return new ViewConfig();
        ViewConfig config = new ViewConfig();
        int count = attrs.getAttributeCount();
        for (int i = 0; i < count; i++) {
            String attrName = attrs.getAttributeName(i);
            switch (attrName) {
                case "jbind":
                    config.bind = attrs.getAttributeValue(i);
                    break;
                case "jclick":
                    config.click = attrs.getAttributeValue(i);
                    break;
                case "jlistPartClick":
                    config.listPartClick = attrs.getAttributeBooleanValue(i, false);
                    break;
                case "jlistPartLongClick":
                    config.listPartLongClick = attrs.getAttributeBooleanValue(i, false);
                    break;
                case "jvisible":
                    config.visible = attrs.getAttributeValue(i);
                    break;
                case "jenable":
                    config.enable = attrs.getAttributeValue(i);
                    break;
                case "jbackground":
                    config.background = attrs.getAttributeValue(i);
                    break;
                case "jwidth":
                    config.width = attrs.getAttributeValue(i);
                    break;
                case "jheight":
                    config.height = attrs.getAttributeValue(i);
                    break;
                case "jformfield":
                    config.formField = attrs.getAttributeBooleanValue(i, false);
                    break;
                case "jvalidateMsg":
                    config.validateMsg = attrs.getAttributeValue(i);
                    break;
                case "jvalidateMinLength":
                    config.minLength = attrs.getAttributeIntValue(i, 0);
                    break;
                case "jvalidateMaxLength":
                    config.maxLength = attrs.getAttributeIntValue(i, 0);
                    break;
                default:
                    break;
            }
        }
        return config;
    }
}
