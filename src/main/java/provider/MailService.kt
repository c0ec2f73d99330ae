/*
 * Sends plain-text SMTP mail through JavaMail. The constructor copies five SMTP settings into the
 * Properties that every Session is built from. getMimeMessage decrypts the sender credentials and
 * returns an empty message on an authenticated session. sendMail then fills in recipient, subject
 * and body and sends it, so it needs a message from getMimeMessage.
 */
package provider

import java.util.Properties
import javax.mail.Authenticator
import javax.mail.Message
import javax.mail.MessagingException
import javax.mail.PasswordAuthentication
import javax.mail.Session
import javax.mail.Transport
import javax.mail.internet.AddressException
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage
import org.slf4j.LoggerFactory

class MailService (private val props: Properties) {
    private val logger = LoggerFactory.getLogger(javaClass)
    private val properties = Properties()

    /**
     * Every one of these keys must be set in props, since Properties throws on a null value.
     */
    init {
        properties.put("mail.smtp.host", props["mail.smtp.host"])
        properties.put("mail.smtp.port", props["mail.smtp.port"])
        properties.put("mail.smtp.auth", props["mail.smtp.auth"])
        properties.put("mail.smtp.ssl.enable", props["mail.smtp.ssl.enable"])
        properties.put("mail.smtp.ssl.trust", props["mail.smtp.ssl.trust"])
    }

    fun getMimeMessage(): MimeMessage {
        // The decrypted user id is also used as the From address below.
        val userId: String = UtilProvider().getDecrypt(props["mail.send.userid"].toString())
        val password: String = UtilProvider().getDecrypt(props["mail.send.password"].toString())

        val session: Session = Session.getInstance(properties, object : Authenticator() {
            override fun getPasswordAuthentication(): PasswordAuthentication {
                return PasswordAuthentication(userId, password)
            }
        })

        val message = MimeMessage(session)
        message.setFrom(InternetAddress(userId))
        return message
    }

    /**
     * Each map overwrites the recipient, subject and text of the one message and sends it, and a
     * missing key becomes the text "null". The first failure ends the loop and is only logged,
     * never thrown.
     */
    fun sendMail(message: MimeMessage, contents:List<LinkedHashMap<String, Any>>) {
        try {
            for ( content in contents ) {
                message.setRecipient(
                    Message.RecipientType.TO,
                    InternetAddress(content["receiver"].toString())
                )
                message.setSubject(content["subject"].toString())
                message.setText(content["content"].toString())

                Transport.send(message)
            }
        } catch (e: AddressException) {
            e.printStackTrace()
            logger.error(UtilProvider().printStackTraceToString(e))
        } catch (e: MessagingException) {
            e.printStackTrace()
            logger.error(UtilProvider().printStackTraceToString(e))
        }
    }

}
