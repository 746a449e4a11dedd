/*
 * JSP tag that, when it ends, passes its name and value unchanged to the directly enclosing
 * ApplicationTag through appendFlashvars. Unlike the attribute and parameter tags, it adds no
 * quotes.
 */
package com.ralnoro.taglib.flex;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public class FlashvarTag extends TagSupport {

    private static final long serialVersionUID = -2065745371127563914L;

    // ========================================================================
    // ATTRIBUTES

    private String name;

    private String value;

    public FlashvarTag() {
        super();
        initializeAttributes();
    }

    // ========================================================================
    // INITIALIZATION

    private void initializeAttributes() {
        this.name = null;
        this.value = null;
    }

    // ========================================================================
    // OVERRIDABLE METHODS

    public int doEndTag() throws JspException {
        Tag parent = this.getParent();
        // Only the immediate parent is checked, so a flashvar wrapped in any other tag inside the
        // application tag is rejected with a JspException.
        if (parent instanceof ApplicationTag) {
            ((ApplicationTag) parent).appendFlashvars(this.name, this.value);
        } else {
            throw new JspException("flashvar must be nested within application.");
        }
        return super.doEndTag();
    }

    public void release() {
        // Clears name and value to null before TagSupport releases its own state.
        initializeAttributes();
        super.release();
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
