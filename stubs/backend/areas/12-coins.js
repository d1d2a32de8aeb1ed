// Coins and wallet promo codes: coin conversion (GET wallet/coin-conversions/config, POST
// wallet/coin-conversions: money in, whole coins out at `rate` toman a coin), coin transfer to
// another wallet address (config, recipient lookup, POST wallet/coin-transfers: the sender pays
// the amount plus a fee of ceil(amount x feePercent / 100) coins, as ui/WalletAddress.kt shows it)
// and POST promos/redeem (a seed promo of type "wallet" credits its amount, once per user).
// The settings come from seed.json "coins" and "promos".
'use strict';

module.exports = (app) => {
  const { conversion, transfer } = app.seed.coins;
  const fa = app.faNumber;
  const redeemed = new Set(); // userId + ':' + code

  const amountOf = (raw, message) => {
    const n = Number(raw);
    if (raw == null || !Number.isFinite(n) || n <= 0) app.fail(400, message);
    return n;
  };

  app.api('GET', 'wallet/coin-conversions/config', () => conversion);

  app.api('POST', 'wallet/coin-conversions', (req) => {
    if (!conversion.enabled) app.fail(403, 'تبدیل به سکه فعلاً ممکن نیست');
    const amount = amountOf(req.body.amount, 'مبلغ تبدیل را وارد کنید');
    if (amount < conversion.minAmount) app.fail(400, `حداقل مبلغ تبدیل ${fa(conversion.minAmount)} تومان است`);
    // Only whole coins are sold; the rest of the amount stays in the wallet.
    const coins = Math.floor(amount / conversion.rate);
    const spent = coins * conversion.rate;
    const entry = { kind: 'coinConversion', itemType: 'coinConversion', destination: 'سکه' };
    app.debit(req.user, { ...entry, amount: spent });
    app.credit(req.user, { ...entry, coins });
    app.notify(req.user, { kind: 'coinConversion', title: 'تبدیل به سکه', body: `${fa(coins)} سکه به کیف پول شما اضافه شد.` });
    return { amount: spent, coins };
  });

  app.api('GET', 'wallet/coin-transfers/config', () => transfer);

  const nameOf = (u) => app.displayName(u) || app.mask(u.mobile || u.email);

  function recipientOf(req, raw) {
    const address = String(raw || '').trim().toUpperCase();
    if (!/^MZ[0-9A-F]{12}$/.test(address)) app.fail(400, 'آدرس کیف پول معتبر نیست');
    const u = app.userByWalletAddress(address) || app.fail(404, 'کیف پولی با این آدرس پیدا نشد');
    return { user: u, view: { address, name: nameOf(u), self: u.id === req.user.id } };
  }

  app.api('GET', 'wallet/coin-transfers/recipient', (req) => recipientOf(req, req.query.address).view);

  app.api('POST', 'wallet/coin-transfers', (req) => {
    if (!transfer.enabled) app.fail(403, 'انتقال سکه فعلاً ممکن نیست');
    const { user: to, view } = recipientOf(req, req.body.address);
    if (view.self) app.fail(400, 'انتقال به کیف پول خودتان ممکن نیست');
    const amount = amountOf(req.body.amount, 'تعداد سکه را وارد کنید');
    if (amount < transfer.minAmount) app.fail(400, `حداقل انتقال ${fa(transfer.minAmount)} سکه است`);
    const pct = Math.min(Math.max(transfer.feePercent, 0), 50);
    const fee = pct === 0 ? 0 : Math.ceil((amount * pct) / 100 - 1e-9);
    const from = req.user;
    const entry = { kind: 'coinTransfer', itemType: 'coinTransfer' };
    app.debit(from, { ...entry, coins: amount + fee, destination: view.name, counterparty: { address: view.address, name: view.name } });
    const fromName = nameOf(from);
    app.credit(to, { ...entry, coins: amount, destination: fromName, counterparty: { address: app.walletOf(from).walletAddress, name: fromName } });
    app.notify(from, { kind: 'coinTransfer', title: 'انتقال سکه', body: `${fa(amount)} سکه به ${view.name} منتقل شد.` });
    app.notify(to, { kind: 'coinTransfer', title: 'دریافت سکه', body: `${fa(amount)} سکه از ${fromName} دریافت کردید.` });
    return { amount, recipient: view };
  });

  app.api('POST', 'promos/redeem', (req) => {
    const code = String(req.body.code || '').trim().toUpperCase();
    const promo = (app.seed.promos || []).find((p) => p.code.toUpperCase() === code);
    if (!promo) app.fail(400, 'کد معتبر نیست');
    if (promo.type !== 'wallet') app.fail(400, 'این کد برای شارژ کیف پول نیست');
    const key = req.user.id + ':' + promo.code;
    if (redeemed.has(key)) app.fail(409, 'این کد را قبلاً استفاده کرده‌اید');
    redeemed.add(key);
    app.credit(req.user, { amount: promo.amount, kind: 'promo', itemType: 'promo', itemId: promo.code, destination: promo.name });
    app.notify(req.user, { kind: 'promo', title: promo.name, body: `${fa(promo.amount)} تومان به کیف پول شما اضافه شد.` });
    return { code: promo.code, amount: promo.amount };
  });
};
