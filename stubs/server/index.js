// Stand-in for the app's backend, for local runs and tests only. It replaces the hosted Parse
// backend (users, sessions, objects, files, installations and the cloud functions in
// cloud/main.js) with parse-server over a local PostgreSQL, and Google's OAuth endpoints with the
// plain stand-in in oauth.js. It listens on 127.0.0.1 only.
//
// Routes (port 1337, env PORT):
//   /parse/...              Parse REST API (appId / clientKey of the app, see below)
//   /o/oauth2/auth          OAuth authorize stand-in (redirects to redirect_uri with a code)
//   /o/oauth2/token         OAuth token stand-in
//   /oauth2/v1/userinfo     OAuth userinfo stand-in
//   GET /stub/mails         mails restorePinCode would have sent, oldest first (?to=address filters)
//   POST /track, /engage    analytics (Mixpanel) stand-in: accepts and answers "1"
'use strict';

const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const oauth = require('./oauth');

const PORT = parseInt(process.env.PORT || '1337', 10);
const HOST = '127.0.0.1';

// Constants.PARSE_APP_ID / Constants.PARSE_CLIENT_ID of the app.
const APP_ID = 'YOUR_PARSE_APP_ID';
const CLIENT_KEY = 'YOUR_PARSE_CLIENT_ID';
const MASTER_KEY = process.env.MASTER_KEY || 'stand-in-master-key';

async function main() {
  const app = express();

  const parseServer = new ParseServer({
    appId: APP_ID,
    clientKey: CLIENT_KEY,
    masterKey: MASTER_KEY,
    databaseURI: process.env.DATABASE_URI || 'postgres://kidslauncher:kidslauncher@127.0.0.1:5432/kidslauncher',
    serverURL: 'http://' + HOST + ':' + PORT + '/parse',
    cloud: path.join(__dirname, 'cloud', 'main.js'),
    // Files go under ./files (relative to the working directory, which start.sh sets to this folder).
    filesAdapter: new FSFilesAdapter(),
    allowClientClassCreation: true,
    enableInsecureAuthAdapters: false,
    encodeParseObjectInCloudFunction: true,
    logLevel: process.env.LOG_LEVEL || 'warn'
  });
  await parseServer.start();
  app.use('/parse', parseServer.app);

  app.use(oauth.router);

  app.get('/stub/mails', async (req, res) => {
    try {
      const q = new global.Parse.Query('SentMail');
      if (req.query.to) q.equalTo('to', String(req.query.to));
      q.ascending('createdAt');
      q.limit(1000);
      const mails = await q.find({ useMasterKey: true });
      res.json(mails.map((m) => ({
        to: m.get('to'), pin: m.get('pin'), locale: m.get('locale'),
        subject: m.get('subject'), text: m.get('text'), sentAt: m.createdAt.toISOString()
      })));
    } catch (e) {
      res.status(500).json({ error: String(e && e.message || e) });
    }
  });

  // Analytics stand-in: the analytics library posts form data to these; nothing is kept.
  const accept = (req, res) => res.type('text').send('1');
  app.post('/track', accept);
  app.post('/engage', accept);

  app.listen(PORT, HOST, () => {
    console.log('backend stand-in listening on http://' + HOST + ':' + PORT);
  });
}

main().catch((e) => {
  console.error(e);
  process.exit(1);
});
