/*
 * Sends plain-text mail through a javax.mail Session that the constructor builds once. The
 * instance is also the session's Authenticator, so getPasswordAuthentication hands over the stored
 * user and password whenever the transport logs in. sendMail turns the comma list into addresses,
 * builds a UTF-8 message and passes it to Transport.send, which opens and closes its own
 * connection for each call.
 */
package com.jalrera.golfville;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends a plain-text mail over SMTP (SMTP AUTH with the given user/password).
 * Host and port are Gmail's (smtp.gmail.com:587, STARTTLS when offered) unless the
 * system properties golfville.mail.host / golfville.mail.port point elsewhere.
 */
public class GMailSender extends javax.mail.Authenticator {
    private static final String TAG = "GMailSender";

    private String mailhost;
    private String port;
    private String user;
    private String password;
    private Session session;

    public GMailSender(String user, String password) {
        this.user = user;
        this.password = password;
        this.mailhost = System.getProperty("golfville.mail.host", "smtp.gmail.com");
        this.port = System.getProperty("golfville.mail.port", "587");

        Properties props = new Properties();
        props.setProperty("mail.transport.protocol", "smtp");
        props.setProperty("mail.smtp.host", mailhost);
        props.setProperty("mail.smtp.port", port);
        props.setProperty("mail.smtp.auth", "true");
        // STARTTLS is used when the server offers it but is not required, so a server without it
        // still gets a plain connection. Connect, read and write each time out after 30 seconds,
        // so a stalled server fails rather than hangs.
        props.setProperty("mail.smtp.starttls.enable", "true");
        props.setProperty("mail.smtp.starttls.required", "false");
        props.setProperty("mail.smtp.connectiontimeout", "30000");
        props.setProperty("mail.smtp.timeout", "30000");
        props.setProperty("mail.smtp.writetimeout", "30000");

        // Passing this as the Authenticator is what supplies the credentials, since mail.smtp.auth
        // is true.
        session = Session.getInstance(props, this);
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(user, password);
    }

    /**
     * @param recipients comma-separated addresses; empty entries are skipped
     * @param filename   an attachment's name; every caller passes "" (none), so nothing is attached
     */
    public synchronized void sendMail(String subject, String body, String sender, String recipients, String filename) throws Exception {
        // synchronized makes concurrent calls on one sender run one after another. Splitting "x,
        // ,y" gives three parts, and trimming empties the middle one, so only two addresses are
        // kept. A malformed entry makes InternetAddress throw, and that reaches the caller.
        List<InternetAddress> to = new ArrayList<InternetAddress>();
        for (String r : recipients.split(",")) {
            r = r.trim();
            if (r.length() > 0) {
                to.add(new InternetAddress(r));
            }
        }
        // An all-blank list returns without throwing, so the caller cannot tell it from a sent
        // mail except through the log.
        if (to.isEmpty()) {
            Log.e(TAG, "no recipients, mail not sent : " + subject);
            return;
        }

        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(sender));
        message.setRecipients(Message.RecipientType.TO, to.toArray(new InternetAddress[to.size()]));
        message.setSubject(subject, "UTF-8");
        message.setSentDate(new Date());

        message.setText(body, "UTF-8");

        // Transport.send connects with the session properties, authenticates through
        // getPasswordAuthentication and throws MessagingException on failure, so the log line
        // below runs only after a successful send.
        Transport.send(message);
        Log.e(TAG, "mail sent via " + mailhost + ":" + port + " to " + to + " : " + subject);
    }
}
