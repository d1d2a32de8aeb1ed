// Commerce: the cart (what the user won or reserved and may still buy, with its purchase deadline),
// DELETE cart/{auctionId} (a physical win becomes a deal listing through app.forfeit, a digital one
// just leaves, a reserved deal goes back on sale), POST promos/check (seed promos of type
// cartPercent), POST auctions/{id}/checkout (paid from the wallet; 402 with 90102/90100 when short;
// a paid item cannot be paid twice), GET orders, GET orders/{id}, GET orders/{id}/digital (the
// content, once delivered: 160251 before) and POST orders/{id}/dispute (rules of ui/Digital.kt:
// 160253 not enabled, 160254 window over, 160255 already reported).
// The operator's side moves by plain rules of this stand-in: a physical order ships a minute after
// payment and arrives a minute later; digital content is handed over three seconds after payment (at
// once when the item's deliveryMode is "instant"); a dispute is settled five seconds after it is
// filed: refunded to the wallet when the content was never revealed, rejected when it was.
// The checkout body carries no address or delivery window, so an order gets the first open window.
// Exported on app: findOrder(id, user).
'use strict';

const SHIP_MS = 60 * 1000;
const DELIVER_MS = 120 * 1000;
const DIGITAL_MS = 3 * 1000;
const RESOLVE_MS = 5 * 1000;
const PREFIX = { ticket: 'TKT', giftCard: 'GIFT', voucher: 'VCH', license: 'KEY', account: 'ACC' };

module.exports = (app) => {
  const { fail } = app;
  const fa = (n) => app.faNumber(Math.round(n));
  const now = () => app.now();
  const orders = []; // oldest first

  const cartOf = (u) => ({
    items: app.wonBy(u).filter((a) => app.purchaseOpen(a, u)).map((a) => ({ id: a.id, auction: app.auctionView(a, u) })),
  });

  app.api('GET', 'cart', (req) => cartOf(req.user));

  app.api('DELETE', 'cart/{auctionId}', (req) => {
    const a = app.findAuction(req.params.auctionId);
    const u = req.user;
    if (!app.purchaseOpen(a, u)) fail(404, 'این کالا در سبد خرید شما نیست');
    if (a.isDeal) {
      a.buyerId = null;
      a.reservedAt = null;
      a.reservedUntil = null;
    } else {
      app.forfeit(a, 'removed');
    }
    return cartOf(u);
  });

  // ------------------------------------------------------------------ promos and checkout

  function cartPromo(raw, type, a) {
    const code = app.toLatin(raw == null ? '' : raw).trim().toUpperCase();
    const promo = code && (app.seed.promos || []).find((p) => p.code.toUpperCase() === code);
    if (!promo) fail(400, 'کد تخفیف معتبر نیست');
    if (promo.type !== 'cartPercent' || (type && type !== promo.type)) fail(400, 'این کد برای خرید کالا نیست');
    if (a && a.isDeal) fail(400, 'برای آگهی واگذاری کد تخفیف پذیرفته نمی‌شود');
    return promo;
  }
  const discountOf = (promo, money) =>
    Math.min(Math.round((money * (promo.percent || 0)) / 100), promo.maxDiscount || money, money);

  const buyerOf = (a) => (a.isDeal ? a.buyerId : a.winnerId);

  /** What may be bought now by `u`; the reasons in the order the client shows them. */
  function payable(a, u) {
    if (a.paid) fail(409, a.paidBy === u.id ? 'این سفارش قبلاً پرداخت شده است.' : 'این کالا فروخته شده است');
    if (buyerOf(a) !== u.id) fail(403, 'این کالا در سبد خرید شما نیست');
    if (!app.purchaseOpen(a, u)) fail(409, 'مهلت خرید این سفارش تمام شده است.');
  }

  app.api('POST', 'promos/check', (req) => {
    const b = req.body;
    const a = b.auctionId ? app.findAuction(b.auctionId) : null;
    if (a) payable(a, req.user);
    const promo = cartPromo(b.code, b.type, a);
    const price = a ? app.checkoutPriceOf(a).money : Number(b.price) || 0;
    return { code: promo.code, name: promo.name, type: promo.type, amount: promo.percent, discount: discountOf(promo, price) };
  });

  /** The first delivery window from tomorrow on (Tehran time, Fridays closed). */
  function firstWindow() {
    const [from = '09:00', to = '12:00'] = String((app.seed.deliveryTimes || [])[0] || '').split('-');
    for (let i = 1; ; i += 1) {
      const d = new Date(now() + i * 86400000);
      if (new Intl.DateTimeFormat('en-US', { timeZone: 'Asia/Tehran', weekday: 'long' }).format(d) === 'Friday') continue;
      const date = new Intl.DateTimeFormat('en-CA', { timeZone: 'Asia/Tehran' }).format(d);
      return { deliveryFrom: Date.parse(`${date}T${from}:00+03:30`), deliveryTo: Date.parse(`${date}T${to}:00+03:30`) };
    }
  }

  app.api('POST', 'auctions/{id}/checkout', (req) => {
    const a = app.findAuction(req.params.id);
    const u = req.user;
    payable(a, u);
    const price = app.checkoutPriceOf(a);
    const promo = req.body.promoCode ? cartPromo(req.body.promoCode, null, a) : null;
    const amount = price.money - (promo ? discountOf(promo, price.money) : 0);
    const physical = (a.productKind || 'physical') !== 'digital';
    const id = app.nextId();
    app.debit(u, { amount, coins: price.coins, kind: 'checkout', itemType: 'auction', itemId: a.id });
    const t = now();
    const order = {
      id, userId: u.id, auctionId: a.id, status: 'approved', amount, coins: price.coins, createdAt: t, physical,
      fulfillment: 'preparing', trackingCode: '', fulfillmentNote: '', deliveryCode: '', deliveryFrom: null, deliveryTo: null,
      digital: physical ? null : { status: 'pending', resolution: null, deliveredAt: null, payload: null, revealedAt: null, disputedAt: null },
    };
    if (physical) Object.assign(order, firstWindow(), { deliveryCode: String(100000 + Math.floor(Math.random() * 900000)) });
    orders.push(order);
    app.markPaid(a, u, id);
    if (!physical && a.deliveryMode === 'instant') deliverDigital(order, a, t);
    return { orderId: id };
  });

  // ------------------------------------------------------------------ orders

  app.findOrder = (id, user) => {
    const o = orders.find((x) => x.id === String(id) && x.userId === user.id);
    return o || fail(404, 'سفارش پیدا نشد');
  };

  function digitalOf(o, a) {
    const d = o.digital;
    const deadline = d.deliveredAt ? d.deliveredAt + (a.disputeWindowHours || 24) * 3600 * 1000 : null;
    return {
      category: a.digitalCategory || null, deliveryMode: a.deliveryMode || null, status: d.status,
      resolution: d.resolution, deliveredAt: d.deliveredAt,
      canReveal: d.status !== 'pending' && d.resolution !== 'refunded',
      canDispute: d.status === 'delivered' && !!a.disputeEnabled && now() < deadline,
      disputeDeadline: deadline,
    };
  }

  function orderView(o) {
    const a = app.auctions.get(o.auctionId);
    return {
      id: o.id, status: o.status, fulfillment: o.fulfillment, trackingCode: o.trackingCode, fulfillmentNote: o.fulfillmentNote,
      deliveryCode: o.deliveryCode, deliveryFrom: o.deliveryFrom, deliveryTo: o.deliveryTo, amount: o.amount, createdAt: o.createdAt,
      items: [{
        itemId: a.id, title: a.title, isDelivered: o.fulfillment === 'delivered', images: app.auctionView(a, null).images,
        productKind: a.productKind || 'physical', digital: o.digital ? digitalOf(o, a) : null,
      }],
    };
  }

  app.api('GET', 'orders', (req) => orders.filter((o) => o.userId === req.user.id).reverse().map(orderView));

  app.api('GET', 'orders/{id}', (req) => orderView(app.findOrder(req.params.id, req.user)));

  function digitalOrder(req) {
    const o = app.findOrder(req.params.id, req.user);
    if (!o.digital) fail(400, 'این سفارش کالای دیجیتال ندارد');
    return { o, a: app.auctions.get(o.auctionId) };
  }

  app.api('GET', 'orders/{id}/digital', (req) => {
    const { o, a } = digitalOrder(req);
    if (o.digital.status === 'pending') fail(409, 'محتوای این کالا هنوز آماده نشده است', 160251);
    if (o.digital.resolution === 'refunded') fail(410, 'مبلغ این کالا بازگردانده شده و محتوای آن دیگر در دسترس نیست', 160252);
    o.digital.revealedAt = o.digital.revealedAt || now();
    return { auctionId: a.id, title: a.title, category: a.digitalCategory || null, payload: o.digital.payload };
  });

  app.api('POST', 'orders/{id}/dispute', (req) => {
    const { o, a } = digitalOrder(req);
    const d = o.digital;
    if (!a.disputeEnabled) fail(400, 'گزارش مشکل برای این مزایده فعال نیست', 160253);
    if (d.disputedAt) fail(409, 'قبلاً برای این سفارش گزارش مشکل ثبت شده است', 160255);
    if (d.status !== 'delivered') fail(409, 'محتوای این کالا هنوز آماده نشده است', 160251);
    if (now() >= digitalOf(o, a).disputeDeadline) fail(400, 'مهلت گزارش مشکل تمام شده است', 160254);
    const reason = String(req.body.reason == null ? '' : req.body.reason).trim();
    if (!reason) fail(400, 'شرح مشکل را بنویسید');
    if (reason.length > 1000) fail(400, 'شرح مشکل حداکثر ۱۰۰۰ نویسه است');
    Object.assign(d, { status: 'disputed', disputedAt: now(), reason });
    return { ok: true, status: d.status };
  });

  // ------------------------------------------------------------------ the operator's side

  function deliverDigital(o, a, t) {
    const prefix = PREFIX[a.digitalCategory] || 'CODE';
    Object.assign(o.digital, { status: 'delivered', deliveredAt: t, payload: `${prefix}-${[1, 2, 3].map(() => app.random(2).toUpperCase()).join('-')}` });
    o.fulfillment = 'delivered';
    a.delivered = true;
    app.notify(o.userId, { kind: 'fulfillment', title: 'کالای دیجیتال تحویل شد', body: `محتوای «${a.title}» در جزئیات سفارش آماده نمایش است.` });
  }

  function settle(o, a, t) {
    const d = o.digital;
    d.status = 'resolved';
    d.resolvedAt = t;
    if (d.revealedAt) {
      d.resolution = 'rejected';
      app.notify(o.userId, { kind: 'fulfillment', title: 'گزارش مشکل رد شد', body: `گزارش شما درباره «${a.title}» بررسی و رد شد.` });
      return;
    }
    d.resolution = 'refunded';
    app.credit(o.userId, {
      amount: o.amount, coins: o.coins, kind: 'refund', itemType: 'auction', itemId: a.id,
      refundReason: 'گزارش مشکل کالای دیجیتال پذیرفته شد',
    });
    app.notify(o.userId, { kind: 'refund', title: 'بازگشت وجه', body: `${fa(o.amount)} تومان بابت «${a.title}» به کیف پول شما بازگشت.` });
  }

  function tick() {
    const t = now();
    for (const o of orders) {
      const a = app.auctions.get(o.auctionId);
      if (o.physical) {
        if (o.fulfillment === 'preparing' && t >= o.createdAt + SHIP_MS) {
          Object.assign(o, { fulfillment: 'shipped', trackingCode: 'PK' + app.random(4).toUpperCase(), fulfillmentNote: 'مرسوله به پست تحویل شد' });
          app.notify(o.userId, { kind: 'fulfillment', title: 'سفارش ارسال شد', body: `«${a.title}» ارسال شد؛ کد رهگیری ${o.trackingCode}.` });
        } else if (o.fulfillment === 'shipped' && t >= o.createdAt + DELIVER_MS) {
          Object.assign(o, { fulfillment: 'delivered', fulfillmentNote: 'مرسوله تحویل گیرنده شد' });
          a.delivered = true;
          app.notify(o.userId, { kind: 'fulfillment', title: 'سفارش تحویل شد', body: `«${a.title}» تحویل شد.` });
        }
      } else if (o.digital.status === 'pending' && t >= o.createdAt + DIGITAL_MS) {
        deliverDigital(o, a, t);
      } else if (o.digital.status === 'disputed' && t >= o.digital.disputedAt + RESOLVE_MS) {
        settle(o, a, t);
      }
    }
  }
  app.onStart.push(() => { setInterval(tick, 500).unref(); });
};
