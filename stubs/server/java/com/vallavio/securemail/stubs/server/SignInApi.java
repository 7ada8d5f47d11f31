// Stand-in for the Microsoft sign-in service (Azure AD OAuth 2.0, v1 endpoints) at
// https://login.microsoftonline.com/: the authorize page, where a seed Exchange user signs in with
// email and password and is sent back to the app's redirect_uri with a code, and the token
// endpoint, which exchanges a code or a refresh token for access_token, refresh_token and
// expires_in. The tokens it issues are the Bearer tokens the Exchange stand-in accepts. Test use only.
package com.vallavio.securemail.stubs.server;

import com.google.gson.JsonObject;
import com.vallavio.securemail.stubs.server.ExchangeState.Account;
import com.vallavio.securemail.stubs.server.ExchangeState.Grant;
import com.vallavio.securemail.stubs.server.StandInServer.Call;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * GET /common/oauth2/authorize shows the sign-in form (hidden ctx, login, passwd), which posts to
 * /common/login; a right password answers 303 to redirect_uri?code=...(&amp;state=...). POST
 * /common/oauth2/token takes grant_type authorization_code (code, redirect_uri, client_id) or
 * refresh_token; errors are HTTP 400 with {"error", "error_description"}.
 */
final class SignInApi implements StandInServer.Handler {

    private final ExchangeState state;

    SignInApi(ExchangeState state) {
        this.state = state;
    }

    @Override
    public void handle(Call c) throws IOException {
        if (c.path.equals("/common/oauth2/authorize") && "GET".equals(c.method)) {
            authorize(c);
        } else if (c.path.equals("/common/login") && "POST".equals(c.method)) {
            login(c);
        } else if (c.path.equals("/common/oauth2/token") && "POST".equals(c.method)) {
            token(c);
        }
    }

    private void authorize(Call c) throws IOException {
        Map<String, String> q = c.form();
        String clientId = q.getOrDefault("client_id", "");
        String redirect = q.getOrDefault("redirect_uri", "");
        // Only the shape of the request is checked here: any non-empty client_id and any https
        // redirect_uri are accepted. The Microsoft service also rejects an app id it does not know
        // and a redirect_uri that is not registered for that app.
        if (!"code".equals(q.get("response_type")) || clientId.isEmpty() || !redirect.startsWith("https://")) {
            c.html(400, page("Sign in", "<p>AADSTS900144: The request must contain client_id, an https redirect_uri and"
                    + " response_type=code.</p>"));
            return;
        }
        String ctx = state.startSignIn(clientId, redirect, q.get("state"), q.getOrDefault("resource", ""));
        String hint = q.getOrDefault("login_hint", q.getOrDefault("username", ""));
        c.html(200, form(ctx, hint, ""));
    }

    private void login(Call c) throws IOException {
        Map<String, String> f = c.form();
        String ctx = f.getOrDefault("ctx", "");
        Grant pending = state.signIn(ctx);
        if (pending == null) {
            c.html(400, page("Sign in", "<p>AADSTS90014: The sign-in session has expired. Start again.</p>"));
            return;
        }
        Account a = state.authenticate(f.get("login"), f.get("passwd"));
        if (a == null || !a.email.equalsIgnoreCase(f.get("login"))) {
            c.html(200, form(ctx, f.getOrDefault("login", ""), "Your account or password is incorrect."));
            return;
        }
        String code = state.issueCode(ctx, a);
        String sep = pending.redirectUri.contains("?") ? "&" : "?";
        String location = pending.redirectUri + sep + "code=" + enc(code)
                + (pending.state != null ? "&state=" + enc(pending.state) : "") + "&session_state=" + enc(ExchangeState.newId("s"));
        c.redirect(location);
    }

    private void token(Call c) throws IOException {
        Map<String, String> f = c.form();
        String grantType = f.getOrDefault("grant_type", "");
        Grant g;
        if ("authorization_code".equals(grantType)) {
            g = state.redeemCode(f.get("code"), f.getOrDefault("redirect_uri", ""));
            if (g != null && !g.clientId.equals(f.get("client_id"))) {
                g = null;
            }
        } else if ("refresh_token".equals(grantType)) {
            g = state.redeemRefreshToken(f.get("refresh_token"));
        } else {
            error(c, "unsupported_grant_type", "AADSTS70003: The app requested an unsupported grant type '" + grantType + "'.");
            return;
        }
        if (g == null) {
            error(c, "invalid_grant", "AADSTS70000: The provided authorization code or refresh token is invalid, used or expired.");
            return;
        }
        String[] tokens = state.issueTokens(g);
        long now = System.currentTimeMillis() / 1000;
        JsonObject o = new JsonObject();
        o.addProperty("token_type", "Bearer");
        o.addProperty("scope", "Mail.Send Mail.ReadWrite Mail.Read EWS.AccessAsUser.All");
        // expires_in, expires_on and not_before are JSON numbers here, while the v1 token endpoint
        // of the Microsoft service sends them as strings of digits.
        o.addProperty("expires_in", ExchangeState.TOKEN_LIFETIME_S);
        o.addProperty("expires_on", now + ExchangeState.TOKEN_LIFETIME_S);
        o.addProperty("not_before", now);
        o.addProperty("resource", g.resource.isEmpty() ? "https://outlook.office365.com/" : g.resource);
        o.addProperty("access_token", tokens[0]);
        o.addProperty("refresh_token", tokens[1]);
        c.json(o);
    }

    private static void error(Call c, String error, String description) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("error_description", description);
        c.send(400, "application/json; charset=utf-8", StandInServer.GSON.toJson(o).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private static String form(String ctx, String login, String error) {
        return page("Sign in to your account", (error.isEmpty() ? "" : "<p class=\"error\">" + ExchangeApi.esc(error) + "</p>")
                + "<form method=\"post\" action=\"/common/login\">"
                + "<input type=\"hidden\" name=\"ctx\" value=\"" + ExchangeApi.esc(ctx) + "\">"
                + "<input type=\"email\" name=\"login\" placeholder=\"Email\" value=\"" + ExchangeApi.esc(login) + "\">"
                + "<input type=\"password\" name=\"passwd\" placeholder=\"Password\">"
                + "<input type=\"submit\" value=\"Sign in\"></form>");
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
