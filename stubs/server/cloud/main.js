// Stand-in cloud code: plain stand-ins for the cloud functions the app calls on its hosted backend
// (login_v2, logout_v2_0, isPremium_v2, savePremium, uploadData_v2_0, restorePinCode,
// setAnalyticsParams). Each does the plain work its caller reads back; it sends no mail and sells
// nothing: restorePinCode records the mail in the SentMail class, and premium is granted only for
// purchases test code registered with the master key (see savePremium).
'use strict';

const crypto = require('crypto');
const oauth = require('../oauth');

// Error code the app (OAuthTask.DEAD_TOKEN) reads as "the Google token is dead".
const DEAD_TOKEN = 112;
// The sync API version this stand-in speaks (SyncAdapter.PARSE_API_VERSION).
const API_VERSION = 5;

// Upload keys of uploadData_v2_0 and the classes they are stored in (getObjectName of the models).
const CLASSES = {
  apps: 'App_2',
  categories: 'CategoryBlock_2',
  devices: 'DeviceState_2',
  places: 'Place'
};
// Keys Parse keeps for itself; the uploaded copies carry the device's own values under them.
const RESERVED = ['objectId', 'createdAt', 'updatedAt', 'ACL'];

function userACL(user) {
  const acl = new Parse.ACL();
  acl.setReadAccess(user, true);
  acl.setWriteAccess(user, true);
  return acl;
}

// A query on a class or field the database does not have yet fails on PostgreSQL; such a query
// can only find nothing.
async function hasFields(className, fields) {
  try {
    const schema = await new Parse.Schema(className).get();
    return fields.every((f) => schema.fields[f] !== undefined);
  } catch (e) {
    return false;
  }
}

// ---- login_v2 ------------------------------------------------------------------------------
// params: token (Google access token), deviceId, cleardata, clientPremiumVersion, orderId?
// answer: { email, password, isNew, isPremium: false }
Parse.Cloud.define('login_v2', async (request) => {
  const email = oauth.emailForAccessToken(request.params.token);
  if (!email) {
    throw new Parse.Error(DEAD_TOKEN, 'Google token is not valid');
  }

  let user = await new Parse.Query(Parse.User).equalTo('username', email).first({ useMasterKey: true });
  // The password of each user login_v2 made is kept in a class only the master key can read.
  let login = user && await new Parse.Query('StandInLogin').equalTo('user', user).first({ useMasterKey: true });
  const isNew = !user;
  if (!login) {
    const password = crypto.randomBytes(16).toString('hex');
    if (isNew) {
      user = new Parse.User();
      user.set('username', email);
      user.set('email', email);
      user.set('isPremium', false);
    }
    user.set('password', password);
    await user.save(null, { useMasterKey: true });
    login = new Parse.Object('StandInLogin');
    login.set('user', user);
    login.set('password', password);
    login.setACL(new Parse.ACL());
    await login.save(null, { useMasterKey: true });
  }
  return { email: email, password: login.get('password'), isNew: isNew, isPremium: false };
});

// ---- logout_v2_0 ---------------------------------------------------------------------------
// params: deviceId. Ends the calling user's session on this device (the session of the request
// and any other session of the user from the same installation). answer: { success: true }
Parse.Cloud.define('logout_v2_0', async (request) => {
  const user = request.user;
  const token = user.getSessionToken();
  const q = Parse.Query.or(
    new Parse.Query(Parse.Session).equalTo('sessionToken', token),
    new Parse.Query(Parse.Session).equalTo('installationId', request.installationId || '-')
  );
  q.equalTo('user', user);
  const sessions = await q.find({ useMasterKey: true });
  await Parse.Object.destroyAll(sessions, { useMasterKey: true });
  return { success: true };
}, { requireUser: true });

// ---- isPremium_v2 --------------------------------------------------------------------------
// params: deviceId, clientPremiumVersion, orderId?, ignoreTrial?, isTrial?
// Premium is a purchase; nothing is sold here, so the answer is always: { isPremium: false }
Parse.Cloud.define('isPremium_v2', async () => {
  return { isPremium: false };
});

// ---- savePremium ---------------------------------------------------------------------------
// params: deviceId, clientPremiumVersion, payload, buyTime, productId, orderId, token (a purchase
// the billing stand-in reported as owned).
// Part of the billing stand-in, which answers unpaid. The only paid purchases are the ones test
// code registers in the class StandInPaidPurchase (orderId, productId, token), which only the
// master key (env MASTER_KEY of index.js, default 'stand-in-master-key') may write: the beforeSave
// below refuses every other save. A purchase matching a registered row on all three is accepted
// when it is a time-limit unlock (productId ending in _unlock_time_limits): answer
// { success: true, isPremium: true }, and the app keeps the unlock itself (UnlimitedPref).
// A subscription would need a premium record signed with the backend's private key, which is not
// here (and none is made), so it is refused like any other purchase: { success: false, isPremium: false }.
Parse.Cloud.beforeSave('StandInPaidPurchase', (request) => {
  if (!request.master) {
    throw new Parse.Error(Parse.Error.OPERATION_FORBIDDEN, 'StandInPaidPurchase is written with the master key only');
  }
});

Parse.Cloud.define('savePremium', async (request) => {
  const p = request.params;
  const isUnlock = /_unlock_time_limits$/.test(String(p.productId || ''));
  if (!isUnlock || !p.orderId || !p.token || !(await hasFields('StandInPaidPurchase', ['orderId', 'productId', 'token']))) {
    return { success: false, isPremium: false };
  }
  const paid = await new Parse.Query('StandInPaidPurchase')
    .equalTo('orderId', String(p.orderId))
    .equalTo('productId', String(p.productId))
    .equalTo('token', String(p.token))
    .first({ useMasterKey: true });
  return paid ? { success: true, isPremium: true } : { success: false, isPremium: false };
});

// ---- restorePinCode ------------------------------------------------------------------------
// params: email, pin, locale. Records the mail it would send (class SentMail, read through
// GET /stub/mails). answer: { success: true }; an empty email is an error.
Parse.Cloud.define('restorePinCode', async (request) => {
  const email = (request.params.email || '').trim();
  if (!email) {
    throw new Parse.Error(Parse.Error.EMAIL_MISSING, 'email is empty');
  }
  const mail = new Parse.Object('SentMail');
  mail.set('to', email);
  mail.set('pin', String(request.params.pin || ''));
  mail.set('locale', String(request.params.locale || ''));
  mail.set('subject', 'PIN code');
  mail.set('text', 'Your new PIN code: ' + (request.params.pin || ''));
  mail.setACL(new Parse.ACL());
  await mail.save(null, { useMasterKey: true });
  return { success: true };
});

// ---- setAnalyticsParams --------------------------------------------------------------------
// params: analyticsParams (object). Stored on the calling user under analyticsParams.
// answer: { success: true }
Parse.Cloud.define('setAnalyticsParams', async (request) => {
  const user = request.user;
  user.set('analyticsParams', request.params.analyticsParams || {});
  await user.save(null, { useMasterKey: true });
  return { success: true };
}, { requireUser: true });

// ---- uploadData_v2_0 -----------------------------------------------------------------------
// params: apps, categories, devices, places (arrays of the device's dirty rows, local _id under
// appId / categoryId / deviceStateId / placeId), deviceID [{deviceID, installationId}],
// api_version [{api_version}].
// Stores each row as a Parse object of the user (class per CLASSES, is_dirty false, user ACL; apps,
// categories and places point at the device's DeviceState_2 under deviceId) and answers:
//   needToUpdate                    true when the app's API version is older than this one's
//   syncCompleted                   the stored objects, in the order apps, categories, devices, places
//   deletedApps                     local ids (appId) of this device's apps removed on the server
//                                   (isRemovedFromRemoteControl true); those objects are deleted
//   updatedOnServerSideApps / ...Categories / ...DeviceState / ...Places
//                                   this device's objects changed on the server (is_dirty true)
Parse.Cloud.define('uploadData_v2_0', async (request) => {
  const p = request.params;
  const opts = { sessionToken: request.user.getSessionToken() };
  const version = (p.api_version && p.api_version[0] && p.api_version[0].api_version) || 0;
  if (version < API_VERSION) {
    return { needToUpdate: true };
  }
  const deviceId = p.deviceID && p.deviceID[0] && p.deviceID[0].deviceID;

  const store = async (className, rows) => {
    const saved = [];
    for (const row of rows || []) {
      let obj = null;
      if (row.objectId) {
        obj = await new Parse.Query(className).get(row.objectId, opts).catch(() => null);
      }
      if (!obj) obj = new Parse.Object(className);
      for (const key of Object.keys(row)) {
        if (RESERVED.indexOf(key) < 0) obj.set(key, row[key]);
      }
      obj.set('is_dirty', false);
      obj.setACL(userACL(request.user));
      saved.push(obj);
    }
    return saved;
  };

  // The device first, so the other rows can point at it.
  const devices = await store(CLASSES.devices, p.devices);
  if (devices.length) await Parse.Object.saveAll(devices, opts);
  const device = devices.find((d) => d.get('deviceId') === deviceId) ||
    await new Parse.Query(CLASSES.devices).equalTo('deviceId', deviceId).descending('updatedAt').first(opts);

  const apps = await store(CLASSES.apps, p.apps);
  const categories = await store(CLASSES.categories, p.categories);
  const places = await store(CLASSES.places, p.places);
  const others = apps.concat(categories, places);
  if (device) others.forEach((o) => o.set('deviceId', Parse.Object.extend(CLASSES.devices).createWithoutData(device.id)));
  if (others.length) await Parse.Object.saveAll(others, opts);

  const ofDevice = (className) => {
    const q = new Parse.Query(className);
    if (className === CLASSES.devices) q.equalTo('deviceId', deviceId);
    else q.equalTo('deviceId', device || null);
    return q.limit(1000);
  };

  let deletedApps = [];
  if (device && await hasFields(CLASSES.apps, ['deviceId', 'isRemovedFromRemoteControl'])) {
    const removed = await ofDevice(CLASSES.apps).equalTo('isRemovedFromRemoteControl', true).find(opts);
    deletedApps = removed.map((a) => a.get('appId'));
    if (removed.length) await Parse.Object.destroyAll(removed, opts);
  }

  const changed = async (className) =>
    ((className !== CLASSES.devices && !device) || !(await hasFields(className, ['deviceId', 'is_dirty']))) ? []
      : ofDevice(className).equalTo('is_dirty', true).find(opts);

  return {
    needToUpdate: false,
    syncCompleted: apps.concat(categories, devices, places),
    deletedApps: deletedApps,
    updatedOnServerSideApps: await changed(CLASSES.apps),
    updatedOnServerSideCategories: await changed(CLASSES.categories),
    updatedOnServerSideDeviceState: await changed(CLASSES.devices),
    updatedOnServerSidePlaces: await changed(CLASSES.places)
  };
}, { requireUser: true });
