// Stand-in of the app's backend, not the real server: a small local server for the tests and the
// start command. REST under /api/, the socket.io rooms (auction and shop on "/", tickets on
// "/tickets"), files and pages outside /api/; in-memory state seeded from seed.json; the one-time
// codes that the real backend would send by SMS or e-mail are printed on this console.
// Run: node stubs/backend/server.js [port]   (port 0 picks a free one; the first line says which)
'use strict';

const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const { Server } = require('socket.io');

const ACCESS_TTL_MS = Number(process.env.ACCESS_TTL_SEC || 900) * 1000;
const REFRESH_TTL_MS = 30 * 24 * 3600 * 1000;
// A rotated refresh token still works this long, so parallel refreshes of one client all succeed.
const REFRESH_GRACE_MS = 60 * 1000;

class HttpError extends Error {
  constructor(status, messageFa, code, message) {
    super(message || messageFa || String(status));
    this.status = status;
    this.body = { statusCode: status, message: message || messageFa || 'Error' };
    if (messageFa) this.body.messageFa = messageFa;
    if (code != null) this.body.code = code;
  }
}

/** Throws the error shape that data/ApiErrors.kt reads. */
function fail(status, messageFa, code, message) {
  throw new HttpError(status, messageFa, code, message);
}

/** A reply that is not JSON (a page, a file). */
class Raw {
  constructor(status, type, body) { this.status = status; this.type = type; this.body = body; }
}

const toLatin = (s) => String(s == null ? '' : s)
  .replace(/[۰-۹]/g, (d) => String(d.charCodeAt(0) - 0x06f0))
  .replace(/[٠-٩]/g, (d) => String(d.charCodeAt(0) - 0x0660));

const app = {
  seed: JSON.parse(fs.readFileSync(path.join(__dirname, 'seed.json'), 'utf8')),
  boot: Date.now(),
  now: () => Date.now(),
  base: '',
  io: null,
  routes: [],
  onStart: [],
  users: [],
  HttpError,
  Raw,
  fail,
  toLatin,
  seq: 1000,
  nextId(prefix = '') { this.seq += 1; return prefix + this.seq; },
  random(bytes = 16) { return crypto.randomBytes(bytes).toString('hex'); },

  /** Registers a handler; {name} segments become req.params. auth: 'required' | 'optional' | 'none'. */
  route(method, pattern, handler, auth = 'none') {
    const keys = [];
    const re = new RegExp('^' + pattern.replace(/\{(\w+)\}/g, (_, k) => { keys.push(k); return '([^/]+)'; }) + '$');
    this.routes.push({ method, re, keys, handler, auth });
  },
  /** A REST route under /api/; signed in unless auth says otherwise. */
  api(method, pattern, handler, auth = 'required') { this.route(method, '/api/' + pattern, handler, auth); },

  userById(id) { return this.users.find((u) => u.id === id); },
  findUser(identifier) {
    const key = normalizeIdentifier(identifier);
    return this.users.find((u) => u.email === key || u.mobile === key);
  },
  /** Absolute URL on this server for a path such as /files/x.png. */
  url(p) { return p && p.startsWith('/') ? this.base + p : p; },
};

// ---------------------------------------------------------------- identifiers and users

function normalizeIdentifier(raw) {
  const s = toLatin(raw).trim();
  return s.includes('@') ? s.toLowerCase() : s.replace(/\D/g, '');
}

const isEmail = (s) => /^[^\s@]+@[^\s@]+\.[^\s@]+$/.test(s);
const isMobile = (s) => /^09\d{9}$/.test(s);

function hashPassword(password, salt = app.random(8)) {
  return salt + ':' + crypto.scryptSync(String(password), salt, 32).toString('hex');
}

function passwordMatches(user, password) {
  if (!user.password) return false;
  const [salt] = user.password.split(':');
  return hashPassword(password, salt) === user.password;
}
app.hashPassword = hashPassword;
app.passwordMatches = passwordMatches;

function createUser(identifier, fields = {}) {
  const user = {
    id: app.nextId('u'),
    email: isEmail(identifier) ? identifier : '',
    mobile: isMobile(identifier) ? identifier : null,
    name: null,
    role: 'user',
    firstName: null,
    lastName: null,
    nationalId: null,
    birthDate: null,
    kycVerified: false,
    inviteCode: app.random(4),
    invitedBy: null,
    notifyChannel: isEmail(identifier) ? 'email' : 'sms',
    onboardingStep: 0,
    interests: [],
    totalSpend: 0,
    createdAt: app.now(),
    ...fields,
  };
  app.users.push(user);
  for (const hook of app.onUserCreated) hook(user);
  return user;
}
app.createUser = createUser;
/** Areas add per-user state here (a wallet, a referral link, ...). */
app.onUserCreated = [];

function inviterOf(code) {
  const c = String(code || '').trim().toLowerCase();
  return c ? app.users.find((u) => u.inviteCode === c) || null : null;
}

// ---------------------------------------------------------------- tokens

const accessTokens = new Map(); // token -> { userId, expires, refresh }
const refreshTokens = new Map(); // token -> { userId, expires }

function issueTokens(user) {
  const refresh = 'rt_' + app.random();
  const access = 'at_' + app.random();
  refreshTokens.set(refresh, { userId: user.id, expires: app.now() + REFRESH_TTL_MS });
  accessTokens.set(access, { userId: user.id, expires: app.now() + ACCESS_TTL_MS, refresh });
  return { accessToken: access, refreshToken: refresh };
}

function authResponse(user, isNew) {
  return { ...issueTokens(user), user: publicUser(user), isNew };
}

function publicUser(u) {
  return { id: u.id, email: u.email || '', name: displayName(u), role: u.role };
}

function displayName(u) {
  const full = [u.firstName, u.lastName].filter(Boolean).join(' ').trim();
  return full || u.name || null;
}
app.displayName = displayName;

/** The user of a bearer token, null without one; throws 401 when it is unknown or expired. */
function userOfRequest(req) {
  const header = req.headers.authorization || '';
  const token = header.startsWith('Bearer ') ? header.slice(7).trim() : '';
  if (!token) return null;
  const entry = accessTokens.get(token);
  if (!entry || entry.expires < app.now()) fail(401, null, null, 'Unauthorized');
  return app.userById(entry.userId) || fail(401, null, null, 'Unauthorized');
}
app.userOfToken = (token) => {
  const entry = accessTokens.get(token || '');
  return entry && entry.expires >= app.now() ? app.userById(entry.userId) : null;
};

// ---------------------------------------------------------------- profile and level

function levelOf(user) {
  const levels = app.seed.levels;
  const spend = user.totalSpend || 0;
  let index = 0;
  levels.forEach((l, i) => { if (spend >= l.minSpend) index = i; });
  const level = levels[index];
  const next = levels[index + 1];
  const progress = next ? Math.min(1, (spend - level.minSpend) / (next.minSpend - level.minSpend)) : 1;
  return {
    key: level.key, name: level.name, rank: index + 1, totalSpend: spend,
    nextName: next ? next.name : null, nextMinSpend: next ? next.minSpend : null, progress,
  };
}

/** Gregorian yyyy-mm-dd to the Solar Hijri "yyyy/mm/dd" in which the app shows a birth date. */
function jalaliOf(iso) {
  const m = /^(\d{4})-(\d{2})-(\d{2})$/.exec(iso || '');
  if (!m) return iso;
  const [gy, gm, gd] = [+m[1], +m[2], +m[3]];
  const before = [0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334];
  let jy = gy <= 1600 ? 0 : 979;
  const gy2 = gy - (gy <= 1600 ? 621 : 1600);
  const leapYears = gm > 2 ? gy2 + 1 : gy2;
  let days = 365 * gy2 + Math.floor((leapYears + 3) / 4) - Math.floor((leapYears + 99) / 100)
    + Math.floor((leapYears + 399) / 400) - 80 + gd + before[gm - 1];
  jy += 33 * Math.floor(days / 12053);
  days %= 12053;
  jy += 4 * Math.floor(days / 1461);
  days %= 1461;
  if (days > 365) { jy += Math.floor((days - 1) / 365); days = (days - 1) % 365; }
  const jm = days < 186 ? 1 + Math.floor(days / 31) : 7 + Math.floor((days - 186) / 30);
  const jd = days < 186 ? 1 + (days % 31) : 1 + ((days - 186) % 30);
  return `${jy}/${String(jm).padStart(2, '0')}/${String(jd).padStart(2, '0')}`;
}

function profileOf(u) {
  return {
    id: u.id, email: u.email || '', name: displayName(u), role: u.role,
    firstName: u.firstName, lastName: u.lastName, mobile: u.mobile,
    nationalId: u.nationalId, birthDate: u.birthDate && jalaliOf(u.birthDate), kycVerified: u.kycVerified,
    inviteCode: u.inviteCode, notifyChannel: u.notifyChannel, onboardingStep: u.onboardingStep,
    interests: u.interests, level: levelOf(u),
  };
}
app.profileOf = profileOf;

/** Iranian national code: 10 digits, not all the same, with its check digit. */
function validNationalId(code) {
  if (!/^\d{10}$/.test(code) || /^(\d)\1{9}$/.test(code)) return false;
  const sum = [...code.slice(0, 9)].reduce((s, d, i) => s + Number(d) * (10 - i), 0) % 11;
  const check = Number(code[9]);
  return sum < 2 ? check === sum : check === 11 - sum;
}

/** A real Gregorian yyyy-mm-dd day, not in the future. */
function validBirthDate(date) {
  const m = /^(\d{4})-(\d{2})-(\d{2})$/.exec(date || '');
  if (!m) return false;
  const d = new Date(Date.UTC(+m[1], +m[2] - 1, +m[3]));
  return d.getUTCMonth() === +m[2] - 1 && d.getTime() <= app.now() && +m[1] >= 1900;
}

function updateKyc(u) {
  u.kycVerified = !!(u.nationalId && u.birthDate && validNationalId(u.nationalId) && validBirthDate(u.birthDate));
}

// ---------------------------------------------------------------- auth routes

const otps = new Map(); // identifier -> { code, expires, sentAt, tries }
const OTP_RETRY_SEC = 60;

function requireIdentifier(raw) {
  const id = normalizeIdentifier(raw);
  if (!isEmail(id) && !isMobile(id)) fail(400, 'ایمیل یا شماره موبایل معتبر وارد کنید');
  return id;
}

function mask(id) {
  if (isMobile(id)) return id.slice(0, 4) + '***' + id.slice(-4);
  const [name, domain] = id.split('@');
  return name.slice(0, 2) + '***@' + domain;
}

/** Sends a one-time code: this stand-in prints it where the SMS or e-mail would go. */
function sendCode(purpose, target) {
  const code = String(crypto.randomInt(0, 100000)).padStart(5, '0');
  console.log(`[code] ${purpose} ${target} ${code}`);
  return code;
}
app.sendCode = sendCode;
app.mask = mask;

app.api('POST', 'auth/otp/request', (req) => {
  const id = requireIdentifier(req.body.identifier);
  const last = otps.get(id);
  if (last && app.now() - last.sentAt < OTP_RETRY_SEC * 1000) {
    const wait = Math.ceil((OTP_RETRY_SEC * 1000 - (app.now() - last.sentAt)) / 1000);
    fail(429, `لطفاً ${wait} ثانیه دیگر دوباره تلاش کنید`);
  }
  otps.set(id, { code: sendCode('otp', id), expires: app.now() + 120000, sentAt: app.now(), tries: 0 });
  return { channel: isMobile(id) ? 'sms' : 'email', masked: mask(id), retryAfterSeconds: OTP_RETRY_SEC };
}, 'none');

app.api('POST', 'auth/otp/verify', (req) => {
  const id = requireIdentifier(req.body.identifier);
  const entry = otps.get(id);
  if (!entry || entry.expires < app.now()) fail(400, 'کد منقضی شده است. دوباره درخواست کنید');
  if (toLatin(req.body.code).trim() !== entry.code) {
    entry.tries += 1;
    if (entry.tries >= 5) otps.delete(id);
    fail(400, 'کد وارد شده نادرست است');
  }
  otps.delete(id);
  let user = app.findUser(id);
  const isNew = !user;
  if (!user) user = createUser(id, { invitedBy: (inviterOf(req.body.inviteCode) || {}).id || null });
  return authResponse(user, isNew);
}, 'none');

app.api('POST', 'auth/register', (req) => {
  const id = requireIdentifier(req.body.email);
  const password = String(req.body.password || '');
  if (password.length < 8) fail(400, 'رمز عبور باید دست‌کم ۸ نویسه باشد');
  if (app.findUser(id)) fail(409, 'این حساب قبلاً ثبت شده است؛ وارد شوید');
  const user = createUser(id, {
    password: hashPassword(password),
    name: req.body.name ? String(req.body.name).trim() : null,
    invitedBy: (inviterOf(req.body.inviteCode) || {}).id || null,
  });
  return authResponse(user, true);
}, 'none');

app.api('POST', 'auth/login', (req) => {
  const user = app.findUser(req.body.email);
  if (!user || !passwordMatches(user, req.body.password)) fail(401, 'ایمیل، موبایل یا رمز عبور نادرست است');
  return authResponse(user, false);
}, 'none');

app.api('POST', 'auth/refresh', (req) => {
  const entry = refreshTokens.get(String(req.body.refreshToken || ''));
  if (!entry || entry.expires < app.now()) fail(401, null, null, 'Invalid refresh token');
  const user = app.userById(entry.userId) || fail(401, null, null, 'Invalid refresh token');
  // Rotation: the old token lives on only for the grace period.
  entry.expires = Math.min(entry.expires, app.now() + REFRESH_GRACE_MS);
  const { accessToken, refreshToken } = issueTokens(user);
  return { accessToken, refreshToken };
}, 'none');

app.api('POST', 'auth/logout', (req) => {
  const token = String(req.body.refreshToken || '');
  refreshTokens.delete(token);
  for (const [access, entry] of accessTokens) if (entry.refresh === token) accessTokens.delete(access);
  return { ok: true };
}, 'optional');

app.api('GET', 'profile', (req) => profileOf(req.user));

app.api('PATCH', 'profile', (req) => {
  const u = req.user;
  const b = req.body;
  for (const key of ['firstName', 'lastName', 'name']) {
    if (key in b) u[key] = b[key] == null ? null : String(b[key]).trim() || null;
  }
  if ('mobile' in b && toLatin(b.mobile).replace(/\D/g, '') !== (u.mobile || '')) {
    fail(400, 'شماره موبایل فقط با کد تأیید تغییر می‌کند');
  }
  // A blank national id or birth date (a profile form sent before KYC) leaves it as it is.
  if (b.nationalId) {
    const code = toLatin(b.nationalId).trim();
    if (!validNationalId(code)) fail(400, 'کد ملی معتبر نیست');
    u.nationalId = code;
  }
  // The Solar Hijri form this server hands out comes back unchanged from a profile form.
  if (b.birthDate && !(u.birthDate && b.birthDate === jalaliOf(u.birthDate))) {
    if (!validBirthDate(b.birthDate)) fail(400, 'تاریخ تولد معتبر نیست');
    u.birthDate = b.birthDate;
  }
  if ('notifyChannel' in b) {
    if (!['sms', 'email', 'inApp'].includes(b.notifyChannel)) fail(400, 'روش اطلاع‌رسانی معتبر نیست');
    if (b.notifyChannel === 'email' && !u.email) fail(400, 'برای دریافت ایمیل، ابتدا ایمیل خود را ثبت کنید');
    u.notifyChannel = b.notifyChannel;
  }
  updateKyc(u);
  return profileOf(u);
});

app.api('POST', 'profile/kyc', (req) => {
  const u = req.user;
  const code = toLatin(req.body.nationalCode).trim();
  if (!validNationalId(code)) fail(400, 'کد ملی معتبر نیست');
  if (!validBirthDate(req.body.birthDate)) fail(400, 'تاریخ تولد معتبر نیست');
  u.nationalId = code;
  u.birthDate = req.body.birthDate;
  updateKyc(u);
  return profileOf(u);
});

const onboardingOf = (u) => ({ step: u.onboardingStep, interests: u.interests, completed: u.onboardingStep >= 1 });

app.api('GET', 'profile/onboarding', (req) => onboardingOf(req.user));

app.api('PATCH', 'profile/onboarding', (req) => {
  const u = req.user;
  const step = Number(req.body.step);
  if (!Number.isInteger(step) || step < 0) fail(400, 'مرحله معتبر نیست');
  if (Array.isArray(req.body.interests)) {
    const known = new Set(app.seed.categories);
    const unknown = req.body.interests.filter((c) => !known.has(c));
    if (unknown.length) fail(400, 'دسته‌بندی انتخاب‌شده معتبر نیست');
    u.interests = [...new Set(req.body.interests)];
  }
  u.onboardingStep = step;
  return onboardingOf(u);
});

app.api('GET', 'auctions/categories', () => app.seed.categories, 'optional');

app.api('GET', 'app/content/{key}', (req) => {
  const page = app.seed.content[req.params.key];
  if (!page) fail(404, 'این صفحه پیدا نشد');
  return { key: req.params.key, title: page.title, body: page.body };
}, 'none');

// ---------------------------------------------------------------- HTTP plumbing

function readBody(req) {
  return new Promise((resolve, reject) => {
    const chunks = [];
    let size = 0;
    req.on('data', (c) => {
      size += c.length;
      if (size > 12 * 1024 * 1024) { reject(new HttpError(413, null, null, 'Payload too large')); req.destroy(); }
      chunks.push(c);
    });
    req.on('end', () => resolve(Buffer.concat(chunks)));
    req.on('error', reject);
  });
}

async function handle(req, res) {
  let status = 200;
  let type = 'application/json; charset=utf-8';
  let payload;
  try {
    const url = new URL(req.url, 'http://stand-in');
    const candidates = app.routes.filter((r) => r.re.test(url.pathname));
    const match = candidates.find((r) => r.method === req.method);
    if (!match) fail(candidates.length ? 405 : 404, null, null, candidates.length ? 'Method not allowed' : 'Not found');
    const raw = await readBody(req);
    const isJson = (req.headers['content-type'] || '').includes('json');
    let body = {};
    if (raw.length && isJson) {
      try { body = JSON.parse(raw.toString('utf8')); } catch (e) { fail(400, null, null, 'Malformed JSON'); }
    }
    const params = {};
    const values = match.re.exec(url.pathname).slice(1);
    match.keys.forEach((k, i) => { params[k] = decodeURIComponent(values[i]); });
    const request = {
      method: req.method, path: url.pathname, query: Object.fromEntries(url.searchParams),
      headers: req.headers, params, body: body || {}, raw, user: null,
    };
    if (match.auth !== 'none') {
      request.user = userOfRequest(request);
      if (!request.user && match.auth === 'required') fail(401, null, null, 'Missing bearer token');
    } else {
      try { request.user = userOfRequest(request); } catch (e) { request.user = null; }
    }
    const result = await match.handler(request);
    if (result instanceof Raw) {
      ({ status, type, body: payload } = result);
    } else {
      payload = JSON.stringify(result === undefined ? { ok: true } : result);
    }
  } catch (e) {
    if (e instanceof HttpError) {
      status = e.status;
      payload = JSON.stringify(e.body);
    } else {
      console.error(e);
      status = 500;
      payload = JSON.stringify({ statusCode: 500, message: 'Internal error' });
    }
  }
  res.writeHead(status, { 'Content-Type': type, 'X-Server-Now': String(app.now()) });
  res.end(payload);
}

// ---------------------------------------------------------------- start

const server = http.createServer((req, res) => { handle(req, res); });
app.io = new Server(server, { cors: { origin: '*' } });
// Auction rooms and the shop room: a client joins by name and hears that room's events.
app.io.on('connection', (socket) => {
  socket.on('join', (room) => { if (typeof room === 'string' && room) socket.join(room); });
});

const areas = path.join(__dirname, 'areas');
for (const file of fs.existsSync(areas) ? fs.readdirSync(areas).filter((f) => f.endsWith('.js')).sort() : []) {
  require(path.join(areas, file))(app);
}

const port = Number(process.argv[2] || process.env.PORT || 8787);
server.listen(port, '127.0.0.1', () => {
  app.base = `http://127.0.0.1:${server.address().port}`;
  for (const hook of app.onStart) hook();
  console.log(`stand-in listening on ${app.base}`);
});

module.exports = app;
