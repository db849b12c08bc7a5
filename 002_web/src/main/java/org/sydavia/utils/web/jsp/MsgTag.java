package org.sydavia.utils.web.jsp;

import java.io.IOException;
import java.text.MessageFormat;

import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.jstl.fmt.LocaleSupport;
import javax.servlet.jsp.tagext.SimpleTagSupport;

public class MsgTag extends SimpleTagSupport {

    private boolean myI18n = false;

    /**
     * In i18n mode the message is a bundle key for the page locale, and jspContext must be a
     * PageContext. Otherwise it is a MessageFormat pattern. With null args it is returned
     * unformatted, so "{0}" stays literal.
     */
    public static String format(JspContext jspContext, boolean isI18n, String message, Object[] args) {
        String resMessage;

        if (isI18n) {
            if (args != null) {
                resMessage = LocaleSupport.getLocalizedMessage((PageContext) jspContext, message, args);
            } else {
                resMessage = LocaleSupport.getLocalizedMessage((PageContext) jspContext, message);
            }
        } else {
            if (args != null) {
                resMessage = MessageFormat.format(message, args);
            } else {
                resMessage = message;
            }
        }
        return resMessage;
    }

    public void setI18n(boolean i18n) {
        myI18n = i18n;
    }

    @Override
    public void doTag() throws JspException, IOException {
        String message = (String) getJspContext().getAttribute("_message", PageContext.REQUEST_SCOPE);

        // Nothing is printed unless "_message" was set in request scope.
        if (message == null) {
            return;
        }

        Object[] args = (Object[]) getJspContext().getAttribute("_message_params", PageContext.REQUEST_SCOPE);

        message = format(getJspContext(), myI18n, message, args);

        getJspContext().getOut().print(message);
    }


}
