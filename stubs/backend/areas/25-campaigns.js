// Campaigns (seed.json "campaigns", window relative to boot): GET campaigns, GET campaigns/{id}
// (progress and status for the caller when signed in) and POST campaigns/{id}/claim (reward paid
// through app.credit, ledger and notice kind "campaign"). Progress is counted from the user's real
// activity inside the campaign window, by type: attend (entries), bid (bids), win (auctions won),
// deposit (wallet deposits), checkout (paid purchases, ledger kind "checkout"), invite (users who
// signed up with the user's invite code). metric "amount" sums the money instead of counting.
// Status: notStarted | active | completed (claimable) | claimed | ended.
'use strict';

const MIN = 60000;
const LEDGER_KINDS = { attend: ['attend', 'ticket'], bid: ['bid'], deposit: ['deposit'], checkout: ['checkout'] };

module.exports = (app) => {
  const { fail } = app;
  const fa = (n) => app.faNumber(n);
  const campaigns = (app.seed.campaigns || []).map((c) => {
    const startTime = app.boot + Math.round((c.startIn || 0) * MIN);
    const { startIn, durationMin, ...rest } = c;
    return { ...rest, startTime, endTime: durationMin ? startTime + Math.round(durationMin * MIN) : null, claims: new Map() };
  });
  app.campaigns = campaigns;

  function progressOf(c, user) {
    if (!user) return 0;
    const inside = (t) => t >= c.startTime && (c.endTime == null || t <= c.endTime);
    const amount = c.metric === 'amount';
    if (amount && LEDGER_KINDS[c.type]) {
      return app.ledgerOf(user)
        .filter((r) => r.asset === 'base' && LEDGER_KINDS[c.type].includes(r.kind) && inside(r.createdAt))
        .reduce((s, r) => s + (r.side === 'debit' || r.kind === 'deposit' ? r.amount : 0), 0);
    }
    const all = [...app.auctions.values()];
    switch (c.type) {
      case 'attend':
        return all.filter((a) => a.attendees.has(user.id) && inside(a.attendees.get(user.id).at)).length;
      case 'bid':
        return all.reduce((n, a) => n + a.bids.filter((b) => b.userId === user.id && inside(b.time)).length, 0);
      case 'win': {
        const won = all.filter((a) => !a.isDeal && a.closed && !a.cancelled && a.winnerId === user.id && inside(a.closedAt));
        return amount ? won.reduce((s, a) => s + a.finishPrice, 0) : won.length;
      }
      case 'deposit':
      case 'checkout':
        return app.ledgerOf(user).filter((r) => r.asset === 'base' && LEDGER_KINDS[c.type].includes(r.kind) && inside(r.createdAt)).length;
      case 'invite':
        return app.users.filter((u) => u.invitedBy === user.id && inside(u.createdAt)).length;
      default:
        return 0;
    }
  }

  function statusOf(c, user, progress, t) {
    if (user && c.claims.has(user.id)) return 'claimed';
    if (t < c.startTime) return 'notStarted';
    if (c.endTime != null && t > c.endTime) return 'ended';
    return progress >= c.target ? 'completed' : 'active';
  }

  function view(c, user) {
    const progress = progressOf(c, user);
    const claim = user ? c.claims.get(user.id) : null;
    return {
      id: c.id, title: c.title, description: c.description || '', imageUrl: app.url(c.imageUrl) || null,
      type: c.type, metric: c.metric || 'count', target: c.target, rewardType: c.rewardType,
      rewardAmount: c.rewardAmount || 0, rewardText: c.rewardText || '', requiresKyc: !!c.requiresKyc,
      startTime: c.startTime, endTime: c.endTime, progress: Math.min(progress, c.target),
      status: statusOf(c, user, progress, app.now()), rewardDetail: claim ? claim.detail : null,
    };
  }

  const find = (id) => campaigns.find((c) => c.id === id) || fail(404, 'کمپین پیدا نشد');

  app.api('GET', 'campaigns', (req) => campaigns.map((c) => view(c, req.user)), 'optional');

  app.api('GET', 'campaigns/{id}', (req) => view(find(req.params.id), req.user), 'optional');

  app.api('POST', 'campaigns/{id}/claim', (req) => {
    const c = find(req.params.id);
    const u = req.user;
    const status = statusOf(c, u, progressOf(c, u), app.now());
    if (status === 'claimed') fail(409, 'جایزه این کمپین را قبلاً دریافت کرده‌اید');
    if (status === 'notStarted') fail(400, 'این کمپین هنوز شروع نشده است');
    if (status === 'ended') fail(400, 'مهلت این کمپین تمام شده است');
    if (status !== 'completed') fail(400, 'هنوز به هدف این کمپین نرسیده‌اید');
    if (c.requiresKyc && !u.kycVerified) fail(403, 'برای دریافت جایزه این کمپین ابتدا احراز هویت کنید');
    const amount = c.rewardAmount || 0;
    let detail = c.rewardText || 'جایزه ثبت شد';
    const entry = { kind: 'campaign', itemType: 'campaign', itemId: c.id };
    if (c.rewardType === 'wallet' && amount > 0) {
      app.credit(u, { ...entry, amount });
      detail = `${fa(amount)} تومان به کیف پول شما اضافه شد`;
    } else if (c.rewardType === 'coin' && amount > 0) {
      app.credit(u, { ...entry, coins: amount });
      detail = `${fa(amount)} سکه به کیف پول شما اضافه شد`;
    }
    c.claims.set(u.id, { at: app.now(), detail });
    app.notify(u, { kind: 'campaign', title: `جایزه کمپین «${c.title}»`, body: detail });
    return view(c, u);
  });
};
