/*
 * Stand-in for the mail provider's SMTP server (Gmail) that GMailSender sends through,
 * used in local runs and tests: GreenMail with SMTP on 127.0.0.1:3025 and IMAP on
 * 127.0.0.1:3143, authentication disabled (any user/password passes SMTP AUTH and IMAP
 * login; mailboxes are created on first delivery or login). Each mail received is printed
 * to stdout as "MAIL from=... to=... subject=...". Point the app at it with
 * -Dgolfville.mail.host=127.0.0.1 -Dgolfville.mail.port=3025. A mailbox is read over IMAP
 * as user=<recipient address>, password=<anything, e.g. the address>, folder INBOX.
 * Usage: java stubs.MailServer [smtpPort imapPort]
 */
package stubs;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import javax.mail.Address;
import javax.mail.internet.MimeMessage;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class MailServer {
    public static final int SMTP_PORT = 3025;
    public static final int IMAP_PORT = 3143;

    public static GreenMail start() {
        return start(SMTP_PORT, IMAP_PORT);
    }

    /** Starts GreenMail and a daemon thread printing each new mail; stop it with greenMail.stop(). */
    public static GreenMail start(int smtpPort, int imapPort) {
        // Plain SMTP and IMAP without TLS, unlike Gmail, which requires TLS before it accepts a
        // login.
        final GreenMail greenMail = new GreenMail(new ServerSetup[]{
                new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
                new ServerSetup(imapPort, "127.0.0.1", ServerSetup.PROTOCOL_IMAP)});
        greenMail.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        greenMail.start();

        Thread printer = new Thread(() -> {
            // One copy is stored per recipient mailbox; print each mail once (by Message-ID).
            Set<String> seen = new HashSet<>();
            while (greenMail.isRunning()) {
                try {
                    for (MimeMessage m : greenMail.getReceivedMessages()) {
                        String from = Arrays.toString(m.getFrom());
                        Address[] rcpt = m.getAllRecipients();
                        String to = rcpt == null ? "[]" : Arrays.toString(rcpt);
                        String id = m.getMessageID();
                        String key = id != null ? id : from + to + m.getSubject() + m.getSentDate();
                        if (seen.add(key)) {
                            System.out.println("MAIL from=" + from + " to=" + to + " subject=" + m.getSubject());
                        }
                    }
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    System.out.println("MailServer: " + e);
                }
            }
        }, "MailServer-printer");
        printer.setDaemon(true);
        printer.start();
        return greenMail;
    }

    public static void main(String[] args) throws Exception {
        int smtp = args.length > 1 ? Integer.parseInt(args[0]) : SMTP_PORT;
        int imap = args.length > 1 ? Integer.parseInt(args[1]) : IMAP_PORT;
        GreenMail greenMail = start(smtp, imap);
        Runtime.getRuntime().addShutdownHook(new Thread(greenMail::stop));
        System.out.println("MailServer: SMTP 127.0.0.1:" + smtp + ", IMAP 127.0.0.1:" + imap + " (no authentication)");
        Thread.currentThread().join(); // run until killed
    }
}
