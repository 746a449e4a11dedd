/*
 * JSP tag that, when it ends, gives its name and value to the directly enclosing ApplicationTag
 * through addParameter, wrapped in double quotes unless quote is false. Its fields, nesting check
 * and reset work the same way as in AttributeTag; only the parent method it calls differs.
 */
package com.ralnoro.taglib.flex;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public class ParameterTag extends TagSupport {

    private static final long serialVersionUID = -4366981537966296836L;

    // ========================================================================
    // ATTRIBUTES

    private String name;

    private String value;

    private Boolean quote = Boolean.TRUE; // defaults to true

    public ParameterTag() {
        super();
        initializeAttributes();
    }

    // ========================================================================
    // INITIALIZATION

    private void initializeAttributes() {
        this.name = null;
        this.value = null;
        this.quote = Boolean.TRUE;
    }

    // ========================================================================
    // OVERRIDABLE METHODS

    public int doEndTag() throws JspException {
        Tag parent = this.getParent();
        // Nesting is checked against the immediate parent only, so any tag in between triggers the
        // exception.
        if (parent instanceof ApplicationTag) {
            String val = this.value;
            // quote is only ever TRUE or FALSE here, so unboxing cannot fail. For example, a value
            // of opaque is passed with double quote marks around it.
            if (this.quote) {
                val = "\"" + val + "\"";
            }
            ((ApplicationTag) parent).addParameter(this.name, val);
        } else {
            throw new JspException("parameter must be nested within application.");
        }
        return super.doEndTag();
    }

    public void release() {
        initializeAttributes();
        super.release();
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setQuote(boolean quote) {
        // A Boolean is stored so that initializeAttributes can restore the TRUE default on
        // release.
        this.quote = (quote) ? Boolean.TRUE : Boolean.FALSE;
    }
}
