// Payments in and out of the wallet: GET payments/options, the gateway deposit (POST
// wallet/deposits/checkout, then the stand-in's own gateway page at /pay/<token> where the payment
// is confirmed or cancelled, as a bank's page would), GET payments/{id}, the card-to-card deposit
// (POST wallet/deposits/card-transfer), bank accounts (card + IBAN, default, delete) and
// withdrawals. Gateways and the card-to-card details come from seed.json "payments".
// An operator approves card-to-card deposits, checks new bank accounts and pays withdrawals; here
// a plain rule does it REVIEW_MS after the request: the transfer is credited, the account becomes
// verified, the withdrawal is paid to its account with a tracking code.
// Rial deposits and withdrawals need KYC ("احراز هویت فقط برای واریز و برداشت ریالی لازم است");
// the direct deposit of 10-wallet.js does not ask for it.
'use strict';

const REVIEW_MS = 3000;
const MIN_WITHDRAW = 50000;

module.exports = (app) => {
  const cfg = app.seed.payments;
  const payments = new Map(); // id -> { id, userId, amount, gateway, status, token, note }
  const accounts = []; // bank accounts of every user, oldest first
  const withdrawals = []; // every user's, oldest first
  const fa = app.faNumber;
  const later = (fn) => setTimeout(fn, REVIEW_MS);

  function needKyc(u) {
    if (!u.kycVerified) app.fail(403, 'برای واریز و برداشت ریالی ابتدا احراز هویت را کامل کنید');
  }

  app.api('GET', 'payments/options', () => ({
    gateways: cfg.gateways, defaultGateway: cfg.defaultGateway, hasOnlinePayment: cfg.gateways.length > 0,
    cardTransfer: cfg.cardTransfer, hasCardTransfer: true, hasAnyPaymentMethod: true,
  }));

  function newPayment(u, amount, gateway, fields = {}) {
    const p = { id: app.nextId('p'), userId: u.id, amount, gateway, status: 'pending', token: app.random(12), ...fields };
    payments.set(p.id, p);
    return p;
  }

  /** Moves a pending payment to paid (crediting the wallet) or cancelled; a settled one stays as it is. */
  function settle(p, paid) {
    if (p.status !== 'pending') return;
    p.status = paid ? 'paid' : 'cancelled';
    if (paid) app.creditDeposit(p.userId, p.amount, { itemType: 'payment', itemId: p.id });
  }

  const paymentView = (p) => ({ id: p.id, status: p.status, amount: p.amount, gateway: p.gateway });

  app.api('POST', 'wallet/deposits/checkout', (req) => {
    needKyc(req.user);
    const amount = app.depositAmount(req.body.amount);
    const gateway = req.body.gateway == null ? cfg.defaultGateway : String(req.body.gateway);
    if (!cfg.gateways.some((g) => g.id === gateway)) app.fail(400, 'درگاه پرداخت معتبر نیست');
    const p = newPayment(req.user, amount, gateway);
    return { paymentId: p.id, gateway, gatewayUrl: app.url(`/pay/${p.token}`), status: p.status };
  });

  app.api('GET', 'payments/{id}', (req) => {
    const p = payments.get(req.params.id);
    if (!p || p.userId !== req.user.id) app.fail(404, 'پرداخت پیدا نشد');
    return paymentView(p);
  });

  // The gateway page the app opens in the browser: the amount, then a link to pay and one to cancel.
  const byToken = (token) => [...payments.values()].find((p) => p.token === token) || app.fail(404, 'پرداخت پیدا نشد');
  const page = (body) => new app.Raw(200, 'text/html; charset=utf-8',
    `<!doctype html><html dir="rtl" lang="fa"><head><meta charset="utf-8"><title>درگاه پرداخت</title></head><body>${body}</body></html>`);
  const STATUS_FA = { pending: 'در انتظار پرداخت', paid: 'پرداخت شد. به برنامه برگردید.', cancelled: 'پرداخت لغو شد. به برنامه برگردید.' };

  app.route('GET', '/pay/{token}', (req) => {
    const p = byToken(req.params.token);
    const label = (cfg.gateways.find((g) => g.id === p.gateway) || {}).label || p.gateway;
    const links = p.status === 'pending'
      ? `<p><a id="confirm" href="/pay/${p.token}/confirm">پرداخت</a> <a id="cancel" href="/pay/${p.token}/cancel">انصراف</a></p>` : '';
    return page(`<h1>${label}</h1><p>مبلغ: ${fa(p.amount)} تومان</p><p>${STATUS_FA[p.status]}</p>${links}`);
  });
  for (const action of ['confirm', 'cancel']) {
    app.route('GET', `/pay/{token}/${action}`, (req) => {
      const p = byToken(req.params.token);
      settle(p, action === 'confirm');
      return page(`<p>${STATUS_FA[p.status]}</p>`);
    });
  }

  app.api('POST', 'wallet/deposits/card-transfer', (req) => {
    needKyc(req.user);
    const amount = app.depositAmount(req.body.amount);
    const p = newPayment(req.user, amount, 'cardTransfer', { note: String(req.body.note || '') });
    later(() => settle(p, true));
    return { paymentId: p.id, gateway: p.gateway, status: p.status, cardTransfer: cfg.cardTransfer };
  });

  // ---------------------------------------------------------------- bank accounts

  const digits = (s) => app.toLatin(s).replace(/\D/g, '');

  /** The client's checks (data/BankValidation.kt): 16 digits with Luhn, IR + 24 digits with mod 97. */
  function validCard(card) {
    if (!/^\d{16}$/.test(card)) return false;
    const sum = [...card].reduce((s, c, i) => {
      let v = Number(c);
      if (i % 2 === 0) { v *= 2; if (v > 9) v -= 9; }
      return s + v;
    }, 0);
    return sum % 10 === 0;
  }
  function validIban(iban) {
    if (!/^IR\d{24}$/.test(iban)) return false;
    const moved = iban.slice(4) + '1827' + iban.slice(2, 4);
    return [...moved].reduce((r, c) => (r * 10 + Number(c)) % 97, 0) === 1;
  }

  const accountsOf = (u) => accounts.filter((a) => a.userId === u.id);
  const accountView = ({ userId, ...a }) => a;
  const accountOf = (u, id) => accounts.find((a) => a.id === id && a.userId === u.id) || app.fail(404, 'حساب بانکی پیدا نشد');

  app.api('GET', 'wallet/bank-accounts', (req) => accountsOf(req.user).map(accountView));

  app.api('POST', 'wallet/bank-accounts', (req) => {
    const u = req.user;
    const card = digits(req.body.cardNumber);
    const iban = app.toLatin(req.body.iban).replace(/[\s-]/g, '').toUpperCase();
    if (!validCard(card)) app.fail(400, 'شماره کارت معتبر نیست');
    if (!validIban(iban)) app.fail(400, 'شماره شبا معتبر نیست');
    if (accountsOf(u).some((a) => a.cardNumber === card)) app.fail(409, 'این کارت قبلاً ثبت شده است');
    const a = {
      id: app.nextId('b'), userId: u.id, cardNumber: card, iban, bankName: cfg.banks[card.slice(0, 6)] || 'بانک',
      holderName: req.body.holderName ? String(req.body.holderName).trim() : app.displayName(u) || '',
      isDefault: accountsOf(u).length === 0, status: 'pending', note: '', createdAt: app.now(),
    };
    accounts.push(a);
    later(() => {
      a.status = 'verified';
      app.notify(u, { kind: 'bankAccount', title: 'حساب بانکی تأیید شد', body: `کارت ${a.bankName} تأیید شد.` });
    });
    return accountView(a);
  });

  app.api('POST', 'wallet/bank-accounts/{id}/default', (req) => {
    const chosen = accountOf(req.user, req.params.id);
    for (const a of accountsOf(req.user)) a.isDefault = a === chosen;
    return accountsOf(req.user).map(accountView);
  });

  app.api('DELETE', 'wallet/bank-accounts/{id}', (req) => {
    const a = accountOf(req.user, req.params.id);
    if (withdrawals.some((w) => w.accountId === a.id && w.status === 'pending')) {
      app.fail(400, 'برای این حساب برداشتی در انتظار پرداخت است');
    }
    accounts.splice(accounts.indexOf(a), 1);
    // The oldest account left takes over as default.
    const left = accountsOf(req.user);
    if (a.isDefault && left.length) left[0].isDefault = true;
    return { ok: true };
  });

  // ---------------------------------------------------------------- withdrawals

  function withdrawalView(w) {
    const a = accounts.find((x) => x.id === w.accountId) || w.account;
    return {
      id: w.id, amount: w.amount, status: w.status, note: w.note, trackingCode: w.trackingCode,
      createdAt: w.createdAt, reviewedAt: w.reviewedAt,
      bankAccount: { id: a.id, bankName: a.bankName, cardNumber: a.cardNumber, iban: a.iban, holderName: a.holderName },
    };
  }

  app.api('GET', 'wallet/withdrawals', (req) =>
    withdrawals.filter((w) => w.userId === req.user.id).reverse().map(withdrawalView));

  app.api('POST', 'wallet/withdrawals', (req) => {
    const u = req.user;
    needKyc(u);
    const amount = Number(req.body.amount);
    if (!Number.isFinite(amount) || amount <= 0) app.fail(400, 'مبلغ برداشت را وارد کنید');
    if (amount < MIN_WITHDRAW) app.fail(400, `حداقل مبلغ برداشت ${fa(MIN_WITHDRAW)} تومان است`);
    const a = req.body.bankAccountId
      ? accountOf(u, String(req.body.bankAccountId))
      : accountsOf(u).find((x) => x.isDefault) || app.fail(400, 'ابتدا یک حساب بانکی ثبت کنید');
    if (a.status !== 'verified') app.fail(400, 'این حساب بانکی هنوز تأیید نشده است');
    app.lock(u, amount);
    const w = {
      id: app.nextId('w'), userId: u.id, accountId: a.id, account: a, amount, status: 'pending', note: '',
      trackingCode: '', createdAt: app.now(), reviewedAt: null,
    };
    withdrawals.push(w);
    later(() => {
      app.unlock(u, amount);
      w.trackingCode = String(100000000 + Math.floor(Math.random() * 900000000));
      w.status = 'paid';
      w.reviewedAt = app.now();
      app.debit(u, {
        amount, kind: 'withdrawal', itemType: 'withdrawal', itemId: w.id, destination: a.bankName,
        withdrawal: { status: w.status, trackingCode: w.trackingCode, bankName: a.bankName, cardNumber: a.cardNumber },
      });
      app.notify(u, { kind: 'withdrawal', title: 'برداشت پرداخت شد', body: `${fa(amount)} تومان به کارت ${a.bankName} واریز شد.` });
    });
    return withdrawalView(w);
  });
};
