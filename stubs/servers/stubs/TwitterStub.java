/*
 * Stand-in for the Twitter API, for tests and the start: OAuth 1.0a (request token, the
 * authenticate/authorize page, access token) and the REST calls the app makes through twitter4j
 * (account/verify_credentials, users/show, statuses/show, statuses/retweet, statuses/update), in
 * memory, answering the JSON twitter4j 4.0.7 parses. The login page has no form: it answers with
 * the redirect to the app's callback that a signed-in person's browser would follow. Calls are
 * told apart by the oauth_token of their Authorization header; signatures are not checked.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterStub extends LocalServer {
    public static final String CALLBACK = "oauth://t4jsample";

    /** A Twitter account. */
    public static class Account {
        public final long id;
        public final String screenName;
        public final String name;

        Account(long id, String screenName, String name) {
            this.id = id;
            this.screenName = screenName;
            this.name = name;
        }
    }

    /** A tweet: a status, or a retweet of another one. */
    public static class Tweet {
        public final long id;
        public final Account author;
        public final String text;
        public final Tweet retweeted;
        final Date createdAt = new Date();

        Tweet(long id, Account author, String text, Tweet retweeted) {
            this.id = id;
            this.author = author;
            this.text = text;
            this.retweeted = retweeted;
        }
    }

    private final AtomicLong ids = new AtomicLong(1000);
    private final Map<String, String> requestTokens = new LinkedHashMap<>();
    private final Map<String, String> verifiers = new LinkedHashMap<>();
    private final Map<String, Account> accessTokens = new LinkedHashMap<>();
    private final Map<Long, Account> accounts = new LinkedHashMap<>();
    private final Map<Long, Tweet> tweets = new LinkedHashMap<>();
    /** The account that signs in on the login page. */
    private Account signingIn;

    public TwitterStub() throws IOException {
        super("/");
    }

    /** Points twitter4j, through its own system properties, at this stand-in. */
    public void pointTwitter4jHere() {
        System.setProperty("twitter4j.restBaseURL", url() + "/1.1/");
        System.setProperty("twitter4j.oauth.requestTokenURL", url() + "/oauth/request_token");
        System.setProperty("twitter4j.oauth.accessTokenURL", url() + "/oauth/access_token");
        System.setProperty("twitter4j.oauth.authorizationURL", url() + "/oauth/authorize");
        System.setProperty("twitter4j.oauth.authenticationURL", url() + "/oauth/authenticate");
    }

    public synchronized void reset() {
        requestTokens.clear();
        verifiers.clear();
        accessTokens.clear();
        accounts.clear();
        tweets.clear();
        signingIn = null;
    }

    /** Creates an account; the first one created is the one that signs in on the login page. */
    public synchronized Account account(String screenName, String name) {
        Account account = new Account(ids.incrementAndGet(), screenName, name);
        accounts.put(account.id, account);
        if (signingIn == null) signingIn = account;
        return account;
    }

    /** An access token for the account, as its OAuth sign-in would have given. */
    public synchronized String[] accessToken(Account account) {
        String access = account.id + "-" + UUID.randomUUID();
        accessTokens.put(access, account);
        return new String[]{access, "ats-" + UUID.randomUUID()};
    }

    public synchronized Tweet tweet(Account author, String text) {
        return post(author, text, null);
    }

    private Tweet post(Account author, String text, Tweet retweeted) {
        Tweet tweet = new Tweet(ids.incrementAndGet(), author, text, retweeted);
        tweets.put(tweet.id, tweet);
        return tweet;
    }

    public synchronized List<Tweet> tweetsBy(Account author) {
        List<Tweet> found = new ArrayList<>();
        for (Tweet tweet : tweets.values()) if (tweet.author == author) found.add(tweet);
        return found;
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        params.putAll(parseQuery(body));
        Map<String, String> oauth = oauthParams(exchange.getRequestHeaders().getFirst("Authorization"));
        int status = 200;
        String type = "application/json;charset=utf-8";
        String answer;
        synchronized (this) {
            if (path.equals("/oauth/request_token")) {
                String token = "rt-" + UUID.randomUUID();
                requestTokens.put(token, "rts-" + UUID.randomUUID());
                type = "text/plain";
                answer = "oauth_token=" + token + "&oauth_token_secret=" + requestTokens.get(token) + "&oauth_callback_confirmed=true";
            } else if (path.equals("/oauth/authenticate") || path.equals("/oauth/authorize")) {
                String token = params.get("oauth_token");
                // With no account created yet, signingIn is null and this answers 401, where
                // Twitter would show its sign-in page.
                if (!requestTokens.containsKey(token) || signingIn == null) {
                    status = 401;
                    type = "text/plain";
                    answer = "Invalid request token";
                } else {
                    String verifier = "v-" + UUID.randomUUID();
                    verifiers.put(token, verifier);
                    // The redirect always goes to CALLBACK, and any oauth_callback the app sent
                    // with its request token is ignored; Twitter instead sends the browser back to
                    // the callback given with that request token.
                    exchange.getResponseHeaders().set("Location", CALLBACK + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
                    status = 302;
                    type = "text/html";
                    answer = "<html><body>Redirigiendo…</body></html>";
                }
            } else if (path.equals("/oauth/access_token")) {
                String token = oauth.get("oauth_token");
                String verifier = oauth.containsKey("oauth_verifier") ? oauth.get("oauth_verifier") : params.get("oauth_verifier");
                if (token == null || verifier == null || !verifier.equals(verifiers.remove(token))) {
                    status = 401;
                    type = "text/plain";
                    answer = "Invalid request token";
                } else {
                    requestTokens.remove(token);
                    // The access token is always issued for signingIn, the first account created
                    // since the last reset, whichever request token is traded; on Twitter it goes
                    // to the account that authorized that token.
                    String[] access = accessToken(signingIn);
                    type = "text/plain";
                    answer = "oauth_token=" + access[0] + "&oauth_token_secret=" + access[1]
                            + "&user_id=" + signingIn.id + "&screen_name=" + signingIn.screenName;
                }
            } else {
                Account caller = accessTokens.get(oauth.get("oauth_token"));
                if (caller == null) {
                    status = 401;
                    answer = errors(89, "Invalid or expired token.");
                } else {
                    String[] reply = rest(exchange.getRequestMethod(), path, params, caller);
                    status = Integer.parseInt(reply[0]);
                    answer = reply[1];
                }
            }
        }
        send(exchange, status, type, answer);
    }

    private static final Pattern SHOW = Pattern.compile("/1\\.1/statuses/show/(\\d+)\\.json");
    private static final Pattern RETWEET = Pattern.compile("/1\\.1/statuses/retweet/(\\d+)\\.json");

    private String[] rest(String method, String path, Map<String, String> params, Account caller) {
        if (path.equals("/1.1/account/verify_credentials.json")) return ok(user(caller));
        if (path.equals("/1.1/users/show.json")) {
            Account account = params.containsKey("user_id") ? accounts.get(Long.valueOf(params.get("user_id"))) : byScreenName(params.get("screen_name"));
            return account == null ? new String[]{"404", errors(50, "User not found.")} : ok(user(account));
        }
        Matcher show = SHOW.matcher(path);
        if (show.matches()) {
            Tweet tweet = tweets.get(Long.valueOf(show.group(1)));
            return tweet == null ? new String[]{"404", errors(144, "No status found with that ID.")} : ok(status(tweet));
        }
        Matcher retweet = RETWEET.matcher(path);
        if (retweet.matches() && method.equals("POST")) {
            Tweet original = tweets.get(Long.valueOf(retweet.group(1)));
            if (original == null) return new String[]{"404", errors(144, "No status found with that ID.")};
            for (Tweet tweet : tweets.values()) {
                if (tweet.author == caller && tweet.retweeted == original) {
                    return new String[]{"403", errors(327, "You have already retweeted this Tweet.")};
                }
            }
            return ok(status(post(caller, "RT @" + original.author.screenName + ": " + original.text, original)));
        }
        if (path.equals("/1.1/statuses/update.json") && method.equals("POST")) {
            String text = params.get("status");
            if (text == null || text.isEmpty()) return new String[]{"400", errors(170, "Missing required parameter: status.")};
            for (Tweet tweet : tweets.values()) {
                if (tweet.author == caller && tweet.retweeted == null && tweet.text.equals(text)) {
                    return new String[]{"403", errors(187, "Status is a duplicate.")};
                }
            }
            return ok(status(post(caller, text, null)));
        }
        return new String[]{"404", errors(34, "Sorry, that page does not exist.")};
    }

    private Account byScreenName(String screenName) {
        for (Account account : accounts.values()) if (account.screenName.equalsIgnoreCase(screenName)) return account;
        return null;
    }

    private static String[] ok(JsonObject json) {
        return new String[]{"200", json.toString()};
    }

    private static String date(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private JsonObject user(Account account) {
        JsonObject user = new JsonObject();
        user.addProperty("id", account.id);
        user.addProperty("id_str", String.valueOf(account.id));
        user.addProperty("name", account.name);
        user.addProperty("screen_name", account.screenName);
        user.addProperty("profile_image_url", url() + "/images/" + account.screenName + "_normal.png");
        user.addProperty("profile_image_url_https", url() + "/images/" + account.screenName + "_normal.png");
        // Every account's created_at is the fixed epoch moment, Thu Jan 01 00:00:00 +0000 1970,
        // rather than the account's own creation date as Twitter gives it.
        user.addProperty("created_at", date(new Date(0)));
        user.addProperty("statuses_count", tweetsBy(account).size());
        return user;
    }

    private JsonObject status(Tweet tweet) {
        JsonObject status = new JsonObject();
        status.addProperty("id", tweet.id);
        status.addProperty("id_str", String.valueOf(tweet.id));
        status.addProperty("text", tweet.text);
        status.addProperty("created_at", date(tweet.createdAt));
        // The source is always the plain word web, where Twitter gives the posting client as an
        // HTML link.
        status.addProperty("source", "web");
        // Here retweeted is true when this tweet is itself a retweet; on Twitter the field says
        // whether the authenticating user has retweeted the tweet, so the same tweet can read
        // differently to different callers.
        status.addProperty("retweeted", tweet.retweeted != null);
        status.add("user", user(tweet.author));
        if (tweet.retweeted != null) status.add("retweeted_status", status(tweet.retweeted));
        return status;
    }

    private static String errors(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonArray list = new JsonArray();
        list.add(error);
        JsonObject errors = new JsonObject();
        errors.add("errors", list);
        return errors.toString();
    }

    /** The oauth_* parameters of an OAuth Authorization header. */
    private static Map<String, String> oauthParams(String header) {
        Map<String, String> params = new LinkedHashMap<>();
        if (header == null || !header.startsWith("OAuth ")) return params;
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
        while (m.find()) params.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
        return params;
    }
}
