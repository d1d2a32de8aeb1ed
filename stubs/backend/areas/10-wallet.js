// Wallet core: each user's wallet (toman money and coins), the ledger that every balance change
// writes, and GET wallet, GET wallet/ledger, GET wallet/ledger/{id} (receipt), POST wallet/deposits.
// The other ways money comes in and goes out are in 11-payments.js (gateway and card-to-card
// deposits, bank accounts, withdrawals) and 12-coins.js (coin conversion and transfer, promo codes).
// Other areas move money only through app.debit / app.credit (and app.lock / app.unlock for holds),
// so each change leaves a ledger row.
// New users start with 0 money and 0 coins. A test funds a wallet the way the app does:
// POST /api/wallet/deposits {"amount": 500000} (the direct deposit, credited at once). Coins come
// from rewards (campaign c2 pays 5 coins for a first bid) or from coin conversion (12-coins.js).
'use strict';

const MIN_DEPOSIT = 10000;
const MAX_DEPOSIT = 500000000;
// Debits of these kinds move money out without buying anything, so they do not count as spend.
const NOT_SPEND = new Set(['withdrawal', 'coinConversion', 'coinTransfer']);

module.exports = (app) => {
  const wallets = new Map(); // userId -> { balance, lockedBalance, coinBalance, walletAddress }
  const ledger = []; // every row of every user, oldest first
  const fa = (n) => new Intl.NumberFormat('fa-IR').format(n);
  app.faNumber = fa;
  const userOf = (u) => (typeof u === 'string' ? app.userById(u) : u);

  function newAddress() {
    const used = new Set([...wallets.values()].map((w) => w.walletAddress));
    let address;
    do { address = 'MZ' + app.random(6).toUpperCase(); } while (used.has(address));
    return address;
  }

  /** The user's wallet record, made on first use (also made by the onUserCreated hook). */
  function walletOf(user) {
    const u = userOf(user);
    let w = wallets.get(u.id);
    if (!w) {
      w = { balance: 0, lockedBalance: 0, coinBalance: 0, walletAddress: newAddress() };
      wallets.set(u.id, w);
    }
    return w;
  }
  app.onUserCreated.push((u) => { walletOf(u); });
  app.walletOf = walletOf;

  app.walletView = (user) => {
    const w = walletOf(user);
    return {
      balance: w.balance, lockedBalance: w.lockedBalance, availableBalance: w.balance - w.lockedBalance,
      coinBalance: w.coinBalance, walletAddress: w.walletAddress,
    };
  };

  app.userByWalletAddress = (address) => {
    const key = String(address || '').trim().toUpperCase();
    for (const [id, w] of wallets) if (w.walletAddress === key) return app.userById(id) || null;
    return null;
  };

  function amountOf(v) {
    const n = Number(v || 0);
    if (!Number.isFinite(n) || n < 0) throw new Error('bad ledger amount: ' + v);
    return n;
  }

  function write(user, side, asset, amount, o) {
    const row = {
      id: app.nextId(), userId: user.id, amount, side, asset,
      kind: o.kind || '', itemType: o.itemType || '', itemId: o.itemId != null ? String(o.itemId) : '',
      destination: o.destination || '', refundReason: o.refundReason || null, sourceId: o.sourceId || null,
      withdrawal: o.withdrawal || null, counterparty: o.counterparty || null, createdAt: app.now(),
    };
    if (!row.destination && row.itemType === 'auction' && app.auctions && app.auctions.get(row.itemId)) {
      row.destination = app.auctions.get(row.itemId).title;
    }
    ledger.push(row);
    return row;
  }

  /**
   * Takes money (`amount`, toman) and/or `coins` from the user's wallet, one ledger row per asset.
   * Refuses with 402 + 90102 when availableBalance is short, 402 + 90100 when coins are short
   * (money is checked first, as the client does). Options: kind, itemType ('auction' for auctions
   * and deals), itemId, destination, refundReason, sourceId, counterparty, withdrawal, spend
   * (false = not counted in totalSpend). Returns the rows written.
   */
  app.debit = (user, o = {}) => {
    const u = userOf(user);
    const amount = amountOf(o.amount);
    const coins = amountOf(o.coins);
    const w = walletOf(u);
    if (w.balance - w.lockedBalance < amount) app.fail(402, 'موجودی کافی نیست', 90102, 'Insufficient balance');
    if (w.coinBalance < coins) app.fail(402, 'سکه کافی نیست', 90100, 'Insufficient coins');
    const rows = [];
    if (amount > 0) {
      w.balance -= amount;
      rows.push(write(u, 'debit', 'base', amount, o));
      if (o.spend !== false && !NOT_SPEND.has(o.kind)) u.totalSpend = (u.totalSpend || 0) + amount;
    }
    if (coins > 0) {
      w.coinBalance -= coins;
      rows.push(write(u, 'debit', 'coin', coins, o));
    }
    return rows;
  };

  /** Adds money and/or coins, one ledger row per asset; a kind 'refund' also takes the amount back out of totalSpend. */
  app.credit = (user, o = {}) => {
    const u = userOf(user);
    const amount = amountOf(o.amount);
    const coins = amountOf(o.coins);
    const w = walletOf(u);
    const rows = [];
    if (amount > 0) {
      w.balance += amount;
      rows.push(write(u, 'credit', 'base', amount, o));
      if (o.kind === 'refund') u.totalSpend = Math.max(0, (u.totalSpend || 0) - amount);
    }
    if (coins > 0) {
      w.coinBalance += coins;
      rows.push(write(u, 'credit', 'coin', coins, o));
    }
    return rows;
  };

  /** Holds money (e.g. a pending withdrawal): it stays in balance but leaves availableBalance. */
  app.lock = (user, amount) => {
    const w = walletOf(user);
    const n = amountOf(amount);
    if (w.balance - w.lockedBalance < n) app.fail(402, 'موجودی کافی نیست', 90102, 'Insufficient balance');
    w.lockedBalance += n;
  };
  app.unlock = (user, amount) => {
    const w = walletOf(user);
    w.lockedBalance = Math.max(0, w.lockedBalance - amountOf(amount));
  };

  /** The user's ledger rows, newest first. */
  app.ledgerOf = (user) => {
    const u = userOf(user);
    return ledger.filter((r) => r.userId === u.id).reverse();
  };

  const entryOf = (r) => ({
    id: r.id, amount: r.amount, side: r.side, asset: r.asset, kind: r.kind, itemType: r.itemType,
    itemId: r.itemId, destination: r.destination, createdAt: r.createdAt,
  });

  function receiptOf(r) {
    const a = r.itemType === 'auction' && app.auctions ? app.auctions.get(r.itemId) : null;
    return {
      ...entryOf(r), refundReason: r.refundReason, sourceId: r.sourceId,
      auction: a ? { id: a.id, title: a.title, displayNumber: a.displayNumber || 0 } : null,
      withdrawal: r.withdrawal, counterparty: r.counterparty,
    };
  }

  app.api('GET', 'wallet', (req) => app.walletView(req.user));

  app.api('GET', 'wallet/ledger', (req) => app.ledgerOf(req.user).map(entryOf));

  app.api('GET', 'wallet/ledger/{id}', (req) => {
    const row = ledger.find((r) => r.id === req.params.id && r.userId === req.user.id);
    if (!row) app.fail(404, 'تراکنش پیدا نشد');
    return receiptOf(row);
  });

  // The direct deposit the app offers ("واریز انجام شد"): credited at once, answers with the wallet.
  /** A deposit's amount as the client sends it (a number, or digits in any script), within the limits. */
  app.depositAmount = (raw) => {
    const amount = Number(typeof raw === 'string' ? app.toLatin(raw).replace(/[,٬\s]/g, '') : raw);
    if (raw == null || raw === '' || !Number.isFinite(amount)) app.fail(400, 'مبلغ واریز را وارد کنید');
    if (amount <= 0) app.fail(400, 'مبلغ واریز باید بیشتر از صفر باشد');
    if (amount < MIN_DEPOSIT) app.fail(400, `حداقل مبلغ واریز ${fa(MIN_DEPOSIT)} تومان است`);
    if (amount > MAX_DEPOSIT) app.fail(400, `حداکثر مبلغ هر واریز ${fa(MAX_DEPOSIT)} تومان است`);
    return amount;
  };

  /** Credits a deposit (direct, gateway or card transfer): ledger kind and notice kind "deposit". */
  app.creditDeposit = (user, amount, o = {}) => {
    app.credit(user, { amount, kind: 'deposit', itemType: 'deposit', destination: 'کیف پول', ...o });
    if (app.notify) {
      app.notify(user, { kind: 'deposit', title: 'واریز به کیف پول', body: `${fa(amount)} تومان به کیف پول شما واریز شد.` });
    }
  };

  app.api('POST', 'wallet/deposits', (req) => {
    app.creditDeposit(req.user, app.depositAmount(req.body.amount));
    return app.walletView(req.user);
  });
};
