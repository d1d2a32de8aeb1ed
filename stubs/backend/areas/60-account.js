// Account security, bots and referral.
// - POST profile/password/code sends a code to the user's e-mail (to the mobile when the account has
//   none; printed as "[code] password <target> <code>"); POST profile/password takes the new password
//   with either the current password or that code, never both.
// - POST profile/mobile/request sends a code to the new number ("[code] mobile <mobile> <code>");
//   POST profile/mobile/verify moves the account to it.
// - GET profile/bots, POST profile/bots/link, DELETE profile/bots/{platform}. The bots live outside,
//   so the link is a one-time start link to this server's /bot/{platform}?start=<token> page, which
//   stands in for the bot: opening it (the user pressing Start) links the account.
// - GET referral and GET referral/tree from the real invite relations (users' invitedBy, set when
//   someone signs up with an invite code). Each money debit that counts as spend pays the spender's
//   inviters LEVEL_PERCENTS of it through app.credit (ledger and notice kinds referral for the
//   direct inviter, subReferral further up); app.debit is wrapped here for that.
'use strict';

const CODE_TTL_MS = 5 * 60 * 1000;
const RETRY_SEC = 60;
const MAX_TRIES = 5;
const LEVEL_PERCENTS = [5, 2, 1];
const PLATFORMS = { telegram: 'تلگرام', bale: 'بله' };

module.exports = (app) => {
  const { fail, toLatin } = app;
  const fa = (n) => app.faNumber(n);
  const codes = new Map(); // `${purpose}:${userId}` -> { target, code, expires, sentAt, tries }
  const bots = new Map(); // userId -> { telegram, bale }
  const botStarts = new Map(); // start token -> { userId, platform }
  const commissions = []; // { to, from, via, level, amount }

  function send(purpose, user, target) {
    const key = `${purpose}:${user.id}`;
    const last = codes.get(key);
    if (last && last.target === target && app.now() - last.sentAt < RETRY_SEC * 1000) {
      fail(429, `لطفاً ${Math.ceil((RETRY_SEC * 1000 - (app.now() - last.sentAt)) / 1000)} ثانیه دیگر دوباره تلاش کنید`);
    }
    codes.set(key, { target, code: app.sendCode(purpose, target), expires: app.now() + CODE_TTL_MS, sentAt: app.now(), tries: 0 });
    return { masked: app.mask(target), retryAfterSeconds: RETRY_SEC };
  }

  /** Checks and spends a code sent for purpose; the same wrong code five times drops it. */
  function spend(purpose, user, target, code) {
    const key = `${purpose}:${user.id}`;
    const entry = codes.get(key);
    if (!entry || entry.target !== target || entry.expires < app.now()) fail(400, 'کد منقضی شده است. دوباره درخواست کنید');
    if (toLatin(code).trim() !== entry.code) {
      entry.tries += 1;
      if (entry.tries >= MAX_TRIES) codes.delete(key);
      fail(400, 'کد وارد شده نادرست است');
    }
    codes.delete(key);
  }

  // ------------------------------------------------------------ password

  app.api('POST', 'profile/password/code', (req) => send('password', req.user, req.user.email || req.user.mobile));

  app.api('POST', 'profile/password', (req) => {
    const u = req.user;
    const next = String(req.body.newPassword || '');
    const current = req.body.currentPassword;
    const code = req.body.code;
    if ((current == null) === (code == null)) fail(400, 'رمز فعلی یا کد تأیید را وارد کنید');
    if (next.length < 8) fail(400, 'رمز عبور باید دست‌کم ۸ نویسه باشد');
    if (current != null && !app.passwordMatches(u, current)) fail(400, 'رمز عبور فعلی نادرست است');
    if (code != null) spend('password', u, u.email || u.mobile, code);
    u.password = app.hashPassword(next);
    return { ok: true };
  });

  // ------------------------------------------------------------ mobile

  const mobileOf = (raw) => toLatin(raw).replace(/\D/g, '');

  app.api('POST', 'profile/mobile/request', (req) => {
    const mobile = mobileOf(req.body.mobile);
    if (!/^09\d{9}$/.test(mobile)) fail(400, 'شماره موبایل معتبر وارد کنید');
    if (mobile === req.user.mobile) fail(400, 'این شماره همین حالا شماره حساب شماست');
    if (app.users.some((u) => u.mobile === mobile)) fail(409, 'این شماره در حساب دیگری ثبت شده است');
    return send('mobile', req.user, mobile);
  });

  app.api('POST', 'profile/mobile/verify', (req) => {
    const mobile = mobileOf(req.body.mobile);
    spend('mobile', req.user, mobile, req.body.code);
    if (app.users.some((u) => u.mobile === mobile)) fail(409, 'این شماره در حساب دیگری ثبت شده است');
    req.user.mobile = mobile;
    return app.profileOf(req.user);
  });

  // ------------------------------------------------------------ bots

  const botsOf = (u) => {
    if (!bots.has(u.id)) bots.set(u.id, { telegram: false, bale: false });
    return bots.get(u.id);
  };
  const platformOf = (p) => (PLATFORMS[p] ? p : fail(400, 'پیام‌رسان پشتیبانی نمی‌شود'));

  app.api('GET', 'profile/bots', (req) => botsOf(req.user));

  app.api('POST', 'profile/bots/link', (req) => {
    const platform = platformOf(req.body.platform);
    if (botsOf(req.user)[platform]) fail(409, `ربات ${PLATFORMS[platform]} از قبل به حساب شما وصل است`);
    const token = app.random(8);
    botStarts.set(token, { userId: req.user.id, platform });
    return { url: `${app.base}/bot/${platform}?start=${token}` };
  });

  app.api('DELETE', 'profile/bots/{platform}', (req) => {
    const status = botsOf(req.user);
    status[platformOf(req.params.platform)] = false;
    return status;
  });

  // The bot itself: Start with a valid token links the account once.
  app.route('GET', '/bot/{platform}', (req) => {
    const start = botStarts.get(req.query.start || '');
    const ok = !!start && start.platform === req.params.platform;
    if (ok) {
      botStarts.delete(req.query.start);
      botsOf(app.userById(start.userId))[start.platform] = true;
    }
    const text = ok ? `حساب شما به ربات ${PLATFORMS[start.platform]} وصل شد.` : 'این لینک اتصال معتبر نیست یا قبلاً استفاده شده است.';
    return new app.Raw(ok ? 200 : 404, 'text/html; charset=utf-8', `<!doctype html><html dir="rtl"><meta charset="utf-8"><body><p>${text}</p></body></html>`);
  });

  // ------------------------------------------------------------ referral

  const inviteesOf = (u) => app.users.filter((x) => x.invitedBy === u.id);
  const nameOf = (u) => app.displayName(u) || (u.mobile ? app.mask(u.mobile) : u.email);
  const sum = (list) => list.reduce((s, c) => s + c.amount, 0);

  /** Users below u, level by level (level 1 = u's own invitees), as deep as the commission levels go. */
  function levelsBelow(u) {
    const levels = [];
    let row = inviteesOf(u);
    while (row.length && levels.length < LEVEL_PERCENTS.length) {
      levels.push(row);
      row = row.flatMap(inviteesOf);
    }
    return levels;
  }

  const debit = app.debit;
  app.debit = (user, o = {}) => {
    const u = typeof user === 'string' ? app.userById(user) : user;
    const before = u.totalSpend || 0;
    const rows = debit(user, o);
    const spent = (u.totalSpend || 0) - before;
    let via = u;
    let inviter = app.userById(u.invitedBy);
    for (let level = 1; spent > 0 && inviter && level <= LEVEL_PERCENTS.length; level += 1) {
      const amount = Math.floor((spent * LEVEL_PERCENTS[level - 1]) / 100);
      const kind = level === 1 ? 'referral' : 'subReferral';
      if (amount > 0) {
        app.credit(inviter, { amount, kind, itemType: kind, itemId: u.id, destination: 'پاداش دعوت' });
        commissions.push({ to: inviter.id, from: u.id, via: via.id, level, amount });
        app.notify(inviter, { kind, title: 'پاداش دعوت', body: `${fa(amount)} تومان پاداش خرید ${nameOf(u)} به کیف پول شما واریز شد.` });
      }
      via = inviter;
      inviter = app.userById(inviter.invitedBy);
    }
    return rows;
  };

  app.api('GET', 'referral', (req) => {
    const u = req.user;
    const mine = commissions.filter((c) => c.to === u.id);
    const direct = sum(mine.filter((c) => c.level === 1));
    const sub = sum(mine.filter((c) => c.level > 1));
    const inviter = app.userById(u.invitedBy);
    return {
      inviteCode: u.inviteCode,
      inviteLink: `${app.base}/join?code=${u.inviteCode}`,
      enabled: true,
      levelPercents: LEVEL_PERCENTS,
      invitedBy: inviter ? { id: inviter.id, name: nameOf(inviter) } : null,
      directCount: inviteesOf(u).length,
      totalCount: levelsBelow(u).reduce((n, l) => n + l.length, 0),
      income: { direct, sub, total: direct + sub },
      invitees: inviteesOf(u).map((x) => ({
        id: x.id, name: app.displayName(x) || '', mobile: x.mobile ? app.mask(x.mobile) : null, joinedAt: x.createdAt,
        subCount: inviteesOf(x).length,
        income: sum(mine.filter((c) => c.level === 1 && c.from === x.id)),
        subIncome: sum(mine.filter((c) => c.level > 1 && c.via === x.id)),
      })),
    };
  });

  app.api('GET', 'referral/tree', (req) => {
    const mine = commissions.filter((c) => c.to === req.user.id);
    const below = levelsBelow(req.user);
    return {
      levels: LEVEL_PERCENTS.map((percent, i) => ({
        level: i + 1, percent, count: (below[i] || []).length, income: sum(mine.filter((c) => c.level === i + 1)),
      })),
    };
  });

  // The invite link's page: the code to enter when signing up in the app.
  app.route('GET', '/join', (req) => new app.Raw(200, 'text/html; charset=utf-8',
    `<!doctype html><html dir="rtl"><meta charset="utf-8"><body><p>کد دعوت شما: ${String(req.query.code || '').replace(/[^0-9a-z]/gi, '')}</p></body></html>`));
};
