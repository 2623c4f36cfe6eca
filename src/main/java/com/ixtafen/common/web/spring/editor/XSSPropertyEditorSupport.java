package com.ixtafen.common.web.spring.editor;

import com.ixtafen.common.util.lang.StringUtil;

import java.beans.PropertyEditorSupport;
import java.util.Objects;

import org.apache.commons.lang3.StringEscapeUtils;

public class XSSPropertyEditorSupport extends PropertyEditorSupport {

    @Override
    public String getAsText() {
        Object obj = getValue();
        // A null value renders as an empty string.
        return Objects.toString(obj, "");
    }

    /**
     * Blank or whitespace-only text binds as null. Other text is stored HTML4-escaped, so "<b>" is
     * stored as "&lt;b&gt;".
     */
    @Override
    public void setAsText(String text) throws IllegalArgumentException {
        if (StringUtil.isNotBlank(text)) {
            text = StringEscapeUtils.escapeHtml4(text);
            setValue(text);
        } else {
            setValue(null);
        }
    }
}
