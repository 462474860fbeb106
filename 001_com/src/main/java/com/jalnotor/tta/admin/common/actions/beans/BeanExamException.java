package com.jalnotor.tta.admin.common.actions.beans;

/**
 *  The exception that is thrown when there is problem examing the bean
 *
 *@see    BeanModificationException
 */
public class BeanExamException extends BeanModificationException {

    private final static String i18n_BADEXAM = "beanedit_err_badexam";

    /**
     *  Create the exception
     *
     *@param  refName  the name of the bean that was being examined
     *@param  ex       the generated exception
     */
    public BeanExamException(String refName, Exception ex) {
        // Uses the parent's message constructor and then fills in the protected fields, so that
        // the bean name, cause and i18n tag travel with the exception.
        super("An exception occured when examing the bean: " + refName);
        beanName = refName;
        targetException = ex;
        i18nTag = i18n_BADEXAM;
    }
}
