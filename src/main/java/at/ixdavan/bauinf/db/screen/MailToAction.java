/*
 * Stores a mailto link as the parameter text of an element action of type SEND_MAIL_TO, checking
 * on construction and on every set that the text starts with mailto: followed by at least one more
 * character.
 */
package at.ixdavan.bauinf.db.screen;

import java.util.regex.Pattern;

public class MailToAction extends ElementAction
{
    /**
     * Case-insensitive, so "MAILTO:x" passes, while "mailto:" alone fails because .+ needs at
     * least one further character.
     */
    private static final Pattern MAIL_PATTERN =
            Pattern.compile("^mailto:.+", Pattern.CASE_INSENSITIVE |
                    Pattern.UNICODE_CASE);

    @SuppressWarnings("unused")
    protected MailToAction()
    {
    }

    public MailToAction(final String mailUrl)
    {
        this.setMailUrl(mailUrl);
    }

    @Override
    public Type getType()
    {
        return Type.SEND_MAIL_TO;
    }

    public String getMailUrl()
    {
        return super.getParameters();
    }

    public void setMailUrl(final String mailUrl)
    {
        // Rejects before the parameters are touched, so an invalid value leaves the previous link
        // in place.
        if (!isValidMailUrl(mailUrl))
        {
            throw new IllegalArgumentException("the given URL is not a " +
                    "valid mail URL: '" + mailUrl + "'");
        }

        super.setParameters(mailUrl);
    }

    public static boolean isValidMailUrl(final String mailUrl)
    {
        return MAIL_PATTERN.matcher(mailUrl).matches();
    }

    public static void main(final String[] args)
    {
        new MailToAction("mailto:someone@mail.example");
    }
}
