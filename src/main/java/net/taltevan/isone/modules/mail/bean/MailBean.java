package net.taltevan.isone.modules.mail.bean;

import net.taltevan.isone.modules.email.bean.EmailBean;

/**
 * SMTP settings and content of one queued mail sent by SendMail: the same fields as EmailBean.
 */
public class MailBean extends EmailBean {
}
