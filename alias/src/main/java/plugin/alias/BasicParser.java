package plugin.alias;

import com.jalrelin.event.Request;
import com.jalrelin.irc.ChannelInfo;
import com.jalrelin.irc.IRCConnection;
import com.jalrelin.irc.UserInfo;
import com.jalrelin.irc.Util;
import com.jalrelin.util.StrTok;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Parse user input with "/" commands
 */

public class BasicParser {

    /**
     * parse compares against this exact instance by reference, so parseCommand must return the
     * constant itself and not an equal string.
     */
    protected static final String PARSE_ERROR = "PARSE_ERROR";

    /**
     * Sends s to a ChannelInfo or UserInfo target. Any other target sends nothing and returns an
     * error text. Echo looks like "<me:#chan> hi" for a channel and "<me> hi" for a user.
     */
    protected static String privmsg(String s, Object illoc, IRCConnection connection) {
        String nick = connection.getClientInfo().getNickName();
        if (!(illoc instanceof ChannelInfo) && !(illoc instanceof UserInfo)) {
            return "Error: not on a channel";
        }
        new Request(-1161953232, connection, new String[]{illoc.toString(), s}).send();
        if (illoc instanceof ChannelInfo) {
            return '<' + nick + ':' + illoc + "> " + s;
        } else {
            return '<' + nick + "> " + s;
        }
    }

    /**
     * Parses the supplied String according to the rules of the IRCConnection
     * and illocution, returning an output message, or null for no message
     *
     * @param s          comd/input string entered by user
     * @param illoc      illocation: ChannelInfo or UserInfo
     * @param connection connection (usually current)
     * @return receipted message to print (same as input or modified alias),
     *         or null (message already dealt with)
     */
    public static String parse(String s, Object illoc, IRCConnection connection) {
        // s must be non-null. Empty input sends nothing and returns null, so nothing is printed.
        if (s.length() == 0) {
            return null;
        }

        // user input starting with "//" or not starting with "/" will not be parsed
        boolean parse = (s.charAt(0) == '/');
        // "hello" is sent unchanged. "//help" is sent as the plain message "/help".
        if (!parse || s.startsWith("//")) {
            // remove the first "/" if user want to send message starting with "/"
            if (parse) {
                s = s.substring(1);
            }
            // just send message normally
            return privmsg(s, illoc, connection);
        } else {
            // check if there is anything to parse
            if (s.length() == 1) {
                // A lone "/" sends nothing.
                return null;
            }
            // user input starting with "/" will be parsed as command
            String alias = parseCommand(s, illoc, connection);
            // Reference comparison, which works because parseCommand returns the PARSE_ERROR
            // constant itself.
            if (alias != PARSE_ERROR) {
                return alias;
            }
            // An unrecognised command goes out through the same request as /RAW, minus the slash.
            // "/WHO #x" sends "WHO #x".
            new Request(-1161891841, connection, s.substring(1)).send();
            // we don't want user to send the wrong command by pressing enter,
            // so even when there is a parse error
            // the text must be "cleared" by the return value of not null
            return "";
        }
    }

    /**
     * @return "processed" string to show after sent (empty = nothing to show)
     *         or PARSE_ERROR
     */
    protected static String parseCommand(String input, Object illoc, IRCConnection connection) {
        // user input starting with "/" will be parsed as command
        if (input.length() < 2) {
            return PARSE_ERROR;
        }
        input = input.substring(1);
        StrTok st = new StrTok(input);
        // pos counts the command word plus its arguments.
        int pos = st.countTokens();
        if (pos == 0) {
            return PARSE_ERROR;
        }
        // The command word is case-insensitive, while arguments keep their case.
        String token = st.nextToken().toUpperCase();
        // From here pos is the argument count. Each branch checks it before calling nextToken.
        pos--;
        if (token.equals("PING") && pos == 1) {
            new Request(-1161953023, connection, st.nextToken()).send();
            return "";
        } else if (token.equals("VERSION") && pos == 1) {
            new Request(-1161953020, connection, st.nextToken()).send();
            return "";
        } else if (token.equals("CLIENTINFO") && pos == 1) {
            new Request(-1161953019, connection, st.nextToken()).send();
            return "";
        } else if (token.equals("MSG") && pos > 1) {
            String token1 = st.nextToken();
            // The rest of the line after the target, so the message may contain spaces. "/msg bob
            // hi there" echoes "--> bob: hi there".
            String token2 = st.getRemainder();
            new Request(-1161953232, connection, new String[]{token1, token2}).send();
            if (Util.channelNameValid(token1)) {
                String nick = connection.getClientInfo().getNickName();
                return '<' + nick + ':' + token1 + "> " + token2;
            } else {
                return "--> " + token1 + ": " + token2;
            }
        } else if (token.equals("NOTICE") && pos > 1) {
            String token1 = st.nextToken();
            String token2 = st.getRemainder();
            new Request(-1161953231, connection, new String[]{token1, token2}).send();
            return "--> -" + token1 + "-: " + token2;
        } else if (token.equals("ME") || token.equals("ACTION")) {
            // A channel name given as the first argument wins. Otherwise the current target is
            // used. With neither, PARSE_ERROR makes parse send the line raw.
            if (pos > 1 && Util.channelNameValid(st.peekToken())) {
                new Request(-1161953021, connection, new String[]{st.nextToken(),
                            st.getRemainder()}).send();
                return "";
            } else if (illoc instanceof ChannelInfo || illoc instanceof UserInfo) {
                new Request(-1161953021, connection, new String[]{illoc.toString(),
                            st.getRemainder()}).send();
                return "";
            }
            return PARSE_ERROR;
        } else if (token.equals("NICK") && pos == 1) {
            new Request(-1161953216, connection, st.nextToken()).send();
        } else if (token.equals("PART") && pos == 0 && illoc instanceof ChannelInfo) {
            new Request(-1161953247, connection, illoc.toString()).send();
        } else if (token.equals("QUIT")) {
            new Request(-1161953263, connection, st.getRemainder()).send();
        } else if (token.equals("TOPIC")) {
            // A leading channel name is used as the target. Otherwise the current channel gets the
            // whole remainder. With neither, nothing is sent, but "" is still returned, so no raw
            // send happens.
            if (Util.channelNameValid(st.peekToken())) {
                new Request(-1161953184, connection, new String[]{st.nextToken(), st.getRemainder()}).send();
            } else if (illoc instanceof ChannelInfo) {
                new Request(-1161953184, connection,
                            new String[]{illoc.toString(), st.getRemainder()}).send();
            }
        } else if (token.equals("MODE") && pos > 0) {
            // target, then the rest as mode string
            new Request(-1161953181, connection, new String[]{st.nextToken(), st.getRemainder()}).send();
        } else if (token.equals("KICK")) {
            // KICK nick
            if (pos == 1 && illoc instanceof ChannelInfo) {
                new Request(-1161953182, connection, new String[]{illoc.toString(), st.nextToken()}).send();
                return "";
            } else if (Util.channelNameValid(st.peekToken()) && pos > 1) {
                // KICK channel nick
                if (pos == 2) {
                    new Request(-1161953182, connection, new String[]{st.nextToken(), st.nextToken()}).send();
                    return "";
                    // KICK channel nick reason
                } else if (pos > 2) {
                    new Request(-1161953182, connection, new String[]{st.nextToken(), st.nextToken(), st.getRemainder()}).send();
                    return "";
                }
            }
            // Any other KICK shape is sent raw by parse.
            return PARSE_ERROR;
        } else if (token.equals("AWAY")) {
            if (pos == 0) {
                // set not away
                new Request(-1161953215, connection).send();
            } else {
                // set away with message
                new Request(-1161953215, connection, st.getRemainder()).send();
            }
        } else if (token.equals("WHOIS") && pos > 0) {
            if (pos == 1) {
                new Request(-1161953200, connection, st.nextToken()).send();
            } else {
                String token1 = st.nextToken();
                String token2 = st.getRemainder();
                // parse and create/send requests for multiple nicks
                if (token2.indexOf(' ') == -1) { // illegal character in nick
                    if (token2.indexOf(',') == -1) {
                        new Request(-1161953200, connection, new Object[]{token1, new String[]{token2}}).send();
                    } else {
                        Vector<String> v = new Vector<String>();
                        StringTokenizer st1 = new StringTokenizer(token2, ",");
                        while (st1.hasMoreTokens()) {
                            v.addElement(st1.nextToken());
                        }
                        new Request(-1161953200, connection, new Object[]{token1, v}).send();
                    }
                } else {
                    return PARSE_ERROR;
                }
            }
        } else if (token.equals("CTCP") && pos >= 2) {
            // Target, then the rest of the line as the CTCP text.
            new Request(-1161953024, connection, new String[]{st.nextToken(), st.getRemainder()}).send();
            return "";
        } else if (token.equals("RAW")) {
            new Request(-1161891841, connection, st.getRemainder()).send();
        } else {
            return PARSE_ERROR;
        }
        // Branches that don't return their own value end here and print nothing.
        return "";
    }
}
