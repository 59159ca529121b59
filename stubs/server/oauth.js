// Stand-in for Google's OAuth 2 endpoints (authorize, token, userinfo), used by the app's sign-in
// (OAuthGoogleActivity, OAuthTask) on this machine. Not Google: it signs in nobody, it issues codes
// and tokens for the email it is given (login_hint / email on authorize) or a fixed stand-in address,
// and checks the client id, codes and tokens it issued. State lives in memory.
'use strict';

const crypto = require('crypto');
const express = require('express');

const CLIENT_ID = process.env.GOOGLE_CLIENT_ID || 'YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com';
const DEFAULT_EMAIL = process.env.STANDIN_EMAIL || 'child.parent@example.test';
const TOKEN_LIFETIME = 3600; // seconds

const codes = new Map();         // code -> { email, clientId, redirectUri }
const accessTokens = new Map();  // access token -> { email, expiresAt }
const refreshTokens = new Map(); // refresh token -> { email }

// Google client ids end in ".apps.googleusercontent.com"; the app sends the id with that ending on
// authorize and without it on the token exchange, so both forms name the same client.
function sameClient(id) {
  const bare = (s) => String(s || '').replace(/\.apps\.googleusercontent\.com$/, '');
  return !!id && bare(id) === bare(CLIENT_ID);
}

function newToken(prefix) {
  return prefix + crypto.randomBytes(24).toString('hex');
}

function issueAccessToken(email) {
  const token = newToken('ya29.');
  accessTokens.set(token, { email, expiresAt: Date.now() + TOKEN_LIFETIME * 1000 });
  return token;
}

// The email the access token was issued for, or null for an unknown or expired token.
function emailForAccessToken(token) {
  const entry = accessTokens.get(token);
  if (!entry) return null;
  if (entry.expiresAt < Date.now()) {
    accessTokens.delete(token);
    return null;
  }
  return entry.email;
}

function idToken(email) {
  const b64 = (o) => Buffer.from(JSON.stringify(o)).toString('base64url');
  const now = Math.floor(Date.now() / 1000);
  return b64({ alg: 'none', typ: 'JWT' }) + '.' +
    b64({ iss: 'oauth-stand-in', aud: CLIENT_ID, sub: userId(email), email, email_verified: true, iat: now, exp: now + TOKEN_LIFETIME }) + '.';
}

function userId(email) {
  return String(parseInt(crypto.createHash('sha1').update(email).digest('hex').slice(0, 12), 16));
}

const router = express.Router();

// GET /o/oauth2/auth?client_id&response_type=code&scope&redirect_uri[&state][&login_hint|&email]
router.get('/o/oauth2/auth', (req, res) => {
  const q = req.query;
  if (!sameClient(q.client_id)) {
    return res.status(400).type('text').send('Error 401: invalid_client\nThe OAuth client was not found.');
  }
  if (!q.redirect_uri) {
    return res.status(400).type('text').send('Error 400: invalid_request\nMissing required parameter: redirect_uri');
  }
  const sep = q.redirect_uri.indexOf('?') >= 0 ? '&' : '?';
  const state = q.state ? '&state=' + encodeURIComponent(q.state) : '';
  if (q.response_type !== 'code') {
    return res.redirect(302, q.redirect_uri + sep + 'error=unsupported_response_type' + state);
  }
  const code = newToken('4/');
  codes.set(code, { email: q.login_hint || q.email || DEFAULT_EMAIL, clientId: q.client_id, redirectUri: q.redirect_uri });
  res.redirect(302, q.redirect_uri + sep + 'code=' + encodeURIComponent(code) + state);
});

// POST /o/oauth2/token (form): grant_type=authorization_code (client_id, code, redirect_uri)
// or grant_type=refresh_token (client_id, refresh_token).
router.post('/o/oauth2/token', express.urlencoded({ extended: false }), (req, res) => {
  const b = req.body || {};
  if (!sameClient(b.client_id)) {
    return res.status(401).json({ error: 'invalid_client', error_description: 'The OAuth client was not found.' });
  }
  if (b.grant_type === 'authorization_code') {
    const entry = codes.get(b.code);
    if (!entry || (b.redirect_uri && b.redirect_uri !== entry.redirectUri)) {
      return res.status(400).json({ error: 'invalid_grant', error_description: 'Malformed auth code.' });
    }
    codes.delete(b.code);
    const refresh = newToken('1//');
    refreshTokens.set(refresh, { email: entry.email });
    return res.json({
      access_token: issueAccessToken(entry.email),
      expires_in: TOKEN_LIFETIME,
      refresh_token: refresh,
      scope: 'email',
      token_type: 'Bearer',
      id_token: idToken(entry.email)
    });
  }
  if (b.grant_type === 'refresh_token') {
    const entry = refreshTokens.get(b.refresh_token);
    if (!entry) {
      return res.status(400).json({ error: 'invalid_grant', error_description: 'Bad Request' });
    }
    return res.json({
      access_token: issueAccessToken(entry.email),
      expires_in: TOKEN_LIFETIME,
      scope: 'email',
      token_type: 'Bearer',
      id_token: idToken(entry.email)
    });
  }
  res.status(400).json({ error: 'unsupported_grant_type' });
});

// GET /oauth2/v1/userinfo?access_token=... (or Authorization: Bearer ...)
router.get('/oauth2/v1/userinfo', (req, res) => {
  let token = req.query.access_token;
  const auth = req.get('authorization');
  if (!token && auth && auth.startsWith('Bearer ')) token = auth.slice(7);
  const email = emailForAccessToken(token);
  if (!email) {
    return res.status(401).json({ error: { code: 401, message: 'Invalid Credentials', status: 'UNAUTHENTICATED' } });
  }
  res.json({ id: userId(email), email, verified_email: true });
});

module.exports = { router, emailForAccessToken };
